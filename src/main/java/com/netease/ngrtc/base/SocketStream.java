/*
 * Carries framed requests and replies over one TCP socket. connect opens the socket, starts a
 * reader thread running run() and schedules a heartbeat on a Timer. run() reads each
 * length-prefixed frame, treats a header-only frame as the heartbeat echo and passes other frames
 * through ProtoClient.UnmarshalPacket to StreamCallback.onReply. send frames requests with this
 * instance's AES key and writes them under m_lock. A missed echo, a read error or a write error
 * closes the stream and reports through onNetworkError unless close already ran; close is
 * idempotent and stops the heartbeat.
 */
package com.netease.ngrtc.base;

import android.util.Log;

import com.netease.ngrtc.nano.NGRTCProto;
import com.netease.ngrtc.utils.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class SocketStream implements ClientStream,Runnable {
    private static final String TAG = "NGRTC_" + SocketStream.class.getSimpleName();
    private InetAddress m_inetAddr = null;
    private SocketAddress m_socketAddr = null;
    private Socket m_socket = null;
    private DataOutputStream m_socketWriter = null;
    private DataInputStream m_socketReader = null;
    private boolean m_bConnected = false;

    /**
     * Guards connection state, socket writes and the heartbeat task; it must be reentrant because
     * connect, the heartbeat tick and sendData call close or sendData while already holding it.
     */
    private ReentrantLock m_lock = new ReentrantLock();
    private StreamCallback m_cbStream;
    private Timer m_timer = null;
    private TimerTask m_heartBeatTask = null;
    /**
     * Milliseconds; replaced in connect by the callback's heartbeat seconds times 1000, so 5
     * seconds becomes 5000.
     */
    private int m_heartBeatPeriod = 5000;

    /**
     * Generated once per instance; copied into each outgoing request and used as the AES key for
     * request and reply bodies.
     */
    private String m_keyAES = "";
    private boolean m_closed = false;
    /**
     * Set by the reader thread on each header-only frame and cleared by the heartbeat tick;
     * volatile because the reader writes it without taking the lock.
     */
    private volatile boolean m_getHBEcho = true;

    public SocketStream() {
        m_timer = new Timer();
        m_keyAES = Crypto.genAESKey();
        Log.e(TAG, "SocketStream constructed");
    }


    /**
     * Returns true when already connected, in which case the new host, port and callback are
     * ignored, or when the socket opens. It returns false after closing the stream if lookup or
     * connect throws. Connecting waits at most 10 seconds, while reads have no timeout, so the
     * heartbeat is what detects a silent link.
     */
    public boolean connect(String host, int port, StreamCallback callback) {
        boolean ret = true;
        Log.i(TAG, "connect");
        m_lock.lock();

        Log.d(TAG, "host:" + host);
        Log.d(TAG, "port:" + port);
        Log.d(TAG, "connect, this="+this);
        if (m_bConnected) {
            m_lock.unlock();
            Log.w(TAG, "already connected");
        } else {
            m_cbStream = callback;
            m_heartBeatPeriod = m_cbStream.getHeartbeat() * 1000;
            try {
                m_inetAddr = InetAddress.getByName(host);
                m_socketAddr = new InetSocketAddress(m_inetAddr, port);
                m_socket = new Socket();
                m_socket.setKeepAlive(true);
                m_socket.setSoTimeout(0);
                m_socket.connect(m_socketAddr, 10 * 1000);
                Log.i(TAG, "connect success");
                m_bConnected = true;
                Log.d(TAG, "connect, this="+this);
                m_socketReader = new DataInputStream(m_socket.getInputStream());
                m_socketWriter = new DataOutputStream(m_socket.getOutputStream());

                // The reader thread starts while the lock is held; run() blocks on the lock until
                // connect releases it and then sees m_bConnected already true.
                Thread thread = new Thread(this);
                thread.start();

                startHeartBeat();

            } catch (Exception ex) {
                Log.e(TAG, "connect exception:" + ex.toString());
                m_bConnected = false;
                ex.printStackTrace();
            }
            if (!m_bConnected) {
                Log.e(TAG, "connect failed");
                close();
                ret = false;
                m_lock.unlock();
            } else {
                m_lock.unlock();
            }
        }

        return ret;
    }

    @Override
    public void run() {
        Log.i(TAG, "run, begin receive");
        Log.d(TAG, "mbConnected:" + m_bConnected);
        String err = "";

        m_lock.lock();
        if (!m_bConnected) {
            m_lock.unlock();
        } else {
            m_lock.unlock();
            while (true) {
                try {
                    // readInt consumes the 4-byte header, which holds the total frame length. A
                    // value of exactly 4 is the heartbeat echo, values below 4 (negatives
                    // included) end the loop, and larger values are read as a full frame.
                    int length = m_socketReader.readInt();
                    if (ProtoClient.PACK_HEAD_LEN == length) {
                        // a bare header is the heart beat echo
                        m_getHBEcho = true;
                        continue;
                    } else if (length < ProtoClient.PACK_HEAD_LEN) {
                        err = String.format("invalid packet length:%d", length);
                        Log.e(TAG, err);
                        break;
                    }

                    onReceive(readPacket(length));
                } catch (Exception ex) {
                    Log.e(TAG, "run receive exception:" + ex.toString());
                    err = ex.getMessage();
                    ex.printStackTrace();
                    break;
                }
            }
            // If close already ran, for example a local close ending the read, no network error is
            // reported. The check and close hold the lock, so the heartbeat can't report too.
            m_lock.lock();
            if (!m_closed) {
                close();
                m_lock.unlock();
                m_cbStream.onNetworkError(err);
            } else {
                m_lock.unlock();
            }
        }

    }

    /**
     * Rebuilds the already consumed header so the returned array is a complete frame, as
     * UnmarshalPacket expects, then reads the remaining length - 4 bytes in chunks of up to 8192.
     * The initial buffer is capped at 8192, so a large header does not allocate up front. Example:
     * length 20000 reads the 19996-byte body in at least three reads. A stream end before the body
     * completes throws EOFException, which ends the reader loop.
     */
    private byte[] readPacket(int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        byte[] header = new byte[ProtoClient.PACK_HEAD_LEN];
        ProtoClient.Uint32ToBytes(header, 0, length);
        out.write(header, 0, header.length);
        int remaining = length - ProtoClient.PACK_HEAD_LEN;
        while (remaining > 0) {
            int n = m_socketReader.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Decoding uses this stream's AES key; replies that fail to frame, decrypt or parse are
     * dropped without notice.
     */
    private void onReceive(byte[] data) {
        if (!m_closed) {
            NGRTCProto.RTCReply reply = new NGRTCProto.RTCReply();
            if (ProtoClient.UnmarshalPacket(data, m_keyAES, reply)) {
                m_cbStream.onReply(reply);
            }
        }
    }

    /**
     * Puts this stream's AES key into the request before marshalling. MarshalObject then
     * RSA-encrypts join and rejoin requests and AES-encrypts the others with that same key when it
     * is non-empty.
     */
    public void send(NGRTCProto.RTCRequest request) {
        request.keyAES = m_keyAES;
        byte[] data = ProtoClient.MarshalObject(request.type, request, m_keyAES);
        sendData(data);
    }

    /**
     * The write holds the lock, so heartbeat frames and request frames do not interleave on the
     * socket. Data is dropped with only a log entry when the stream is closed or not connected. On
     * a write failure the stream is closed and onNetworkError receives the exception message.
     */
    public void sendData(byte[] data) {
        m_lock.lock();
        if (m_closed || !m_bConnected) {
            Log.e(TAG, "not connected");
            m_lock.unlock();
        } else if (!m_socket.isConnected()) {
            Log.e(TAG, "socket not connected");
            m_lock.unlock();
        } else {
            try {
                m_socketWriter.write(data);
            } catch (Exception ex) {
                Log.e(TAG, "socket exception:" + ex.toString());
                ex.printStackTrace();
                if (!m_closed) {
                    close();
                    m_lock.unlock();
                    m_cbStream.onNetworkError(ex.getMessage());
                    return;
                }
            }
            m_lock.unlock();
        }
    }

    /**
     * Any earlier task is cancelled and the echo flag reset to true first, so the first tick sends
     * a heartbeat instead of failing. Ticks start one period after scheduling.
     */
    private void startHeartBeat() {
        Log.i(TAG, "startHeartBeat");
        m_lock.lock();

        endHeartBeat();
        m_heartBeatTask = new TimerTask() {
            @Override
            public void run() {
                m_lock.lock();
                // Example with a 5000 ms period: the tick at 5 s sends a header-only frame and
                // clears the flag. If no echo frame arrives before the tick at 10 s, that tick
                // closes the stream and reports the loss, so a dead link is found one to two
                // periods after the last echo.
                if (!m_getHBEcho) {
                    Log.e(TAG, "no heart beat echo, reconnect");
                    close();
                    m_lock.unlock();
                    m_cbStream.onNetworkError("no heart beat echo");
                } else {
                    m_getHBEcho = false;
                    byte[] data = new byte[ProtoClient.PACK_HEAD_LEN];
                    // The heartbeat is a header holding 4 with no body, the same shape the reader
                    // treats as the echo.
                    ProtoClient.Uint32ToBytes(data, 0, data.length);
                    sendData(data);
                    m_lock.unlock();
                }
            }
        };
        m_timer.schedule(m_heartBeatTask, m_heartBeatPeriod, m_heartBeatPeriod);
        m_lock.unlock();
    }

    /**
     * Takes the lock itself so it works both from startHeartBeat and from close, which already
     * hold it.
     */
    private void endHeartBeat() {
        Log.d(TAG, "endHeartBeat");
        m_lock.lock();
        if (!(null == m_heartBeatTask)) {
            m_heartBeatTask.cancel();
            m_heartBeatTask = null;
        }
        m_getHBEcho = true;
        m_lock.unlock();
    }

    @Override
    public void close() {
        Log.i(TAG, "close");
        m_lock.lock();
        // Drops cancelled tasks from the timer queue.
        m_timer.purge();
        // Only the first call does any work; later calls return at once.
        if (m_closed) {
            m_lock.unlock();
        } else {
            m_closed = true;
            m_bConnected = false;
            // Closing the socket makes the reader thread's pending read throw, which ends its
            // loop.
            try {
                if (null != m_socketReader) {
                    m_socketReader.close();
                    m_socketReader = null;
                }
                if (null != m_socketWriter) {
                    m_socketWriter.close();
                    m_socketWriter = null;
                }
                if (null != m_socket) {
                    m_socket.close();
                    m_socket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Stops the heartbeat so no further ticks send on the closed socket, and ends the
            // timer's thread: a closed stream is not connected again.
            endHeartBeat();
            m_timer.cancel();
            m_lock.unlock();
        }

    }

}
