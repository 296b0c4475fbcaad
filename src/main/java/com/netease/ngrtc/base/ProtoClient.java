/*
 * Builds and parses the length-prefixed frames exchanged with the server and maps numeric error
 * codes to RTCError. MarshalObject serialises a DataMarshal and encrypts the body: join and rejoin
 * with RSA_PUBLIC_KEY, other commands with the caller's AES key. It then prefixes a 4-byte
 * big-endian length. UnmarshalPacket checks that prefix, AES-decrypts the body and hands it to a
 * DataUnmarshal. The Uint32 helpers write and read the prefix, and the ordinal table behind
 * getRTCError is filled once in a static block.
 */
package com.netease.ngrtc.base;

import android.text.TextUtils;
import android.util.Log;

import com.netease.ngrtc.utils.Crypto;

import java.util.HashMap;
import java.util.Map;

public class ProtoClient {
    // protocol version, always be 1
    public static final int PROTO_VER = 1;
    /**
     * Size of the frame header; the length stored in it counts these 4 bytes too, so a frame with
     * an empty body carries the value 4.
     */
    public static final short PACK_HEAD_LEN = 4;
    private static final String TAG = "NGRTC_" + ProtoClient.class.getSimpleName();

    public static final String REQUEST_TYPE_JOIN = "join";
    public static final String REQUEST_TYPE_CONFIG = "config";
    public static final String REQUEST_TYPE_EXIT = "exit";
    public static final String REQUEST_TYPE_MEMBERS = "members";
    public static final String REQUEST_TYPE_MUTE_INPUT = "mute";

    public static final String REQUEST_TYPE_LEAVE = "leave";
    public static final String REQUEST_TYPE_TRICKLE = "trickle";
    public static final String REQUEST_TYPE_HEARTBEAT = "heartbeat";
    public static final String REQUEST_TYPE_REJOIN =  "rejoin";

    public static final String REQUEST_TYPE_SPEAKBEGIN = "speakbegin";
    public static final String REQUEST_TYPE_SPEAKEND = "speakend";
    public static final String REQUEST_TYPE_MUTE_OUTPUT = "muteoutput";


    public static final String REPLY_TYPE_JOINED = "joined";
    public static final String REPLY_TYPE_WEBRTCUP =  "webrtcup";

    public static final String REPLY_TYPE_ANSWER = "answer";
    public static final String REPLY_TYPE_MEMBERS = "members";
    public static final String REPLY_TYPE_ERROR = "error";
    public static final String REPLY_TYPE_MEDIA = "media";

    public static final String REPLY_TYPE_LEAVED = "leaved";

    public static final String REPLY_TYPE_SPEAKBEGIN = "speakbegin";
    public static final String REPLY_TYPE_SPEAKEND = "speakend";
    public static final String REPLY_TYPE_MUTED = "muted";
    // RSA public key to transfer join message
    public static String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv18+t+6aTdcLH3PaWco5oYofBANFCKmf+z84SXo1vv4Hr+FEBAY2cJsmT/DlrFPYi6N37fgDhV9FRUB+Eo83b58UkLUAfs3XDNwAExcoZy79WhHyOMfzGmAa05wyz7GiqiBjVx9YAm0NkSnJ71Yeled7gdS6/wfRZZIBPUPCJ/rCH8cdNiALiXN/ySy9AAj7leYkR7apV2UDOyYx8dntooLGfsNQgTc3Ok0n8dcrxyj8j8/u+c9BXKdAeBpPNIGCw6gJjP3uXuDY8HXgALcCk6Cou2VPCOy50gTZC4hQ0wwDWMf3/BWtoBPquDErYLfR1umJabmJE+F19Q3ssAfpwwIDAQAB";


    public interface DataMarshal {
        byte[] marshal();
    }

    public interface DataUnmarshal {
        boolean unmarshal(byte[] data);
    }

