// Stand-in for the WebRTC Java API (org.webrtc, native media engine): the microphone source of a
// local audio track. Capture itself is voiceengine.WebRtcAudioRecord, started by PeerConnection.
package org.webrtc;

/**
 * Unlike org.webrtc's, there is no dispose() or state().
 */
public class AudioSource {

    AudioSource() {
    }
}
