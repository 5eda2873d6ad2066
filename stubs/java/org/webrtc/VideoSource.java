// Stand-in for the WebRTC Java API (org.webrtc, native media engine): the camera source of a local
// video track; stop() and restart() pause and resume its capturer.
package org.webrtc;

public class VideoSource {
    private final VideoCapturerAndroid capturer;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
        capturer.setCapturing(true);
    }

    public void stop() {
        capturer.setCapturing(false);
    }

    public void restart() {
        capturer.setCapturing(true);
    }
}
