// Stand-in for the WebRTC Java API (org.webrtc, native media engine): a track that can be enabled
// or disabled. No media passes through the stand-in.
package org.webrtc;

/**
 * Unlike org.webrtc's, there is no kind(), state() or dispose().
 */
public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
