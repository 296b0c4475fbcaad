/*
 * Robolectric tests that start Client the way the launcher does and check what it publishes. While
 * it lives, the engine singleton and the Cocos2dx context are both set, and destroy clears them;
 * Java exception reports reach the engine as native calls, in the order made. NativeInterface
 * records native calls and takeCalls drains that record, so each test empties it before it starts
 * checking.
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.netease.neox.NativeInterface;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /** Starts Client from the launcher intent, as Android's launcher would. */
    static ActivityController<Client> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry names any activity other than Client;
        // setup() then drives create, start and resume.
        assertEquals(Client.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Client.class, intent).setup();
    }

    @Before
    public void clearNativeCalls() {
        NativeInterface.takeCalls();
    }

    @Test
    public void startsFromLauncherAndIsTheEngineContext() {
        ActivityController<Client> controller = launch();
        Client client = controller.get();
        assertFalse(client.getIsBackground());
        assertSame(client, Client.getInstance());
        assertSame(client, Cocos2dxActivity.getContext());

        controller.pause().stop().destroy();
        // Once destroy has run, both static references must be null again.
        assertNull(Client.getInstance());
        assertNull(Cocos2dxActivity.getContext());
    }

    @Test
    public void exceptionReportsReachTheEngine() {
        launch();
        // Drains the calls made during launch, so only the two reports are left to compare.
        NativeInterface.takeCalls();
        CUtilsSupport.informLuaCatchJavaException("x");
        CUtilsSupport.informCatchJavaExceptionUnsafely("y");
        assertEquals(Arrays.asList("CUtilsSupportNativeCatchJavaException(x)",
                "CUtilsSupport.nativeCatchJavaException(y)"), NativeInterface.takeCalls());
    }
}
