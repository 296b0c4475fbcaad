/*
 * Robolectric tests of InstantVoice's static voice-room API against a RoomServer on a local port,
 * created per test and closed after it. Results are seen as recorded native calls, and since
 * callbacks arrive on other threads, await polls the record rather than reading it once. memberB
 * adds a second room member on its own AudioRoomSDK whose callbacks go into the same record under
 * "b." names. Each room test first runs join, which calls initRTC, then joinRoom, then waits for
 * the first OnConnectSuccess(false).
 */
package com.netease.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;

import com.google.protobuf.nano.MessageNano;
import com.netease.neox.NativeInterface;
import com.netease.ngrtc.AudioRoomCallback;
import com.netease.ngrtc.AudioRoomSDK;
import com.netease.ngrtc.RoomServer;
import com.netease.ngrtc.base.ProtoClient;
import com.netease.ngrtc.nano.NGRTCProto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Voice rooms, from InstantVoice against the room server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstantVoiceTest {
    /**
     * Calls drained but not yet matched; they stay here so a call taken while waiting for another
     * is still found by a later await.
     */
    private final List<String> seen = new ArrayList<String>();
    private RoomServer server;

    @Before
    public void start() throws Exception {
        // InstantVoice keeps m_inst and m_cb in static fields; clearing them by reflection keeps
        // one test's instance from reaching the next.
        for (String name : new String[] {"m_inst", "m_cb"}) {
            Field f = InstantVoice.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new RoomServer();
        ClientTest.launch();
        // Calls made by the launch are dropped before the test starts recording.
        NativeInterface.takeCalls();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Waits for the first call, native or of member b, that holds every part, and takes it. */
    private String await(String... parts) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            seen.addAll(NativeInterface.takeCalls());
            for (String call : seen) {
                boolean all = true;
                for (String part : parts) {
                    // Every part must be a substring of the call; their order within it is not
                    // checked.
                    all &= call.contains(part);
                }
                if (all) {
                    // The matched call is removed so one call cannot satisfy two awaits; removing
                    // during the loop does not disturb iteration because the method returns
                    // immediately.
                    seen.remove(call);
                    return call;
                }
            }
            Thread.sleep(10);
        }
        fail("no call with " + String.join(", ", parts) + " in " + seen);
        // Unreachable, since fail throws; it only satisfies the return type.
        return null;
    }

    private void join(String uid) throws Exception {
        assertTrue(InstantVoice.initRTC(server.initInfo()));
        InstantVoice.joinRoom(uid, "session-" + uid, "room1", 24.9f);
        // false marks a first connection; 454 shows the same call with true after a reconnect.
        await("InstantVoiceNativeOnConnectSuccess(false)");
    }

    /** A second member on its own SDK; its callbacks are recorded as "b.name(args)". */
    private AudioRoomSDK memberB() throws Exception {
        // A dynamic proxy records every AudioRoomCallback method as "b.<name>" with its arguments,
        // using an empty array when there are none.
        AudioRoomCallback cb = (AudioRoomCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AudioRoomCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        NativeInterface.record("b." + m.getName(), args == null ? new Object[0] : args);
                        return null;
                    }
                });
        AudioRoomSDK b = new AudioRoomSDK();
        // Member b connects to the same server port with the server's public key and joins room1,
        // so it shares the room with InstantVoice's member.
        b.initialize(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getPort(), cb, null,
                server.getPublicKey());
        b.joinRoom("b", "session-b", "room1", 24, true);
        await("b.onConnectSuccess(false)");
        return b;
    }

    @Test
    public void initNeedsEveryKey() throws Exception {
        assertFalse(InstantVoice.initRTC("{\"rpcAdress\":\"127.0.0.1\"}"));
        // A present but empty rsaPublicKey also fails, and an OnInitFailed carrying
        // ERR_PARAM_LACK's ordinal is expected.
        assertFalse(InstantVoice.initRTC(new JSONObject(server.initInfo()).put("rsaPublicKey", "").toString()));
        await("InstantVoiceNativeOnInitFailed(" + ProtoClient.RTCError.ERR_PARAM_LACK.ordinal() + ", ");
        join("a"); // set up by the second init
        await("InstantVoiceNativeOnInitSuccess()");
        await("InstantVoiceNativeOnParticipantListRefreshed", "\"uid\":\"a\"");
    }

    @Test
    public void membersJoinAndLeave() throws Exception {
        join("a");
        memberB();
        await("InstantVoiceNativeOnMemberJoined", "\"uid\":\"b\"");
        await("InstantVoiceNativeOnParticipantListRefreshed", "\"uid\":\"b\"", "\"totalmember\":2");
        InstantVoice.leaveRoom();
        // b's callback arguments are recorded in the form "uid:a", not as JSON.
        await("b.onMemberLeaved", "uid:a");
    }

    @Test
    public void muteReachesTheOtherMemberAndSpeakerSwitches() throws Exception {
        join("a");
        memberB();
        InstantVoice.muteInput(true);
        // Muting on this side reaches b as an onMemberMuted callback.
        await("b.onMemberMuted", "uid:a", "muted:true");
        InstantVoice.switchSpeaker(true);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // switchSpeaker acts on the application's AudioManager, so the speakerphone flag shows the
        // change.
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void loudFramesAfterSilenceAreSpeech() throws Exception {
        join("a");
        // Fifty silent frames come before the loud ones, so the twenty frames at 3000 stand out as
        // speech begin.
        WebRtcAudioRecord.feed(0, 50);
        WebRtcAudioRecord.feed(3000, 20);
        await("InstantVoiceNativeOnSpeakBegin(a)");
        // One hundred silent frames then end the speech.
        WebRtcAudioRecord.feed(0, 100);
        await("InstantVoiceNativeOnSpeakEnd(a)");
        // a speaker switch mid-speech ends the speech (the baseline now holds the first speech)
        WebRtcAudioRecord.feed(3000, 80);
        await("InstantVoiceNativeOnSpeakBegin(a)");
        InstantVoice.switchSpeaker(true);
        await("InstantVoiceNativeOnSpeakEnd(a)");
    }

    @Test
    public void historyVersionErrorsAndLostConnections() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        join("a");
        // The history is a JSON array; the first entry is room1 with one visit counted.
        JSONObject room = new org.json.JSONArray(InstantVoice.getRoomHistory()).getJSONObject(0);
        assertEquals("room1", room.getString("roomid"));
        assertEquals(1, room.getInt("num"));
        assertEquals("1.0.0", InstantVoice.getVersion());

        // An empty room id is refused with an OnError carrying ERR_PARAM_LACK's ordinal.
        InstantVoice.joinRoom("a", "session-a", "", 24);
        await("InstantVoiceNativeOnError(" + ProtoClient.RTCError.ERR_PARAM_LACK.ordinal() + ", ");

        InstantVoice.joinRoom("a", "session-a", "room1", 24);
        await("InstantVoiceNativeOnConnectSuccess(false)");
        server.drop();
        // A dropped connection is reported as a reconnect with ERR_NETWORK, then a successful
        // reconnect as OnConnectSuccess(true).
        await("InstantVoiceNativeOnReconnect(" + ProtoClient.RTCError.ERR_NETWORK.ordinal() + ")");
        await("InstantVoiceNativeOnConnectSuccess(true)");
        server.close();
        // With the server closed the reconnect cannot succeed, and it ends in OnDisconnect.
        await("InstantVoiceNativeOnReconnect(" + ProtoClient.RTCError.ERR_NETWORK.ordinal() + ")");
        await("InstantVoiceNativeOnDisconnect()");
        // every stream is closed, and with it its heartbeat timer's thread
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-N"; only those started during this test
            // must end within a second.
            if (t.getName().startsWith("Timer-") && !before.contains(t)) {
                t.join(1000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }

    @Test
    public void mutedMicFramesAreDropped() throws Exception {
        join("a");
        InstantVoice.muteInput(true);
        WebRtcAudioRecord.feed(0, 50);
        WebRtcAudioRecord.feed(3000, 40);
        // the unmute's echo comes after anything the frames set off
        InstantVoice.muteInput(false);
        await("InstantVoiceNativeOnMemberMuted", "\"muted\":false");
        // await removed only the unmute echo, so seen still holds every other call drained up to
        // it, and none may be a speak event.
        for (String call : seen) {
            assertFalse(call, call.startsWith("InstantVoiceNativeOnSpeak"));
        }
    }

    @Test
    public void signallingRejectsBadPacketsAndCarriesLongJoins() throws Exception {
        final NGRTCProto.RTCReply sent = new NGRTCProto.RTCReply();
        sent.type = ProtoClient.REPLY_TYPE_SPEAKBEGIN;
        // Marshals a reply with the 16-character key and checks that only the same key unmarshals
        // it, restoring the type.
        byte[] packet = ProtoClient.MarshalObject(sent.type, new ProtoClient.DataMarshal() {
            @Override
            public byte[] marshal() {
                return MessageNano.toByteArray(sent);
            }
        }, "0123456789abcdef");
        NGRTCProto.RTCReply got = new NGRTCProto.RTCReply();
        assertTrue(ProtoClient.UnmarshalPacket(packet, "0123456789abcdef", got));
        assertEquals(sent.type, got.type);
        assertFalse(ProtoClient.UnmarshalPacket(packet, "fedcba9876543210", new NGRTCProto.RTCReply()));
        // The leading 32-bit value is overwritten first with 3, then with one more than the packet
        // length; both packets are refused.
        ProtoClient.Uint32ToBytes(packet, 0, 3);
        assertFalse(ProtoClient.UnmarshalPacket(packet, "0123456789abcdef", new NGRTCProto.RTCReply()));
        ProtoClient.Uint32ToBytes(packet, 0, packet.length + 1);
        assertFalse(ProtoClient.UnmarshalPacket(packet, "0123456789abcdef", new NGRTCProto.RTCReply()));
        // A negative code outside the enum maps to ERR_UNKNOWN.
        assertEquals(ProtoClient.RTCError.ERR_UNKNOWN, ProtoClient.getRTCError(-1));

        // a join body past one RSA block (245 bytes) is sent in blocks, not in plain text
        char[] uid = new char[300];
        java.util.Arrays.fill(uid, 'u');
        // A 300-character uid makes the join body longer than one RSA block, and the join must
        // still connect.
        join(new String(uid));
    }
}
