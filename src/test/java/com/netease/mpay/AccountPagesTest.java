/*
 * Runs EmailBindPresenter, AccountBindPresenter and SwitchAccountCaller through AccountFlowsTest's
 * start, click and waitFor, and tests WebPageActivity, AesCipher and PressedDrawable directly.
 * Each test gets a fresh SignInServer holding one e-mail account with password pw and one related
 * mobile that may be bound. The record of SwitchAccountCaller's calls is drained at setup, so each
 * test reads only its own. Alerts are answered through nextAlert, and toasts are read and cleared
 * through toast, so each assertion sees only what the step before it produced.
 */
package com.netease.mpay;

import static com.netease.mpay.AccountFlowsTest.click;
import static com.netease.mpay.AccountFlowsTest.start;
import static com.netease.mpay.AccountFlowsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.mpay.view.PressedDrawable;
import com.netease.mpay.widget.RIdentifier;
import com.netease.mpay.widget.WebLauncher;
import com.netease.mpay.widget.webview.WebPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The account pages of part 2, opened through the host activity against the sign-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    private static final String EMAIL = "user@163.com";
    private SignInServer server;

    @Before
    public void startServer() throws Exception {
        server = new SignInServer();
        server.addEmail(EMAIL, "pw");
        // The last argument marks the mobile as one that may be bound; a false one is refused
        // later, as the foreign account shows.
        server.relate(EMAIL, "13800000002", true);
        // The record is static, so calls from an earlier test would otherwise show up in
        // takeCalls.
        SwitchAccountCaller.takeCalls();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown next, after its positive button is pressed. */
    private static String nextAlert() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so the next call waits for a new dialog rather than finding this one again.
        ShadowAlertDialog.reset();
        // The page acts on the dismissal, for example by dialling the contact number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        // Cleared so a later toast() returns null unless a new toast appears.
        ShadowToast.reset();
        return text;
    }

    private static void confirmCode(Activity activity, String code) {
        field(activity, RIdentifier.id.code_input).setText(code);
        click(activity, RIdentifier.id.submit_button);
    }

    @Test
    public void emailBindSendsTheCodeToTheRelatedMobileAndBindsWithIt() throws Exception {
        Activity activity = start(EmailBindPresenter.class).get();
        click(activity, RIdentifier.id.send_code_button);
        // These checks run before any request: an empty field alerts with the field's name, and a
        // non-address alerts with a format error.
        assertEquals("E-mail", nextAlert());
        field(activity, RIdentifier.id.text_input).setText("user");
        click(activity, RIdentifier.id.send_code_button);
        assertEquals("Not an e-mail address", nextAlert());

        field(activity, RIdentifier.id.text_input).setText(EMAIL);
        // An empty code is caught first, before any check that a code was sent.
        confirmCode(activity, "");
        assertEquals("Enter the code", toast());
        // A code typed before any was sent is refused, and the code field is emptied.
        confirmCode(activity, "1");
        assertEquals("Send the code first", toast());
        assertEquals("", text(activity, RIdentifier.id.code_input));

        click(activity, RIdentifier.id.send_code_button);
        // The status text shows the lookup while it runs. After "Code sent" it shows the mobile
        // masked, and the button becomes a disabled 60 s countdown.
        assertEquals("Looking up the e-mail\u2019s mobile\u2026", text(activity, RIdentifier.id.status_text));
        waitFor(() -> "Code sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The code goes to 138****0002", text(activity, RIdentifier.id.status_text));
        assertEquals("60s", text(activity, RIdentifier.id.send_code_button));
        assertFalse(activity.findViewById(RIdentifier.id.send_code_button).isEnabled());

        confirmCode(activity, "0");
        assertEquals("wrong code", nextAlert());
        // A wrong code answered by the server empties the field for retyping.
        assertEquals("", text(activity, RIdentifier.id.code_input));
        field(activity, RIdentifier.id.code_input).setText(server.lastCode());
        // The keyboard's done action submits just as submit_button does.
        field(activity, RIdentifier.id.code_input).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result names the page with tag "email", the address, and a login for it.
        assertEquals("email", result.getStringExtra("tag"));
        assertEquals(EMAIL, result.getStringExtra("account"));
        assertNotNull(result.getStringExtra(Constants.EXTRA_LOGIN));
    }

    @Test
    public void emailBindRefusalsAndRetries() throws Exception {
        server.addEmail("two@163.com", "pw");
        server.relate("two@163.com", "13800000003", true);
        server.relate("two@163.com", "13800000004", true);
        server.addEmail("foreign@163.com", "pw");
        server.relate("foreign@163.com", "13800000005", false);
        server.contact(EMAIL, "Phone", "95163");
        Activity activity = start(EmailBindPresenter.class).get();

        field(activity, RIdentifier.id.text_input).setText("two@163.com");
        click(activity, RIdentifier.id.send_code_button);
        // An address related to two mobiles is refused before any code is sent.
        assertEquals("No single mobile is tied to this e-mail", nextAlert());

        field(activity, RIdentifier.id.text_input).setText("foreign@163.com");
        click(activity, RIdentifier.id.send_code_button);
        // The code is sent for the foreign address; only confirming it shows the refusal, as a
        // toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        confirmCode(activity, "1");
        assertEquals("This mobile cannot be bound", toast());

        field(activity, RIdentifier.id.text_input).setText(EMAIL);
        click(activity, RIdentifier.id.send_code_button);
        // A contact set for the address turns the send into an alert naming it, and the alert's
        // positive button starts ACTION_DIAL for the number.
        assertEquals("Contact customer service: Phone 95163", nextAlert());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95163", dial.getDataString());

        // A network failure (ERR_RETRY) keeps the typed code.
        server.stop();
        field(activity, RIdentifier.id.code_input).setText("1");
        click(activity, RIdentifier.id.submit_button);
        assertTrue(nextAlert().contains("Exception"));
        // Unlike the server's wrong-code answer, this failure leaves the typed code in place.
        assertEquals("1", text(activity, RIdentifier.id.code_input));
    }

    @Test
    public void accountBindAndLoginCheckTheFormAndSignIn() throws Exception {
        // In bind mode the form asks for an e-mail and a password, and the submit button reads
        // Bind.
        Activity bind = start(AccountBindPresenter.class, "bindMode", true).get();
        assertEquals("E-mail", field(bind, RIdentifier.id.text_input).getHint().toString());
        assertEquals("Password", field(bind, RIdentifier.id.code_input).getHint().toString());
        assertEquals("Bind", text(bind, RIdentifier.id.submit_button));
        field(bind, RIdentifier.id.text_input).setText("new@163.com");
        confirmCode(bind, "secret");
        waitFor(bind::isFinishing);
        // Tag "bind" tells the caller the result came from binding.
        assertEquals("bind", shadowOf(bind).getResultIntent().getStringExtra("tag"));

        // Given an account extra, the page logs in instead, and the password set by the binding
        // above now signs in.
        Activity login = start(AccountBindPresenter.class, "account", "new@163.com").get();
        assertEquals("Account (e-mail)", field(login, RIdentifier.id.text_input).getHint().toString());
        assertEquals("Log in", text(login, RIdentifier.id.submit_button));
        confirmCode(login, "wrong");
        // A wrong password alerts and empties only the password field.
        assertEquals("wrong account or password", nextAlert());
        assertEquals("", text(login, RIdentifier.id.code_input));
        confirmCode(login, "secret");
        waitFor(login::isFinishing);
        assertEquals("new@163.com", shadowOf(login).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void accountBindRefusesAnIncompleteFormAndGoesBackCloseAndRotates() throws Exception {
        // The controller is kept so it can drive the rotation below.
        ActivityController<FlowActivity> controller = start(AccountBindPresenter.class);
        Activity activity = controller.get();
        confirmCode(activity, "pw");
        // The checks run in this order: account present, then e-mail format, then password, each
        // reported as a toast.
        assertEquals("Enter the account", toast());
        field(activity, RIdentifier.id.text_input).setText("user");
        confirmCode(activity, "pw");
        assertEquals("Not an e-mail address", toast());
        field(activity, RIdentifier.id.text_input).setText(EMAIL);
        confirmCode(activity, "");
        assertEquals("Password", toast());

        click(activity, RIdentifier.id.back_button);
        // Back opens e-mail registration for a result, with request code 8.
        ShadowActivity.IntentForResult registration = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, registration.requestCode);
        assertEquals(EmailBindPresenter.class.getName(), registration.intent.getStringExtra(Constants.EXTRA_FLOW));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // The typed account does not survive the rotation to landscape.
        assertEquals("", text(activity, RIdentifier.id.text_input));

        click(activity, RIdentifier.id.close_button);
        // Close ends with RESULT_NAVIGATE and mode 1.
        assertEquals(Constants.RESULT_NAVIGATE, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("mode", 0));
    }

    private static Activity switchAccount(String accounts) {
        // The accounts string is read by SwitchAccountCaller; each test gives the comma-separated
        // entries it needs.
        return start(SwitchAccountCaller.class, "accounts", accounts).get();
    }

    /** The controller when the sign-in SDK hands the page no account list. */
    public static class NoAccountListCaller extends SwitchAccountCaller {
        public NoAccountListCaller(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public ArrayList getAccounts() {
            return null;
        }
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; GONE and INVISIBLE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void switchAccountShowsTheListTheBindViewOrThePanel() throws Exception {
        // With several accounts the list shows first. Pressing select and then add swaps in the
        // bind view.
        Activity list = switchAccount("null, u7 guest 7, u1 a@163.com 1");
        assertTrue(shown(list, RIdentifier.id.switch_account_view));
        assertFalse(shown(list, RIdentifier.id.account_bind_view));
        assertFalse(shown(list, RIdentifier.id.action_panel));
        click(list, RIdentifier.id.select_button);
        click(list, RIdentifier.id.add_button);
        assertTrue(shown(list, RIdentifier.id.account_bind_view));

        Activity bind = switchAccount("u1 a@163.com 1");
        // A single account opens on the bind view, with the hint naming that account.
        assertTrue(shown(bind, RIdentifier.id.account_bind_view));
        assertEquals("Bind a@163.com to an e-mail", field(bind, RIdentifier.id.text_input).getHint().toString());
        field(bind, RIdentifier.id.text_input).setText(EMAIL);
        // The verify call is recorded with the e-mail and the code typed here.
        confirmCode(bind, "123456");
        click(bind, RIdentifier.id.back_button);
        click(bind, RIdentifier.id.close_button);

        Activity panel = switchAccount("null, u2 b@163.com 2, u3 c@163.com 3");
        // The three entries give two rows.
        assertEquals(2, ((ViewGroup) panel.findViewById(RIdentifier.id.account_list)).getChildCount());
        click(panel, RIdentifier.id.add_button);
        assertTrue(shown(panel, RIdentifier.id.action_panel));
        ViewGroup rows = (ViewGroup) panel.findViewById(RIdentifier.id.action_panel);
        // The panel's second row removes the first account, recorded as removeAt 0, and returns to
        // the list with one row left.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(panel, RIdentifier.id.switch_account_view));
        assertFalse(shown(panel, RIdentifier.id.action_panel));
        ViewGroup left = (ViewGroup) panel.findViewById(RIdentifier.id.account_list);
        assertEquals(1, left.getChildCount());
        assertEquals("c@163.com", ((TextView) left.getChildAt(0)).getText().toString());
        // Calls from all three pages accumulate in order, since the record was last drained at
        // setup.
        assertEquals(Arrays.asList("selectAccount u1", "verify user@163.com 123456", "onAdd", "onCancel",
                "removeAt 0"), SwitchAccountCaller.takeCalls());

        // Even with an accounts extra given, a null getAccounts leaves only the action panel
        // shown.
        Activity none = start(NoAccountListCaller.class, "accounts", "u2 b@163.com 2").get();
        assertTrue(shown(none, RIdentifier.id.action_panel));
        assertFalse(shown(none, RIdentifier.id.switch_account_view));
    }

    @Test
    public void webPageShowsTheUrlAndADialogForEachKindOfLoadError() throws Exception {
        Activity client = Robolectric.buildActivity(Activity.class).setup().get();
        // WebLauncher only starts the page; the page is then built from the intent the client
        // started.
        WebLauncher.open(client, "Notice", "http://localhost/notice");
        Activity page = Robolectric.buildActivity(WebPageActivity.class, shadowOf(client).getNextStartedActivity())
                .setup().get();
        // The WebView is the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost/notice", shadowOf(web).getLastLoadedUrl());
        WebViewClient pageClient = shadowOf(web).getWebViewClient();

        // Each load error opens an alert chosen by its error code. For a timeout the failing
        // address also counts, so the loading asset gets its own message.
        pageClient.onReceivedError(web, WebViewClient.ERROR_PROXY_AUTHENTICATION, "", "http://localhost/notice");
        assertEquals("The proxy refused the connection", nextAlert());
        pageClient.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "", "http://localhost/notice");
        assertEquals("Network error", nextAlert());
        pageClient.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "",
                "file:///android_asset/netease_mpay/loading.html");
        assertEquals("The page could not be loaded", nextAlert());
        // The three errors so far brought three reloads in all, whereas a bad URL closes the page
        // with RESULT_CLOSE.
        assertEquals(3, shadowOf(web).getReloadInvocations());
        pageClient.onReceivedError(web, WebViewClient.ERROR_BAD_URL, "", "http://localhost/notice");
        assertEquals("This page cannot be opened", nextAlert());
        assertEquals(Constants.RESULT_CLOSE, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theKeyboardResizesTheWebPage() {
        Activity page = Robolectric.buildActivity(WebPageActivity.class,
                new Intent().setData(android.net.Uri.parse("http://localhost/"))).setup().get();
        View content = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        int total = content.getRootView().getHeight();
        // Halving the display height stands for the keyboard covering the lower half. A global
        // layout pass then sizes the content to the visible height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(total / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(total / 2, ((FrameLayout.LayoutParams) content.getLayoutParams()).height);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(total);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the full height back, the content returns to MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
    }

    @Test
    public void aesDecryptGivesBackTheDataAndAWrongKeyNothing() {
        // A 16-byte key, so AES-128.
        byte[] key = "0123456789abcdef".getBytes();
        byte[] data = "account token".getBytes();
        byte[] sealed = AesCipher.encrypt(data, key);
        assertArrayEquals(data, AesCipher.decrypt(sealed, key));
        // A wrong key gives null, not garbage bytes or an exception.
        assertNull(AesCipher.decrypt(sealed, "fedcba9876543210".getBytes()));
    }

    @Test
    public void pressedDrawableTintsOnlyWhilePressed() {
        PressedDrawable drawable = new PressedDrawable(new ColorDrawable(0xff3366cc));
        drawable.setState(new int[] {android.R.attr.state_pressed});
        // The tint is a color filter on layer 0. It is set only while state_pressed is in the
        // state and is cleared once it leaves.
        assertNotNull(drawable.getDrawable(0).getColorFilter());
        drawable.setState(new int[0]);
        assertNull(drawable.getDrawable(0).getColorFilter());
    }
}
