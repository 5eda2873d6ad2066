// Stand-in for the WebRTC Java API (org.webrtc, native media engine): makes peer connections,
// local streams, sources and tracks. Each factory has one "signaling thread" on which its peer
// connections call their observers, as the native engine does.
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    private final ExecutorService signalingThread;

    public PeerConnectionFactory() {
        signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "SignalingThread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Unlike the real factory, which hands iceServers and constraints to the native engine, this
     * stub ignores them.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored here, while in WebRTC the track carries that source's media.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /**
     * Callbacks already queued still run; peer connections must be closed first.
     */
    public void dispose() {
        signalingThread.shutdown();
    }
}
