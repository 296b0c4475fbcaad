/*
 * Opens LoginFlow, CaptchaFlow and PhoneVerifyFlow inside FlowActivity, which picks the flow from
 * Constants.EXTRA_FLOW, and runs them against a SignInServer made fresh before each test and
 * stopped after it. Server answers take effect later on the main looper, so tests poll with
 * waitFor, which idles the looper between short sleeps. click and nextAlert also idle it, so
 * posted work runs before the caller asserts. Outcomes are read from the result code and from the
 * EXTRA_LOGIN or EXTRA_LOGOUT extra the flow sets.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The account screens, each opened through the host activity, against the sign-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    private SignInServer server;
    /**
     * Issued by addAccount for user u1 and passed as tempToken or token; the expired-session test
     * passes a string the server never issued instead.
     */
    private String token;

    @Before
    public void startServer() throws Exception {
        server = new SignInServer();
        token = server.addAccount("u1", "13800000001");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the flow in the host activity; extras are name, value pairs (Strings or Booleans). */
    static ActivityController<FlowActivity> start(Class<?> flow, Object... extras) {
        // Each flow gets appId "app" and userId "u1". This is why the captcha text is looked up
        // with server.captcha("app"), and why the security page toast ends with "security/u1".
        Intent intent = new Intent().putExtra(Constants.EXTRA_FLOW, flow.getName()).putExtra("appId", "app")
                .putExtra("userId", "u1");
        // Extras come in name, value pairs, so an odd count throws at extras[i + 1], and every
        // name must be a String.
        for (int i = 0; i < extras.length; i += 2) {
            // Booleans go in as boolean extras, so flags such as remember, needRetry and bound
            // arrive as booleans; any other value is cast to String, so an Integer would throw
            // ClassCastException.
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            }
            else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        // setup() takes the activity through create, start and resume. The controller is returned
        // so AccountPagesTest can drive a configuration change.
        return Robolectric.buildActivity(FlowActivity.class, intent).setup();
    }

    private static Activity open(Class<? extends BaseFlow> flow, Object... extras) {
        return start(flow, extras).get();
    }

    /** Runs the main looper until the server's answer has come back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds, before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails here instead of letting the test go
        // on.
        assertTrue(done.getAsBoolean());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, such as a toast or a started activity, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(Activity activity, String code) {
        ((EditText) activity.findViewById(RIdentifier.id.code_input)).setText(code);
        click(activity, RIdentifier.id.confirm_button);
    }

    /** The alert shown next, whose message is returned. */
    private static String nextAlert() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so the next call waits for a new dialog rather than finding this one again.
        ShadowAlertDialog.reset();
        // Pressing the positive button lets the flow act on the dismissal, for example finishing
        // with RESULT_LOGOUT or opening the notice page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    private static String loginOf(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Asserts RESULT_OK first, so a null return means the flow finished without naming a
        // login.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra(Constants.EXTRA_LOGIN);
    }

    @Test
    public void loginCodeLogsInAndAWrongOneShowsTheServersError() throws Exception {
        Activity activity = open(LoginFlow.class, "tempToken", token, "phone", "13800000001",
                "account", "a@163.com", "mode", "LOGIN");
        // The label names the phone passed in the extras; server.lastCode below supplies the right
        // code.
        assertEquals("Code sent to 13800000001",
                ((TextView) activity.findViewById(RIdentifier.id.label)).getText().toString());

        // "0" is not the issued code, so the alert carries the server's own message and the
        // activity stays open for another try.
        enter(activity, "0");
        assertEquals("wrong code", nextAlert());
        assertFalse(activity.isFinishing());

        enter(activity, server.lastCode());
        waitFor(activity::isFinishing);
        assertEquals("a@163.com", loginOf(activity));
    }

    @Test
    public void loginModeAndRememberDecideLoginOrAnEmptyResult() throws Exception {
        // In VERIFY mode the right code finishes OK with no login, while LOGIN mode names the
        // account.
        Activity verify = open(LoginFlow.class, "tempToken", token, "account", "a@163.com", "mode", "VERIFY");
        enter(verify, server.lastCode());
        waitFor(verify::isFinishing);
        assertNull(loginOf(verify));

        // Here next_button decides: with remember set, the result carries no login; without it,
        // the account is returned.
        Activity remembered = open(LoginFlow.class, "account", "a@163.com", "mode", "LOGIN", "remember", true);
        click(remembered, RIdentifier.id.next_button);
        assertNull(loginOf(remembered));

        Activity once = open(LoginFlow.class, "account", "a@163.com", "mode", "LOGIN");
        click(once, RIdentifier.id.next_button);
        assertEquals("a@163.com", loginOf(once));
    }

    @Test
    public void anExpiredSessionSignsOutWhoTheErrorNames() throws Exception {
        // "gone" was never issued, so the server answers that the session expired. Once the alert
        // is dismissed, the flow signs out the account it was given.
        Activity activity = open(LoginFlow.class, "tempToken", "gone", "account", "a@163.com", "mode", "LOGIN");
        enter(activity, server.lastCode());
        assertEquals("session expired", nextAlert());
        assertEquals(Constants.RESULT_LOGOUT, shadowOf(activity).getResultCode());
        assertEquals("a@163.com", shadowOf(activity).getResultIntent().getStringExtra(Constants.EXTRA_LOGOUT));
    }

    @Test
    public void captchaImageLoadsAndOnlyItsTextMovesOn() throws Exception {
        Activity activity = open(CaptchaFlow.class, "account", "a@163.com", "needRetry", true);
        final ImageView image = (ImageView) activity.findViewById(RIdentifier.id.captcha_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // 120 is the width of the image the server serves.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        enter(activity, "####");
        assertEquals("wrong captcha", nextAlert());

        // Clearing the drawable lets the wait below tell the image reloaded by the click apart
        // from the one already shown.
        image.setImageDrawable(null);
        image.performClick();
        waitFor(() -> image.getDrawable() != null);
        // The captcha text for appId "app" finishes the flow, with no login.
        enter(activity, server.captcha("app"));
        waitFor(activity::isFinishing);
        assertNull(loginOf(activity));
    }

    @Test
    public void phoneCodeOpensTheFollowUpWhoseResultEndsTheFlowAndTheCheckShowsTheSecurityCentre() throws Exception {
        Activity activity = open(PhoneVerifyFlow.class, "token", token, "phone", "13800000001");
        enter(activity, server.lastCode());
        // A correct phone code starts the next flow for a result rather than finishing this one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 3, with CaptchaFlow named and the token forwarded as userToken.
        assertEquals(3, next.requestCode);
        assertEquals(CaptchaFlow.class.getName(), next.intent.getStringExtra(Constants.EXTRA_FLOW));
        assertEquals(token, next.intent.getStringExtra("userToken"));

        // Before the follow-up's result comes back, the check toasts the user's security page and
        // sets the status to Verified.
        click(activity, RIdentifier.id.check_button);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("security/u1"));
        assertEquals("Verified", ((TextView) activity.findViewById(RIdentifier.id.status_text)).getText().toString());

        // The follow-up's login, passed back as it is, ends this flow with that login.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK,
                new Intent().putExtra(Constants.EXTRA_LOGIN, token));
        assertEquals(token, loginOf(activity));
    }

    @Test
    public void anEmptyPhoneCodeOnlyToastsAndAFailedCheckLetsTheViewRetry() throws Exception {
        Activity activity = open(PhoneVerifyFlow.class, "token", token, "phone", "13800000001");
        enter(activity, "");
        // An empty code gets only this toast.
        assertEquals("[av]", ShadowToast.getTextOfLatestToast());
        // Gives any late answer time to arrive, so the null below shows that no activity was
        // started.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // no idle between the click and the check: the server's answer may already be queued
        activity.findViewById(RIdentifier.id.check_button).performClick();
        // The button stays disabled while the check is pending.
        assertFalse(activity.findViewById(RIdentifier.id.check_button).isEnabled());
        // After the failure toast the button is enabled again and the flow stays open, so the user
        // can retry.
        waitFor(() -> "[dn]".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(RIdentifier.id.check_button).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSuspendNoticeOffersItsPage() throws Exception {
        Activity activity = open(PhoneVerifyFlow.class, "token", token, "phone", "13800000001");
        enter(activity, server.lastCode());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the follow-up started after the code, so that getNextStartedActivity below returns
        // the notice page.
        shadowOf(activity).getNextStartedActivity();
        // Marks the token suspended with a message and a notice page; the check then shows both in
        // the alert.
        server.suspend(token, "Suspended", "http://localhost/notice");

        click(activity, RIdentifier.id.check_button);
        assertEquals("[aQ] Suspended http://localhost/notice", nextAlert());
        // The positive button of that alert opens the notice address with ACTION_VIEW.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost/notice", page.getDataString());
    }

    @Test
    public void doneAndNextFinishOrLogInAsBoundSays() {
        // With bound set, done_button finishes OK without a login.
        Activity bound = open(PhoneVerifyFlow.class, "token", token, "bound", true);
        click(bound, RIdentifier.id.done_button);
        assertNull(loginOf(bound));

        Activity unbound = open(PhoneVerifyFlow.class, "token", token);
        // Unbound, the done button reads "Log in", and next_button returns the token as the login.
        assertEquals("Log in", ((TextView) unbound.findViewById(RIdentifier.id.done_button)).getText().toString());
        click(unbound, RIdentifier.id.next_button);
        assertEquals(token, loginOf(unbound));

        Activity left = open(PhoneVerifyFlow.class, "token", token);
        // Back finishes with RESULT_CANCELED.
        click(left, RIdentifier.id.back_button);
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }
}
