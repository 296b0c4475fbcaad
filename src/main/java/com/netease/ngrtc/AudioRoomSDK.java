/*
 * Every public request and every stream or analyzer event is turned into a message for m_handler,
 * so handleMessage alone changes the room state on the NGRTC thread. initialize must run first,
 * since it creates that thread and handler. A join is kept in m_join and reused: send copies its
 * session, room and quality into each request, adding the type and the current mute flag. m_joined
 * goes true only when the server's JOINED reply names the own uid, and only closeRoom sets it
 * false.
 */
package com.netease.ngrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ngrtc.base.ClientStream;
import com.netease.ngrtc.base.ProtoClient;
import com.netease.ngrtc.base.SocketStream;
import com.netease.ngrtc.base.StreamCallback;
import com.netease.ngrtc.nano.NGRTCProto;

import java.util.ArrayList;

import org.webrtc.PeerConnection;

/**
 * Voice-room client. It keeps one signalling stream to the room server, sends the NGRTCProto
 * requests, turns the replies into AudioRoomCallback calls, tells the room when the local mic
 * starts and stops speaking (AudioAnalyzer), and rejoins after a network error. All of this runs
 * on one "NGRTC" thread, where the callbacks are made too. The ICE servers are for the media half
 * (the WebRTC peer connection), which this class does not hold.
 */
public class AudioRoomSDK implements StreamCallback, AudioAnalyzer.AudioAnalyzerCallback, Handler.Callback {
    private static final String TAG = "NGRTC_" + AudioRoomSDK.class.getSimpleName();
    private static final String VERSION = "1.0.0";
    // heartbeat period in seconds
    private static final int HEARTBEAT = 5;
    /**
     * Message codes for handleMessage. JOIN, MUTE and SPEAK carry a flag in arg1 as 1 or 0, and
     * obj carries the request, the reply or the error text.
     */
    private static final int MSG_JOIN = 1;
    private static final int MSG_LEAVE = 2;
    private static final int MSG_MUTE = 3;
    private static final int MSG_SPEAK = 4;
    private static final int MSG_REPLY = 5;
    private static final int MSG_NETWORK_ERROR = 6;
    private static final int MSG_PAUSE = 7;
    private static final int MSG_RESUME = 8;

    private Handler m_handler;
    private Context m_ctx;
    private AudioRoomCallback m_cb;
    private AudioManager m_audioManager;
    private String m_rpcAddress;
    private int m_rpcPort;
    /**
     * The open signalling stream; null before the first connect, after a failed one, after a
     * network error and after closeRoom.
     */
    private ClientStream m_stream = null;
    // the last join: session, room and quality for every later request
    private NGRTCProto.RTCRequest m_join = null;
    private boolean m_autoRejoin = false;
    /**
     * True from the own JOINED reply until closeRoom; speaking, mute sending, pause and resume act
     * on the room only while it is true.
     */
    private boolean m_joined = false;
    /**
     * Reported by onConnectSuccess: false after joinRoom, and true once a network error has
     * started a rejoin.
     */
    private boolean m_rejoin = false;
    /**
     * Kept across joins, so a mute set before joining is sent in the join request and applied when
     * the analyzer starts.
     */
    private boolean m_mute = false;
    // InstantVoice resumes the SDK right after initialize
    private boolean m_paused = true;
    /**
     * volatile because it is written on the NGRTC thread and read by getRoomHistory on the
     * caller's thread.
     */
    private volatile NGRTCProto.RoomInfo[] m_roomHistory = NGRTCProto.RoomInfo.emptyArray();

