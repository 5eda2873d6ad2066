// Stand-in for the WebRTC Java API (org.webrtc, native media engine): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
