// Stand-in for the WebRTC Java API (org.webrtc, native media engine): the camera capturer. It
// keeps which camera is chosen and whether it captures; it opens no camera.
package org.webrtc;

public class VideoCapturerAndroid {
    private volatile boolean frontFacing;
    private volatile boolean capturing;

    private VideoCapturerAndroid(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }

    public static VideoCapturerAndroid create(boolean frontFacing) {
        return new VideoCapturerAndroid(frontFacing);
    }

    /**
     * Returns false while the capturer is stopped; otherwise switches. The app passes no
     * switchDone.
     */
    public boolean switchCamera(Runnable switchDone) {
        if (!capturing) {
            return false;
        }
        // This stub never runs switchDone, while the real capturer runs it after switching.
        frontFacing = !frontFacing;
        return true;
    }

    void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }
}
