/*
 * Drives the single WebRTC peer connection that the app shares through one instance. The factory,
 * the connection and the tracks are touched only by tasks on mExecutor, and engine callbacks from
 * PCObserver and SDPObserver are moved there before they read any state. The required order is
 * createPeerConnectionFactory, then createPeerConnection, then either createOffer or
 * setRemoteDescription followed by createAnswer. close tears everything down and stops the thread.
 * Remote candidates are held until SDPObserver sees both descriptions set.
 */
package com.sytarex.android.apprtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Owns the one peer connection of a call: its factory, the local audio (and video) track, offers,
 * answers and candidates. Every call is queued on its own looper thread, and the results go to
 * PeerConnectionEvents from that thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    private static final String MEDIA_STREAM_ID = "ARDAMS";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * Created eagerly and shared; because it outlives each call, createPeerConnectionFactory
     * resets the per-call fields before a new call starts.
     */
    private static final PeerConnectionClient sInstance = new PeerConnectionClient();

    /**
     * Final, so a close followed by createPeerConnectionFactory restarts this same executor on a
     * new thread.
     */
    private final LooperExecutor mExecutor = new LooperExecutor();
    private final PCObserver mPcObserver = new PCObserver();
    private final SDPObserver mSdpObserver = new SDPObserver();

    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private PeerConnectionParameters mParameters;
    private PeerConnectionEvents mEvents;
    private MediaConstraints mSdpMediaConstraints;
    private VideoRenderer.Callbacks mRemoteRender;
    /**
     * Read by SDPObserver.onSetSuccess to tell which description was just set; createOffer sets it
     * to true and createAnswer sets it to false.
     */
    private boolean mIsInitiator;
    /**
     * Once set, every queued operation that checks it does nothing until
     * createPeerConnectionFactory clears it.
     */
    private boolean mIsError;
    /**
     * The description from the last successful create, reported once setLocalDescription succeeds.
     */
    private SessionDescription mLocalSdp;
    // Remote candidates that arrive before the remote description is set wait here.
    private LinkedList<IceCandidate> mQueuedRemoteCandidates;
    private VideoCapturerAndroid mVideoCapturer;
    private VideoSource mVideoSource;
    /**
     * True between stopVideoSource and startVideoSource, so repeated stops or starts reach the
     * source only once.
     */
    private boolean mVideoSourceStopped;
    private AudioTrack mLocalAudioTrack;
    /**
     * Daemon Timer that queues getStats; it exists only while stats are enabled.
     */
    private Timer mStatsTimer;

    /**
     * What the call sends. The callers also give the video size, rate and codecs; the stand-in
     * engine has no use for them, so only whether video is on is kept.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth,
                int videoHeight, int videoFps, int videoStartBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                boolean noAudioProcessing, boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
        }
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return sInstance;
    }

    /**
     * Starts the client's thread and makes the factory. The GL context is where a hardware video
     * codec would render; the stand-in engine needs none.
     */
    public void createPeerConnectionFactory(Context context, EGLContext renderEGLContext,
            PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        // Set on the caller's thread before any task is queued, so createPeerConnection's
        // mParameters check passes as soon as this returns.
        mParameters = peerConnectionParameters;
        mEvents = events;
        // Starting is a no-op if the thread already runs. It must come before execute, or the task
        // would be dropped.
        mExecutor.requestStart();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Clears what the previous call on this shared instance left behind.
                mIsError = false;
                mLocalSdp = null;
                mQueuedRemoteCandidates = null;
                mVideoSourceStopped = false;
                mFactory = new PeerConnectionFactory();
                Log.d(TAG, "Peer connection factory created.");
            }
        });
    }

    public void createPeerConnection(final VideoRenderer.Callbacks localRender,
            final VideoRenderer.Callbacks remoteRender,
            final AppRTCClient.SignalingParameters signalingParameters) {
        // Checked on the caller's thread: without an earlier createPeerConnectionFactory, the
        // request is dropped with a log.
        if (mParameters == null) {
            Log.e(TAG, "Creating peer connection without initializing factory.");
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionInternal(localRender, remoteRender, signalingParameters);
            }
        });
    }

    private void createPeerConnectionInternal(VideoRenderer.Callbacks localRender,
            VideoRenderer.Callbacks remoteRender, AppRTCClient.SignalingParameters signalingParameters) {
        // Also stops here when the factory task never ran or an error was already reported.
        if (mFactory == null || mIsError) {
            Log.e(TAG, "Peerconnection factory is not created");
            return;
        }
        mIsInitiator = signalingParameters.initiator;
        mRemoteRender = remoteRender;
        // A non-null list means remote candidates are held. drainCandidates sets it back to null,
        // after which candidates go straight to the connection.
        mQueuedRemoteCandidates = new LinkedList<IceCandidate>();

        // These constraints go to both createOffer and createAnswer. Audio is always requested
        // from the far side, and video only for a video call.
        mSdpMediaConstraints = new MediaConstraints();
        mSdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", Boolean.toString(mParameters.videoCallEnabled)));
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        mPeerConnection = mFactory.createPeerConnection(signalingParameters.iceServers, pcConstraints,
                mPcObserver);

        // One local stream carries the audio track and, for a video call, a camera video track. It
        // is added to the connection before any offer or answer, because those tasks are queued
        // after this one.
        MediaStream mediaStream = mFactory.createLocalMediaStream(MEDIA_STREAM_ID);
        if (mParameters.videoCallEnabled) {
            // The same capturer is used later by switchCamera and is kept until close.
            mVideoCapturer = VideoCapturerAndroid.create(true);
            mVideoSource = mFactory.createVideoSource(mVideoCapturer, new MediaConstraints());
            VideoTrack videoTrack = mFactory.createVideoTrack(VIDEO_TRACK_ID, mVideoSource);
            if (localRender != null) {
                videoTrack.addRenderer(new VideoRenderer(localRender));
            }
            mediaStream.addTrack(videoTrack);
        }
        mLocalAudioTrack = mFactory.createAudioTrack(AUDIO_TRACK_ID,
                mFactory.createAudioSource(new MediaConstraints()));
        mediaStream.addTrack(mLocalAudioTrack);
        mPeerConnection.addStream(mediaStream);
        Log.d(TAG, "Peer connection created.");
    }

    /**
     * Closes the connection and the factory, then reports onPeerConnectionClosed; the client can
     * be started again with createPeerConnectionFactory.
     */
    public void close() {
        // The close task is queued before requestStop, and quitSafely still runs tasks already
        // queued. closeInternal therefore runs and then the thread ends; anything queued after
        // this is dropped.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
        mExecutor.requestStop();
    }

    private void closeInternal() {
        Log.d(TAG, "Closing peer connection.");
        // The timer is cancelled first, so no more getStats tasks are queued against a disposed
        // connection.
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if (mPeerConnection != null) {
            // The connection is disposed before the factory that created it.
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        mVideoSource = null;
        mVideoCapturer = null;
        mLocalAudioTrack = null;
        if (mFactory != null) {
            mFactory.dispose();
            mFactory = null;
        }
        // onPeerConnectionClosed follows close even when no connection was created, provided the
        // executor was running when close queued the task.
        mEvents.onPeerConnectionClosed();
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // Any existing timer is cancelled first. Calling this again replaces the schedule, and
        // enable false just stops it.
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if (enable) {
            // The Timer thread never touches the connection; each tick, the first one immediately,
            // only queues getStats on the client's thread. java.util.Timer rejects a periodMs of
            // zero or less with IllegalArgumentException.
            mStatsTimer = new Timer("PeerConnectionStats", true);
            mStatsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            getStats();
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    private void getStats() {
        // Stats are skipped after close or after an error.
        if (mPeerConnection == null || mIsError) {
            return;
        }
        mPeerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                mEvents.onPeerConnectionStatsReady(reports);
            }
        }, null);
    }

    public void createOffer() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null && !mIsError) {
                    Log.d(TAG, "PC Create OFFER");
                    // The role is set before the offer is requested, because onSetSuccess reads it
                    // to tell a set offer from a set answer.
                    mIsInitiator = true;
                    mPeerConnection.createOffer(mSdpObserver, mSdpMediaConstraints);
                }
            }
        });
    }

    public void createAnswer() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null && !mIsError) {
                    Log.d(TAG, "PC create ANSWER");
                    mIsInitiator = false;
                    mPeerConnection.createAnswer(mSdpObserver, mSdpMediaConstraints);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null && !mIsError) {
                    // Example: two candidates that arrive before the remote answer are held, and
                    // the answer's onSetSuccess drains both. A third candidate arriving later goes
                    // straight to addIceCandidate.
                    if (mQueuedRemoteCandidates != null) {
                        mQueuedRemoteCandidates.add(candidate);
                    } else {
                        mPeerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection == null || mIsError) {
                    return;
                }
                Log.d(TAG, "Set remote SDP.");
                // Success and failure both come back through SDPObserver, which is where held
                // candidates get drained.
                mPeerConnection.setRemoteDescription(mSdpObserver, sdp);
            }
        });
    }

    public void stopVideoSource() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Ignored for an audio-only call, where mVideoSource is null.
                if (mVideoSource != null && !mVideoSourceStopped) {
                    Log.d(TAG, "Stop video source.");
                    mVideoSource.stop();
                    mVideoSourceStopped = true;
                }
            }
        });
    }

    public void startVideoSource() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mVideoSource != null && mVideoSourceStopped) {
                    Log.d(TAG, "Restart video source.");
                    mVideoSource.restart();
                    mVideoSourceStopped = false;
                }
            }
        });
    }

    public void switchCamera() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mVideoCapturer != null && !mIsError) {
                    Log.d(TAG, "Switch camera");
                    // Ignored before the connection is built, for audio-only calls, and after an
                    // error.
                    mVideoCapturer.switchCamera(null);
                }
            }
        });
    }

    /**
     * Voice off: the local audio track stays in the call but sends silence.
     */
    public void stopAudioSource() {
        setAudioEnabled(false);
    }

    public void resumeAudioSource() {
        setAudioEnabled(true);
    }

    private void setAudioEnabled(final boolean enable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Null before createPeerConnection and after close; in that case the request is
                // ignored.
                if (mLocalAudioTrack != null) {
                    mLocalAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    /**
     * The error is logged at once, but the flag is checked and set on the client's thread, so only
     * the first error of a session reaches onPeerConnectionError.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!mIsError) {
                    mIsError = true;
                    mEvents.onPeerConnectionError(errorMessage);
                }
            }
        });
    }

    /**
     * Runs on the client's thread from onSetSuccess. Afterwards the list is null, so
     * addRemoteIceCandidate adds candidates directly from then on.
     */
    private void drainCandidates() {
        if (mQueuedRemoteCandidates != null) {
            Log.d(TAG, "Add " + mQueuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : mQueuedRemoteCandidates) {
                mPeerConnection.addIceCandidate(candidate);
            }
            mQueuedRemoteCandidates = null;
        }
    }

    // Called on the engine's signaling thread; the work moves to the client's thread.
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each local candidate is passed to PeerConnectionEvents from the client's thread, in
            // the order the engine found them.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEvents.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    // Only CONNECTED, DISCONNECTED and FAILED are acted on. FAILED becomes a
                    // reported error, which reportError queues again, so it reaches the listener
                    // one task later.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        mEvents.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        mEvents.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection == null || mIsError) {
                        return;
                    }
                    // The remote renderer is attached only when the stream has exactly one video
                    // track and a renderer was given.
                    if (stream.videoTracks.size() == 1 && mRemoteRender != null) {
                        stream.videoTracks.get(0).addRenderer(new VideoRenderer(mRemoteRender));
                    }
                }
            });
        }
    }

    // Creates and sets the local description, then reports it; drains queued remote candidates
    // once both descriptions are set.
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection != null && !mIsError) {
                        // Kept so that onSetSuccess can report the same description after it is
                        // applied.
                        mLocalSdp = sdp;
                        Log.d(TAG, "Set local SDP from " + sdp.type);
                        mPeerConnection.setLocalDescription(mSdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection == null || mIsError) {
                        return;
                    }
                    // Example for an initiator: after the local offer is set, the remote
                    // description is still null, so the offer is reported; after the answer is
                    // set, the remote description exists, so candidates are drained. An answerer
                    // reports and drains only once its own answer is set.
                    if (mIsInitiator) {
                        if (mPeerConnection.getRemoteDescription() == null) {
                            // The local offer was set.
                            mEvents.onLocalDescription(mLocalSdp);
                        } else {
                            // The remote answer was set.
                            drainCandidates();
                        }
                    } else if (mPeerConnection.getLocalDescription() != null) {
                        // The local answer was set.
                        mEvents.onLocalDescription(mLocalSdp);
                        drainCandidates();
                    }
                    // Otherwise the remote offer was set; createAnswer follows from the caller.
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Creation and set failures go through reportError, which flags the session so that
            // later queued steps do nothing.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
