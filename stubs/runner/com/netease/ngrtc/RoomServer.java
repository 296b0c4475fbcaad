package com.netease.ngrtc;

import com.google.protobuf.nano.MessageNano;
import com.netease.ngrtc.base.ProtoClient;
import com.netease.ngrtc.nano.NGRTCProto;
import com.netease.ngrtc.utils.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's voice-room server (a game's server is not rebuilt), for the tests and
 * the start's scripts (`server = new com.netease.ngrtc.RoomServer`, `info = server.initInfo`,
 * `com.netease.my.InstantVoice.initRTC info`). It listens on 127.0.0.1 at a free port, with an
 * RSA key pair made for this run. It reads the framed requests, decrypts join
 * and rejoin with the private key and the others with the AES key the connection's join carried,
 * keeps rooms and members, and answers with NGRTCProto replies under that AES key. A bare 4-byte
 * packet (heartbeat) is echoed. drop() cuts every connection as a network loss would; its members
 * stay in their rooms, offline, until they rejoin. close() stops the server.
 */
public class RoomServer implements Runnable {
    private static final int PAGE = 20;
    private final KeyPair m_keys;
    private final ServerSocket m_server;
    private final List<Connection> m_connections = new ArrayList<Connection>();
    // roomid -> uid -> member
    private final Map<String, Map<String, Member>> m_rooms = new LinkedHashMap<String, Map<String, Member>>();
    // uid -> roomid -> last join time
    private final Map<String, Map<String, Long>> m_history = new HashMap<String, Map<String, Long>>();

    private static class Member {
        final NGRTCProto.Participant info = new NGRTCProto.Participant();
        Connection connection;
    }

