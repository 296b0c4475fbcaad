/*
 * Bridges a voice-chat room SDK to native game code: native code calls the static methods with
 * JSON or plain arguments, and SDK events come back through MyRoomCallback, which converts
 * participant and room data to JSON strings and forwards them to NativeInterface. All state is
 * static and shared. initRTC creates the single AudioRoomSDK, its callback and the AudioManager.
 * The join, leave, mute, speaker, history and version calls dereference these without null checks,
 * so they must follow a successful initRTC. m_isUseSpeaker links switchSpeaker to headset events
 * so the chosen audio route comes back after a headset is unplugged.
 */
package com.netease.my;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.netease.neox.NativeInterface;
import com.netease.ngrtc.AudioRoomCallback;
import com.netease.ngrtc.AudioRoomSDK;
import com.netease.ngrtc.ParticipantInfo;
import com.netease.ngrtc.base.ProtoClient;
import com.netease.ngrtc.nano.NGRTCProto;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class InstantVoice {
	private static final String TAG = "NGRTC_" + InstantVoice.class.getSimpleName();
	private static AudioManager m_audioManager = null;
	private static boolean m_isUseSpeaker = false;
	private static AudioRoomSDK m_inst = null;
	private static AudioRoomCallback m_cb = null;

	/**
	 * Returns null only for a null member. If a put throws, the exception is printed and the
	 * partly filled object is still returned. Callers treat null as "skip" and forward nothing.
	 */
	public static JSONObject paticipantInfo2Json(ParticipantInfo m) {
		if (m == null)
			return null;
		JSONObject j = new JSONObject();
		try {
			j.put("name", m.name);
			j.put("atime", m.atime);
			j.put("muted", m.muted);
			j.put("online", m.online);
			j.put("uid", m.uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j;
	}

	/**
	 * Expects a JSON object with rpcAdress, rpcPort, rsaPublicKey and an iceServers array whose
	 * entries each carry url, username and password. A missing key or a non-object entry throws
	 * and lands in the catch. Later calls still parse info but read none of its keys. A true
	 * result only means no exception was thrown here.
	 */
	public static boolean initRTC(String info) {
		Log.i(TAG, "initRTC");
		try {
			JSONObject v = new JSONObject(info);
			if (m_inst == null) {
				ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
				String rpcAdress = v.getString("rpcAdress");
				int rpcPort = v.getInt("rpcPort");
				String rsaPublicKey = v.getString("rsaPublicKey");
				JSONArray ja = v.getJSONArray("iceServers");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject o = (JSONObject) ja.get(i);
					String url = o.getString("url");
					String username = o.getString("username");
					String password = o.getString("password");
					PeerConnection.IceServer server = new PeerConnection.IceServer(url, username, password);
					iceServers.add(server);
				}
				m_inst = new AudioRoomSDK();
				m_cb = new MyRoomCallback();
				m_inst.initialize(Cocos2dxActivity.getContext(), rpcAdress, rpcPort,
						m_cb, iceServers, rsaPublicKey);
				// onResume runs while m_audioManager is still null, which is fine because it only
				// touches m_inst.
				onResume();
				m_audioManager = (AudioManager) Cocos2dxActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
			} else {
				// The SDK already exists, so native code gets the success callback straight away
				// instead of a second initialization.
				m_cb.onInitSuccess();
			}
			return true;
		} catch (Exception e) {
			Log.e("InstanVoice", "invoke initRTC failed");
			e.printStackTrace();
			// Clearing both fields lets the next call start setup again. Without this, an
			// exception thrown after m_inst was assigned would leave it set, and every later call
			// would skip setup.
			m_inst = null;
			m_cb = null;
		}
		return false;
	}

    public static void joinRoom(String uid, String session, String roomid, float bitrate) {
    	// The float bitrate is truncated toward zero, e.g. 32.9 becomes 32.
    	m_inst.joinRoom(uid, session, roomid, (int)bitrate, true);
    }
    
    public static void leaveRoom() {
    	m_inst.leaveRoom();
    }
    
    public static void muteInput(boolean v) {
    	m_inst.muteInput(v);
    }
    
    /**
     * The preference is stored even when it cannot be applied, so onHeadsetPlugged(false) can
     * restore speaker output once the wired headset is removed. Turning the speaker off always
     * passes through. This method needs m_audioManager, which is set only by initRTC.
     */
    public static void switchSpeaker(boolean v) {
    	m_isUseSpeaker = v;
    	if (m_audioManager.isWiredHeadsetOn() && v) {
			Log.w(TAG, "Headset is on, setSpeakerphoneOn failed");
		} else {
    		m_inst.setSpeakerphoneOn(v);
		}
		
    }
    
	/**
	 * Each RoomInfo becomes an object with roomid, name, jointime, num and numonline, and the
	 * array is returned as a JSON string. Any failure, including a null history array, yields an
	 * empty string instead.
	 */
	public static String getRoomHistory() {
		try {
			NGRTCProto.RoomInfo[] m = m_inst.getRoomHistory();
			JSONArray array = new JSONArray();
			for (NGRTCProto.RoomInfo info : m) {
				JSONObject j = new JSONObject();
				j.put("roomid", info.id);
				j.put("name", info.name);
				j.put("jointime", info.jointime);
				j.put("num", info.num);
				j.put("numonline", info.numonline);
				array.put(j);
			}
			return array.toString();
		} catch (Exception e) {
			Log.e("InstanVoice", "invoke getRoomHistory failed");
			e.printStackTrace();
		}
		return "";
	}

	public static String getVersion() {
		return m_inst.getVersion();
	}
    
	public static void resetStatus(boolean reopenServer) {
	}
    
    /**
     * onPause and onResume check for null, so lifecycle callbacks may reach them before initRTC
     * has run.
     */
    public static void onPause() {
    	if (m_inst != null)
    		m_inst.onPause();
    }
    
    public static void onResume() {
    	if (m_inst != null)
    		m_inst.onResume();
    }
    
    /**
     * Relays SDK events into NativeInterface. Member events are converted with paticipantInfo2Json
     * and dropped without notice when the member is null.
     */
    public static class MyRoomCallback implements AudioRoomCallback {
		@Override
		public void onInitSuccess() {
			Log.i(TAG, "onInitSuccess");
			Log.d("NATIVECALL", "InstantVoiceNativeOnInitSuccess 57 in");
			NativeInterface.InstantVoiceNativeOnInitSuccess();
			Log.d("NATIVECALL", "InstantVoiceNativeOnInitSuccess 57 out");
		}

		@Override
		public void onInitFailed(int code, String msg) {
			Log.e(TAG, "onInitFailed");
			Log.d(TAG, "errCode:" + code);
			Log.d(TAG, "errMsg:" + msg);
			Log.d("NATIVECALL", "InstantVoiceNativeOnInitFailed 72 in");
			NativeInterface.InstantVoiceNativeOnInitFailed(code, msg);
			Log.d("NATIVECALL", "InstantVoiceNativeOnInitFailed 72 out");
		}

		@Override
		public void onConnectSuccess(boolean reconnect) {
			Log.i(TAG, "onConnectSuccess");
			Log.d(TAG, "bReconnect=" + reconnect);
			Log.d("NATIVECALL", "InstantVoiceNativeOnConnectSuccess 87 in");
			NativeInterface.InstantVoiceNativeOnConnectSuccess(reconnect);
			Log.d("NATIVECALL", "InstantVoiceNativeOnConnectSuccess 87 out");
		}

		@Override
		public void onMemberJoined(ParticipantInfo member) {
			Log.i(TAG, "onMemberJoined, info:" + member);
			JSONObject ret = paticipantInfo2Json(member);
			if (ret != null) {
				Log.d("NATIVECALL", "InstantVoiceNativeOnMemberJoined 102 in");
				NativeInterface.InstantVoiceNativeOnMemberJoined(ret.toString());
				Log.d("NATIVECALL", "InstantVoiceNativeOnMemberJoined 102 out");
			}
		}
		
		@Override
		public void onMemberMuted(ParticipantInfo member) {
			Log.i(TAG, "onMemberMuted, info:" + member);
			JSONObject ret = paticipantInfo2Json(member);
			if (ret != null) {
				Log.d("NATIVECALL", "InstantVoiceNativeOnMemberMuted 117 in");
				NativeInterface.InstantVoiceNativeOnMemberMuted(ret.toString());
				Log.d("NATIVECALL", "InstantVoiceNativeOnMemberMuted 117 out");
			}
		}

		@Override
		public void onMemberLeaved(ParticipantInfo member) {
			Log.i(TAG, "onMemberLeaved, info:" + member);
			JSONObject ret = paticipantInfo2Json(member);
			if (ret != null) {
				Log.d("NATIVECALL", "InstantVoiceNativeOnMemberLeaved 134 in");
				NativeInterface.InstantVoiceNativeOnMemberLeaved(ret.toString());
				Log.d("NATIVECALL", "InstantVoiceNativeOnMemberLeaved 134 out");
			}
		}

		@Override
		public void onParticipantListRefreshed(ArrayList<ParticipantInfo> participants, int count, int offset, int offsetNext) {
			Log.i(TAG, "onParticipantListRefreshed");
			Log.d(TAG, "total=" + count);
			Log.d(TAG, "offset=" + offset);
			Log.d(TAG, "offsetnext=" + offsetNext);
			JSONArray ja = new JSONArray();
			for (ParticipantInfo p : participants) {
				JSONObject j = paticipantInfo2Json(p);
				if (j != null) {
					ja.put(j);
				}
			}
			JSONObject ret = new JSONObject();
			try {
				ret.put("participants", ja);
				ret.put("offset", offset);
				ret.put("totalmember", count);
				ret.put("offsetnext", offsetNext);
			} catch (JSONException e1) {
				Log.e("InstanVoice", "invoke onParticipantListRefreshed failed");
				e1.printStackTrace();
			}
			Log.d("NATIVECALL", "InstantVoiceNativeOnParticipantListRefreshed 168 in");
			NativeInterface.InstantVoiceNativeOnParticipantListRefreshed(ret.toString());
			Log.d("NATIVECALL", "InstantVoiceNativeOnParticipantListRefreshed 168 out");
		}

		@Override
		public void onError(ProtoClient.RTCError errorType, String errorMsg) {
			Log.i(TAG, "onError, errCode:" + errorType + " errMsg:" + errorMsg);
			Log.d("NATIVECALL", "InstantVoiceNativeOnError 181 in");
			// The error type crosses to native code as its enum ordinal, so reordering the
			// RTCError constants changes the codes native code receives.
			NativeInterface.InstantVoiceNativeOnError(errorType.ordinal(), errorMsg);
			Log.d("NATIVECALL", "InstantVoiceNativeOnError 181 out");
		}

		@Override
		public void onReconnect(ProtoClient.RTCError errCode) {
			Log.i(TAG, "onReconnect, errCode:" + errCode);
			if (!ProtoClient.RTCError.ERR_HANGUP.equals(errCode)
					&& !ProtoClient.RTCError.ERR_GATEWAY_CLOSED.equals(errCode)
					&& !ProtoClient.RTCError.ERR_RPC_PROXY.equals(errCode)
					&& ProtoClient.RTCError.ERR_NGRTC_CLOSED.equals(errCode)) {

			}
            Log.d("NATIVECALL", "InstantVoiceNativeOnReconnect 200 in");
            // As in onError, native code receives the ordinal, not the constant name.
            NativeInterface.InstantVoiceNativeOnReconnect(errCode.ordinal());
            Log.d("NATIVECALL", "InstantVoiceNativeOnReconnect 200 out");
		}

        @Override
        public void onSpeakBegin(String uid) {
            Log.d("NATIVECALL", "InstantVoiceNativeOnSpeakBegin 212 in");
            NativeInterface.InstantVoiceNativeOnSpeakBegin(uid);
            Log.d("NATIVECALL", "InstantVoiceNativeOnSpeakBegin 212 out");
        }

        @Override
        public void onSpeakEnd(String uid) {
            Log.d("NATIVECALL", "InstantVoiceNativeOnSpeakEnd 225 in");
            NativeInterface.InstantVoiceNativeOnSpeakEnd(uid);
            Log.d("NATIVECALL", "InstantVoiceNativeOnSpeakEnd 225 out");
        }

        @Override
        public void onDisconnect(ProtoClient.RTCError errCode, String errMsg) {
            Log.d("NATIVECALL", "InstantVoiceNativeOnDisconnect 237 in");
            // errCode and errMsg are not forwarded; native code only learns that a disconnect
            // happened.
            NativeInterface.InstantVoiceNativeOnDisconnect();
            Log.d("NATIVECALL", "InstantVoiceNativeOnDisconnect 237 out");
        }

        @Override
        public void onHeadsetPlugged(boolean plugged) {
            // A plugged headset forces the speakerphone off. Unplugging reapplies the last value
            // given to switchSpeaker, which is false until that method is called.
            if (plugged) {
                m_inst.setSpeakerphoneOn(false);
            } else {
                m_inst.setSpeakerphoneOn(m_isUseSpeaker);
            }
        }
    }
}
