// Stand-in for the WebRTC Java API (org.webrtc, native media engine): a video track. The stand-in
// produces no frames, so renderers attached to it are not kept.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
    }
}
