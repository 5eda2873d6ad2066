// Stand-in for the WebRTC Java API (org.webrtc, native media engine): wraps the callbacks that
// would draw a track's frames. The stand-in produces no frames, so it keeps no callbacks.
package org.webrtc;

public class VideoRenderer {

    /**
     * This stub is empty, while WebRTC's declares renderFrame.
     */
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
