/*
 * Robolectric tests of LiveProxy's static calls for voice events, chat messages and live video,
 * checked through the native calls NativeInterface records. Each test launches a Client and drops
 * its launch calls; afterwards playback is stopped and the current activity destroyed. firstFrame
 * drives a started player through its first frame: idling the main looper yields one redraw
 * request, and the GL-thread update that follows announces the texture once with its size.
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.neox.NativeInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LiveProxyTest {
    private static final String URL = "http://127.0.0.1/a.flv";
    private ActivityController<Client> controller;

    @Before
    public void launch() {
        controller = ClientTest.launch();
        NativeInterface.takeCalls();
    }

    @After
    public void finish() {
        // Playback is stopped before the activity is destroyed; controller may have been replaced
        // during a test, and this destroys the current one.
        LiveProxy.stopLivePlay();
        controller.pause().stop().destroy();
    }

    /** The player's first frame asks native for a redraw; native then updates the texture. */
    private static int firstFrame(int texture) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("LiveProxyOnRequestUpdateTexture()"),
                NativeInterface.takeCalls());
        // Called twice, yet each test expects a single texture update, so a texture is announced
        // only once per player.
        LiveProxy.RequestUpdateTextureOnGLThread();
        LiveProxy.RequestUpdateTextureOnGLThread();
        return texture;
    }

    @Test
    public void voiceAndMessagesReachTheEngine() {
        assertEquals(0, LiveProxy.StartVoice(false));
        // Each voice command is echoed to native as event type 1 with status 0, the command and
        // its number.
        assertEquals(0, LiveProxy.ControlVoice("mute", 7));
        // The voice state comes back as event type 2 carrying JSON of started, offline and the
        // last command.
        assertEquals(0, LiveProxy.GetVoiceJsonData());
        assertEquals(0, LiveProxy.ControlCCMsg("hello", 1));
        assertEquals(0, LiveProxy.ControlCCMsg("bye", 1));
        // Messages queued by ControlCCMsg are delivered one per FetchCCMsg, in the order they were
        // sent.
        LiveProxy.FetchCCMsg();
        LiveProxy.FetchCCMsg();
        assertEquals(0, LiveProxy.CloseVoice());
        // After CloseVoice a command returns 1 and is echoed with status 1 and an empty command.
        assertEquals(1, LiveProxy.ControlVoice("mute", 8));
        assertEquals(Arrays.asList("LiveProxy.nativeOnCCVoiceEvent(1, 0, mute, 7)",
                "LiveProxy.nativeOnCCVoiceEvent(2, 0,"
                        + " {\"started\":true,\"offline\":false,\"last_command\":\"mute\"}, 0)",
                "LiveProxy.nativeOnGetCCMsg(hello)", "LiveProxy.nativeOnGetCCMsg(bye)",
                "LiveProxy.nativeOnCCVoiceEvent(1, 1, , 8)"), NativeInterface.takeCalls());
    }

    @Test
    public void liveStreamReachesTheEngineTexture() {
        // startLivePlay returns the texture id that the update call later reports, here with a
        // 1280x720 frame.
        int texture = firstFrame(LiveProxy.startLivePlay(0, 1, 5, "hd", 0, 0, URL, "m2", "urs", "42",
                "ext", "info"));
        assertEquals(Collections.singletonList(
                "LiveProxy.nativeOnLivePlayerTextureUpdate(" + texture + ", 1280, 720)"),
                NativeInterface.takeCalls());
        assertEquals("hd", LiveProxy.getCurrentVbrName());
        LiveProxy.stopLivePlay();
        // Stopping playback clears the current bitrate name to "".
        assertEquals("", LiveProxy.getCurrentVbrName());

        texture = firstFrame(LiveProxy.startLiveStream(URL));
        assertEquals(Collections.singletonList(
                "LiveProxy.nativeOnLivePlayerTextureUpdate(" + texture + ", 1280, 720)"),
                NativeInterface.takeCalls());
    }

    @Test
    public void aNewPlayerAfterTheActivityIsDestroyedAnnouncesItsTexture() {
        firstFrame(LiveProxy.startLiveStream(URL));
        NativeInterface.takeCalls();
        controller.pause().stop().destroy();
        controller = ClientTest.launch();
        NativeInterface.takeCalls();
        // A player started after the activity is recreated announces its new texture just as the
        // first one did.
        int texture = firstFrame(LiveProxy.startLiveStream(URL));
        assertEquals(Collections.singletonList(
                "LiveProxy.nativeOnLivePlayerTextureUpdate(" + texture + ", 1280, 720)"),
                NativeInterface.takeCalls());
    }

    @Test
    public void aFailedStartReachesTheEngineAsEvent23() {
        // Empty start arguments are reported as live event 23 with -1 in the second field.
        LiveProxy.startLivePlay(0, 0, 0, "", 0, 0, "", "", "", "", "", "");
        assertEquals(Collections.singletonList("LiveProxy.nativeOnLiveEvent(23, -1, 0, 0, 0, 0)"),
                NativeInterface.takeCalls());
    }
}