    /**
     * Reports onInitSuccess, or onInitFailed and throws when the address or the key is missing.
     */
    public boolean initialize(Context ctx, String rpcAddress, int rpcPort, AudioRoomCallback cb,
                              ArrayList<PeerConnection.IceServer> iceServers, String rsaPublicKey) {
        Log.i(TAG, "initialize, " + rpcAddress + ":" + rpcPort);
        m_cb = cb;
        m_rpcAddress = rpcAddress;
        m_rpcPort = rpcPort;
        HandlerThread thread = new HandlerThread("NGRTC");
        thread.start();
        m_handler = new Handler(thread.getLooper(), this);
        // This check runs after the handler thread has started; onInitFailed and onInitSuccess are
        // called on the caller's thread, not the NGRTC one.
        if (TextUtils.isEmpty(rpcAddress) || TextUtils.isEmpty(rsaPublicKey)) {
            cb.onInitFailed(ProtoClient.RTCError.ERR_PARAM_LACK.ordinal(), "rpc address or RSA key missing");
            throw new IllegalArgumentException("rpc address or RSA key missing");
        }
        // A static field: every instance shares the key, and a later initialize replaces it.
        ProtoClient.RSA_PUBLIC_KEY = rsaPublicKey;
        m_ctx = ctx;
        m_audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        ctx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset broadcast's state extra is 1 when plugged and 0 when not; registered
                // without a handler, the receiver runs on the main thread.
                m_cb.onHeadsetPlugged(intent.getIntExtra("state", 0) == 1);
            }
        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        cb.onInitSuccess();
        return true;
    }

    /**
     * Connects and joins. With autoRejoin a lost connection is rejoined (onReconnect), else it
     * ends in onDisconnect.
     */
    public void joinRoom(String uid, String session, String roomid, int quality, boolean autoRejoin) {
        NGRTCProto.RTCRequest join = new NGRTCProto.RTCRequest();
        join.sessionInfo = new NGRTCProto.SessionInfo();
        join.sessionInfo.uid = uid;
        join.sessionInfo.sessionid = session;
        join.roomid = roomid;
        join.quality = quality;
        // Needs initialize first, since that call creates m_handler. The request holds only
        // session, room and quality; send fills in the rest for each message.
        m_handler.obtainMessage(MSG_JOIN, autoRejoin ? 1 : 0, 0, join).sendToTarget();
    }

    public void leaveRoom() {
        // The stream is closed only when the server's LEAVED reply names the own uid; if nothing
        // is connected, the leave is dropped with a warning.
        m_handler.sendEmptyMessage(MSG_LEAVE);
    }

    public void muteInput(boolean mute) {
        // The analyzer is muted at once on the caller's thread; the message then records the flag
        // and tells the room if joined.
        AudioAnalyzer.getInst().muteInput(mute);
        m_handler.obtainMessage(MSG_MUTE, mute ? 1 : 0, 0).sendToTarget();
    }

    public void setSpeakerphoneOn(boolean on) {
        m_audioManager.setSpeakerphoneOn(on);
        AudioAnalyzer.getInst().setSpeakerphoneOn(on);
    }

    /** The rooms the server listed at the last join; empty before. */
    public NGRTCProto.RoomInfo[] getRoomHistory() {
        return m_roomHistory;
    }

    public String getVersion() {
        return VERSION;
    }

    public void onPause() {
        m_handler.sendEmptyMessage(MSG_PAUSE);
    }

    public void onResume() {
        m_handler.sendEmptyMessage(MSG_RESUME);
    }

    @Override
    public int getHeartbeat() {
        return HEARTBEAT;
    }

    @Override
    public void onReply(NGRTCProto.RTCReply reply) {
        // This and the three callbacks below only post a message, so the state they touch is
        // changed on the NGRTC thread, whichever thread calls them.
        m_handler.obtainMessage(MSG_REPLY, reply).sendToTarget();
    }

    @Override
    public void onNetworkError(String error) {
        m_handler.obtainMessage(MSG_NETWORK_ERROR, error).sendToTarget();
    }

    @Override
    public void onSpeakBegin() {
        m_handler.obtainMessage(MSG_SPEAK, 1, 0).sendToTarget();
    }

    @Override
    public void onSpeakEnd() {
        m_handler.obtainMessage(MSG_SPEAK, 0, 0).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_JOIN:
                // A new join first drops any previous stream and stops the analyzer, so the old
                // room's stream is never reused.
                closeRoom();
                m_join = (NGRTCProto.RTCRequest) msg.obj;
                m_autoRejoin = msg.arg1 == 1;
                m_rejoin = false;
                // If the socket can't connect, onError is reported, m_join stays set and no stream
                // is kept, so later sends are dropped until the next join.
                if (!connect(ProtoClient.REQUEST_TYPE_JOIN)) {
                    m_cb.onError(ProtoClient.RTCError.ERR_NETWORK, "connect failed");
                }
                break;
            case MSG_LEAVE:
                send(ProtoClient.REQUEST_TYPE_LEAVE);
                break;
            case MSG_MUTE:
                m_mute = msg.arg1 == 1;
                if (m_joined) {
                    send(ProtoClient.REQUEST_TYPE_MUTE_INPUT);
                }
                break;
            case MSG_SPEAK:
                if (m_joined) {
                    if (msg.arg1 == 1) {
                        // The local callback comes before the room is told, with the own uid taken
                        // from m_join.
                        m_cb.onSpeakBegin(m_join.sessionInfo.uid);
                        send(ProtoClient.REQUEST_TYPE_SPEAKBEGIN);
                    } else {
                        m_cb.onSpeakEnd(m_join.sessionInfo.uid);
                        send(ProtoClient.REQUEST_TYPE_SPEAKEND);
                    }
                }
                break;
            case MSG_REPLY:
                onRoomReply((NGRTCProto.RTCReply) msg.obj);
                break;
            case MSG_NETWORK_ERROR:
                Log.w(TAG, "network error:" + msg.obj);
                // the stream has closed itself
                m_stream = null;
                // Example: joined with autoRejoin on, the socket drops. onReconnect is called, a
                // new socket sends REJOIN, and the own JOINED reply gives onConnectSuccess(true).
                // If the new socket fails, the room wasn't joined yet, or autoRejoin is off, this
                // falls through to closeRoom and onDisconnect.
                if (m_joined && m_autoRejoin) {
                    m_cb.onReconnect(ProtoClient.RTCError.ERR_NETWORK);
                    m_rejoin = true;
                    if (connect(ProtoClient.REQUEST_TYPE_REJOIN)) {
                        break;
                    }
                }
                closeRoom();
                m_cb.onDisconnect(ProtoClient.RTCError.ERR_NETWORK, (String) msg.obj);
                break;
            case MSG_PAUSE:
                // m_paused is kept even outside a room, so a join completed while paused doesn't
                // start the analyzer.
                m_paused = true;
                if (m_joined) {
                    AudioAnalyzer.getInst().stop();
                }
                break;
            case MSG_RESUME:
                m_paused = false;
                if (m_joined) {
                    startAnalyzer();
                }
                break;
        }
        return true;
    }

    private void onRoomReply(NGRTCProto.RTCReply reply) {
        Log.d(TAG, "reply:" + reply.type);
        // False before any join, so every reply then counts as another member's.
        boolean self = m_join != null && m_join.sessionInfo.uid.equals(reply.uid);
        if (ProtoClient.REPLY_TYPE_JOINED.equals(reply.type)) {
            if (self) {
                m_joined = true;
                m_roomHistory = reply.roomhistory;
                if (!m_paused) {
                    startAnalyzer();
                }
                m_cb.onConnectSuccess(m_rejoin);
            } else {
                m_cb.onMemberJoined(participant(reply.participant));
            }
            // Any JOINED reply, own or another member's, asks the server for the member list,
            // which comes back as MEMBERS.
            send(ProtoClient.REQUEST_TYPE_MEMBERS);
        } else if (ProtoClient.REPLY_TYPE_MEMBERS.equals(reply.type)) {
            ArrayList<ParticipantInfo> list = new ArrayList<ParticipantInfo>();
            for (NGRTCProto.Participant p : reply.participants) {
                list.add(participant(p));
            }
            m_cb.onParticipantListRefreshed(list, reply.totalmember, reply.offset, reply.offsetnext);
        } else if (ProtoClient.REPLY_TYPE_MUTED.equals(reply.type)) {
            m_cb.onMemberMuted(participant(reply.participant));
        } else if (ProtoClient.REPLY_TYPE_LEAVED.equals(reply.type)) {
            if (self) {
                closeRoom();
            } else {
                m_cb.onMemberLeaved(participant(reply.participant));
            }
        } else if (ProtoClient.REPLY_TYPE_SPEAKBEGIN.equals(reply.type)) {
            m_cb.onSpeakBegin(reply.speaker);
        } else if (ProtoClient.REPLY_TYPE_SPEAKEND.equals(reply.type)) {
            m_cb.onSpeakEnd(reply.speaker);
        } else if (ProtoClient.REPLY_TYPE_ERROR.equals(reply.type)) {
            // ProtoClient.getRTCError maps the server's error code to an RTCError; reply types not
            // matched above are only logged.
            m_cb.onError(ProtoClient.getRTCError(reply.error.code), reply.error.reason);
        }
    }

    /** The mic has one analyzer: the SDK that starts it last gets its events and sets its mute. */
    private void startAnalyzer() {
        AudioAnalyzer.getInst().init(m_ctx, this);
        AudioAnalyzer.getInst().muteInput(m_mute);
        AudioAnalyzer.getInst().start();
    }

    private static ParticipantInfo participant(NGRTCProto.Participant p) {
        ParticipantInfo info = new ParticipantInfo();
        info.copyFrom(p);
        return info;
    }

    private boolean connect(String type) {
        SocketStream stream = new SocketStream();
        // Each connect opens a new SocketStream; on failure m_stream is left as it was, which both
        // callers have already set to null.
        if (!stream.connect(m_rpcAddress, m_rpcPort, this)) {
            return false;
        }
        m_stream = stream;
        send(type);
        return true;
    }

    private void send(String type) {
        // A null stream means no join has connected, so m_join is read below only when a stream
        // exists.
        if (m_stream == null) {
            Log.w(TAG, "not connected, " + type + " not sent");
            return;
        }
        NGRTCProto.RTCRequest request = new NGRTCProto.RTCRequest();
        request.version = ProtoClient.PROTO_VER;
        // Every request repeats the last join's session, room and quality; only the type and the
        // mute flag vary.
        request.sessionInfo = m_join.sessionInfo;
        request.type = type;
        request.roomid = m_join.roomid;
        request.quality = m_join.quality;
        request.mute = m_mute;
        m_stream.send(request);
    }

    /** Closes the stream, if any, and stops the mic analysis of a joined room. */
    private void closeRoom() {
        if (m_stream != null) {
            m_stream.close();
            m_stream = null;
        }
        // The analyzer runs only while joined and not paused, so only then is there one to stop.
        if (m_joined && !m_paused) {
            AudioAnalyzer.getInst().stop();
        }
        m_joined = false;
    }
}
