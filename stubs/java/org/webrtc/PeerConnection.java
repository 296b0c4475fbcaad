package org.webrtc;

/**
 * Stand-in for WebRTC's PeerConnection (the media engine is not rebuilt): only the ICE server
 * description that the voice SDK is given.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }
}
