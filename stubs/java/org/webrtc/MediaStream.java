// Stand-in for the WebRTC Java API (org.webrtc, native media engine): a labelled set of audio and
// video tracks.
package org.webrtc;

import java.util.LinkedList;

/**
 * Unlike org.webrtc's, there is no removeTrack() or dispose().
 */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