    /**
     * Frame layout is a big-endian length equal to the whole array size, followed by the body.
     * Example: a 10-byte encrypted body gives a 14-byte array whose first bytes are 00 00 00 0E. A
     * null or empty body is not encrypted and yields a bare 4-byte header holding 4.
     */
    public static final byte[] MarshalObject(String cmdType, DataMarshal object, String key) {
        byte[] msg = object.marshal();
        if (null == msg) {
            msg = new byte[0];
        }
        if (msg.length > 0) {
            // These literals equal REQUEST_TYPE_JOIN and REQUEST_TYPE_REJOIN; these two commands
            // use RSA with RSA_PUBLIC_KEY instead of the AES key, and the UTF-8 bytes of the
            // returned string become the body.
            if ("join".equals(cmdType) || "rejoin".equals(cmdType)) {
                try {
                    Log.d(TAG, "rsaEncrypt, cmd=" + cmdType);
                    msg = Crypto.rsaEncrypt(msg, RSA_PUBLIC_KEY).getBytes("UTF-8");
                } catch (Exception ex) {
                    Log.e(TAG, "rsaEncrypt error:" + ex.toString());
                    ex.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(key)) {
                try {
                    Log.d(TAG, "aesEncrypt, cmd=" + cmdType);
                    msg = Crypto.aesEncrypt(msg, key);
                } catch (Exception ex) {
                    Log.e(TAG, "aesEncrypt error:" + ex.toString());
                    ex.printStackTrace();
                }
            }
        }
        byte[] data = new byte[PACK_HEAD_LEN + msg.length];
        // Writes data.length, not msg.length, so the header value includes the header itself.
        Uint32ToBytes(data, 0, data.length);
        System.arraycopy(msg, 0, data, PACK_HEAD_LEN, msg.length);
        return data;
    }

    /**
     * Returns true only when the frame is well formed, the body is non-empty, a non-empty key is
     * given, decryption yields bytes and obj.unmarshal accepts them; every other case returns
     * false. Bytes beyond the stated length are ignored. Example: a 20-byte array whose header
     * reads 14 passes only bytes 4 to 13 to aesDecrypt.
     */
    public static boolean UnmarshalPacket(byte[] data, String key, DataUnmarshal obj) {
        boolean ret;
        if (data.length < PACK_HEAD_LEN) {
            ret = false;
            Log.e(TAG, String.format("invalid data length:%d, data:%s", data.length, data));
        } else {
            int len = BytesToUint32(data, 0);
            // A header above 0x7FFFFFFF reads as negative and fails the lower bound here, as does
            // any value below 4.
            if (len < PACK_HEAD_LEN || len > data.length) {
                ret = false;
                Log.e(TAG, "packet length error:" + len + " not in [" + PACK_HEAD_LEN + ", " + data.length + "]");
            } else {
                ret = false;
                byte[] body = new byte[len - PACK_HEAD_LEN];
                // A header of exactly 4 means an empty body, which is treated as nothing to decode
                // and returns false.
                if (len > PACK_HEAD_LEN) {
                    System.arraycopy(data, PACK_HEAD_LEN, body, 0, body.length);
                    if (!TextUtils.isEmpty(key)) {
                        byte[] msg = null;
                        try {
                            Log.d(TAG, "aesDecrypt");
                            msg = Crypto.aesDecrypt(body, key);
                        } catch (Exception ex) {
                            Log.e(TAG, "aesDecrypt error:" + ex.toString());
                            ex.printStackTrace();
                        }
                        if (null != msg) {
                            ret = obj.unmarshal(msg);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Constant order is the wire encoding: getRTCError maps a code to the constant with that
     * ordinal, so inserting or reordering constants changes which code means what.
     */
    public enum RTCError {
        ERR_NONE,
        ERR_PARAM_LACK,      // param lack need
        ERR_PARAM_INVALID,   // param value invalid
        ERR_PANIC,           // unknown error
        ERR_GET_HTTP_CLIENT,    // create new http client failed
        ERR_GET_HTTP_REQUEST,   // new http request failed
        ERR_HTTP_GET,           // http GET request failed
        ERR_HTTP_READ_RESPONSE, // read GET response failed
        ERR_HTTP_PARSE_RESPONSE,// parse GET response body failed
        ERR_HTTP_RETURN_ERR,    // GET return an error status code
        ERR_SERVER_BUSY,
        ERR_SERVER_STOPPED,     // ~server not start
        ERR_SERVER_NO_HANDLER,  // server has no handler to this interface
        ERR_SERVER_PROXY,       // server proxy
        ERR_SERVER_DB,          // server meet db error
        ERR_JSON,               // parse json failed when unmarshal request
        ERR_CRYPT,              // crypt failed
        ERR_ROOM_OBJ_NOTEXIST,  // room nonexist when get it
        ERR_INVALID_SESSION,    // session invalid when send to
        ERR_SESSION_CONNECT,    // connect to janus failed
        ERR_CREATE_ROOM,        // create room error in rpc callback
        ERR_NOT_AUTHORIZED,     // not authorized
        ERR_REPEATED_REQUEST,   // repeated request
        ERR_ROOM_NOTEXIST,      // room not exist
        ERR_RPC_PROXY,          // rpc proxy failed
        ERR_GATEWAY_CLOSED,     // gateway is closed
        ERR_INVALID_REQUEST_TYPE,
        ERR_INVALID_SESSIONID,
        ERR_EXPIRED_SESSIONID,
        ERR_SESSION_NONEXIST,
        ERR_UID_MISMATCH,
        ERR_SESSION_CLOSED,
        ERR_HANGUP,
        ERR_RETRY_LATER,
        ERR_ROOM_CLOSED,
        ERR_REDIS,
        ERR_NGRTC_OVERLOAD,
        ERR_JANUS_OVERLOAD,
        ERR_SESSION_REPLACED,
        ERR_NGRTC_CLOSED,
        ERR_NETWORK,
        ERR_KICK_OFF,
        ERR_PERMISSION_DENY,
        ERR_UNSUPPORT_SYSTEM,
        ERR_UNKNOWN,
        ;
    }
    /**
     * Filled once from RTCError.values() in the static block below; its keys are the ordinals 0 to
     * values().length - 1.
     */
    private static final Map<Integer, RTCError> intToRTCErrorMap = new HashMap<Integer, RTCError>();

    static {
        for (RTCError type : RTCError.values()) {
           intToRTCErrorMap.put(type.ordinal(), type);
        }
    }

    /**
     * Example: 0 gives ERR_NONE and 3 gives ERR_PANIC; negative numbers or codes past the last
     * constant fall back to ERR_UNKNOWN.
     */
    public static RTCError  getRTCError(int i) {
        RTCError type = intToRTCErrorMap.get(i);
        if (type == null) {
            type = RTCError.ERR_UNKNOWN;
        }
        return type;
    }

    // Uint16ToBytes to bytes
    public static void _Uint16ToBytes(byte[] byteArr, int pos, int cData) {
        // Only the low 16 bits are kept, high byte first: 0x12345 is written as 23 45.
        int val = cData & 0xFFFF;
        byteArr[pos] = (byte) ((val >> 8) & 0xFF);
        byteArr[pos + 1] = (byte) (val & 0xFF);
    }

    /**
     * Writes the int big-endian into four bytes starting at pos; the caller must leave room up to
     * pos + 3. Example: 14 becomes 00 00 00 0E.
     */
    public static void Uint32ToBytes(byte[] byteArr, int pos, int cData) {
        byteArr[pos] = (byte) ((cData >> 24) & 0xFF);
        byteArr[pos + 1] = (byte) ((cData >> 16) & 0xFF);
        byteArr[pos + 2] = (byte) ((cData >> 8) & 0xFF);
        byteArr[pos + 3] = (byte) (cData & 0xFF);
    }

    public static int _BytesToUint16(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 8) + ((buf[pos + 1] & 0xFF));
    }

    /**
     * Inverse of Uint32ToBytes; the result is a signed int, so a first byte of 0x80 or more gives
     * a negative value, e.g. FF FF FF FF reads as -1.
     */
    public static int BytesToUint32(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 24) + ((buf[pos + 1] & 0xFF) << 16) + ((buf[pos + 2] & 0xFF) << 8) + ((buf[pos + 3] & 0xFF));
    }
}