    public RoomServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        m_keys = generator.generateKeyPair();
        m_server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "RoomServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return m_server.getLocalPort();
    }

    /** The public half of this run's key, Base64 X.509, as initRTC takes it. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(m_keys.getPublic().getEncoded());
    }

    /** The JSON that InstantVoice.initRTC takes to reach this server. */
    public String initInfo() throws Exception {
        return new JSONObject().put("rpcAdress", "127.0.0.1").put("rpcPort", getPort())
                .put("rsaPublicKey", getPublicKey()).put("iceServers", new JSONArray()).toString();
    }

    public void drop() {
        for (Connection c : connections()) {
            c.close();
        }
    }

    public void close() throws IOException {
        m_server.close();
        drop();
    }

    private synchronized List<Connection> connections() {
        return new ArrayList<Connection>(m_connections);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Connection c = new Connection(m_server.accept());
                synchronized (this) {
                    m_connections.add(c);
                }
                Thread thread = new Thread(c, "RoomServer connection");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String key;
        String uid;
        String roomid;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    byte[] body = new byte[length - ProtoClient.PACK_HEAD_LEN];
                    in.readFully(body);
                    if (body.length == 0) {
                        write(new byte[0]);
                    } else {
                        NGRTCProto.RTCRequest request = decode(body);
                        if (request != null) {
                            handle(this, request);
                        }
                    }
                }
            } catch (Exception e) {
                // the peer or drop() closed the connection
            }
            close();
            gone(this);
        }

        /** AES under the connection's key for the others, RSA for join and rejoin. */
        private NGRTCProto.RTCRequest decode(byte[] body) {
            try {
                NGRTCProto.RTCRequest r = NGRTCProto.RTCRequest.parseFrom(Crypto.aesDecrypt(body, key));
                if (!isJoin(r)) {
                    return r;
                }
            } catch (Exception e) {
                // not under this connection's key
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, m_keys.getPrivate());
                byte[] data = Base64.getDecoder().decode(new String(body, "UTF-8"));
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                for (int i = 0; i < data.length; i += 256) {
                    plain.write(cipher.doFinal(data, i, Math.min(256, data.length - i)));
                }
                NGRTCProto.RTCRequest r = NGRTCProto.RTCRequest.parseFrom(plain.toByteArray());
                if (isJoin(r)) {
                    return r;
                }
            } catch (Exception e) {
                // not under the RSA key either
            }
            return null;
        }

        void reply(NGRTCProto.RTCReply reply) {
            try {
                write(Crypto.aesEncrypt(MessageNano.toByteArray(reply), key));
            } catch (Exception e) {
                close();
            }
        }

        synchronized void write(byte[] body) throws IOException {
            out.writeInt(ProtoClient.PACK_HEAD_LEN + body.length);
            out.write(body);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static boolean isJoin(NGRTCProto.RTCRequest r) {
        return ProtoClient.REQUEST_TYPE_JOIN.equals(r.type) || ProtoClient.REQUEST_TYPE_REJOIN.equals(r.type);
    }

    private synchronized void handle(Connection c, NGRTCProto.RTCRequest request) {
        if (isJoin(request)) {
            c.key = request.keyAES;
        }
        if (request.version != ProtoClient.PROTO_VER) {
            error(c, ProtoClient.RTCError.ERR_PARAM_INVALID, "version " + request.version);
        } else if (isJoin(request)) {
            String uid = request.sessionInfo == null ? "" : request.sessionInfo.uid;
            if (uid.isEmpty() || request.sessionInfo.sessionid.isEmpty() || request.roomid.isEmpty()) {
                error(c, ProtoClient.RTCError.ERR_PARAM_LACK, "uid, sessionid and roomid are needed");
                return;
            }
            join(c, uid, request);
        } else if (c.uid == null) {
            error(c, ProtoClient.RTCError.ERR_SESSION_NONEXIST, "not in a room");
        } else {
            Map<String, Member> room = m_rooms.get(c.roomid);
            Member m = room.get(c.uid);
            if (ProtoClient.REQUEST_TYPE_MEMBERS.equals(request.type)) {
                List<Member> all = new ArrayList<Member>(room.values());
                int end = Math.min(all.size(), request.offset + PAGE);
                NGRTCProto.RTCReply r = reply(ProtoClient.REPLY_TYPE_MEMBERS, c.uid);
                r.participants = new NGRTCProto.Participant[Math.max(0, end - request.offset)];
                for (int i = request.offset; i < end; i++) {
                    r.participants[i - request.offset] = all.get(i).info;
                }
                r.totalmember = all.size();
                r.offset = request.offset;
                r.offsetnext = end;
                c.reply(r);
            } else if (ProtoClient.REQUEST_TYPE_MUTE_INPUT.equals(request.type)) {
                m.info.muted = request.mute;
                NGRTCProto.RTCReply r = reply(ProtoClient.REPLY_TYPE_MUTED, c.uid);
                r.participant = m.info;
                broadcast(room, r, null);
            } else if (ProtoClient.REQUEST_TYPE_SPEAKBEGIN.equals(request.type)
                    || ProtoClient.REQUEST_TYPE_SPEAKEND.equals(request.type)) {
                NGRTCProto.RTCReply r = reply(request.type, c.uid);
                r.speaker = c.uid;
                broadcast(room, r, c);
            } else if (ProtoClient.REQUEST_TYPE_LEAVE.equals(request.type)) {
                room.remove(c.uid);
                if (room.isEmpty()) {
                    m_rooms.remove(c.roomid);
                }
                NGRTCProto.RTCReply r = reply(ProtoClient.REPLY_TYPE_LEAVED, c.uid);
                r.participant = m.info;
                c.reply(r);
                broadcast(room, r, c);
                c.uid = null;
            } else {
                error(c, ProtoClient.RTCError.ERR_INVALID_REQUEST_TYPE, "type " + request.type);
            }
        }
    }

    /** A join adds the member; a rejoin of a member still in the room brings it back online. */
    private void join(Connection c, String uid, NGRTCProto.RTCRequest request) {
        Map<String, Member> room = m_rooms.get(request.roomid);
        if (room == null) {
            room = new LinkedHashMap<String, Member>();
            m_rooms.put(request.roomid, room);
        }
        long now = System.currentTimeMillis() / 1000;
        Member m = room.get(uid);
        boolean isNew = m == null;
        if (isNew) {
            m = new Member();
            m.info.uid = uid;
            m.info.name = uid;
            m.info.atime = now;
            room.put(uid, m);
        }
        m.info.muted = request.mute;
        m.info.online = true;
        m.connection = c;
        c.uid = uid;
        c.roomid = request.roomid;
        Map<String, Long> rooms = m_history.get(uid);
        if (rooms == null) {
            rooms = new LinkedHashMap<String, Long>();
            m_history.put(uid, rooms);
        }
        rooms.put(request.roomid, now);

        NGRTCProto.RTCReply r = reply(ProtoClient.REPLY_TYPE_JOINED, uid);
        r.participant = m.info;
        r.totalmember = room.size();
        r.roomhistory = new NGRTCProto.RoomInfo[rooms.size()];
        int i = 0;
        for (Map.Entry<String, Long> e : rooms.entrySet()) {
            Map<String, Member> joined = m_rooms.get(e.getKey());
            NGRTCProto.RoomInfo info = new NGRTCProto.RoomInfo();
            info.id = e.getKey();
            info.name = e.getKey();
            info.jointime = e.getValue();
            info.num = joined == null ? 0 : joined.size();
            for (Member member : joined == null ? new ArrayList<Member>() : joined.values()) {
                info.numonline += member.info.online ? 1 : 0;
            }
            r.roomhistory[i++] = info;
        }
        c.reply(r);
        if (isNew) {
            broadcast(room, r, c);
        }
    }

    private synchronized void gone(Connection c) {
        m_connections.remove(c);
        Map<String, Member> room = c.uid == null ? null : m_rooms.get(c.roomid);
        Member m = room == null ? null : room.get(c.uid);
        if (m != null && m.connection == c) {
            m.info.online = false;
            m.connection = null;
        }
    }

    private static NGRTCProto.RTCReply reply(String type, String uid) {
        NGRTCProto.RTCReply r = new NGRTCProto.RTCReply();
        r.type = type;
        r.uid = uid;
        return r;
    }

    private static void error(Connection c, ProtoClient.RTCError code, String reason) {
        NGRTCProto.RTCReply r = reply(ProtoClient.REPLY_TYPE_ERROR, c.uid == null ? "" : c.uid);
        r.error = new NGRTCProto.Error();
        r.error.code = code.ordinal();
        r.error.reason = reason;
        c.reply(r);
    }

    /** Sends to every online member but the one on except. */
    private static void broadcast(Map<String, Member> room, NGRTCProto.RTCReply r, Connection except) {
        for (Member m : room.values()) {
            if (m.connection != null && m.connection != except) {
                m.connection.reply(r);
            }
        }
    }
}
