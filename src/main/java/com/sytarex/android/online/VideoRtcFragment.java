/*
 * Runs one video call inside a fragment. onCreateView starts two things that can finish in either
 * order: the GL view, whose ready callback builds the peer connection, and the room connection,
 * whose answer arrives in onConnectedToRoom. startSignaling runs after each and goes on only once
 * both exist. Descriptions and candidates then pass between the signaling client and
 * PeerConnectionClient, each hop moved onto the UI thread. Every way out goes through disconnect,
 * and the peer connection's closed callback finishes the activity.
 */
package com.sytarex.android.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sytarex.android.IReleaseListener;
import com.sytarex.android.R;
import com.sytarex.android.apprtc.AppRTCAudioManager;
import com.sytarex.android.apprtc.AppRTCClient;
import com.sytarex.android.apprtc.CallFragment;
import com.sytarex.android.apprtc.LooperExecutor;
import com.sytarex.android.apprtc.PeerConnectionClient;
import com.sytarex.android.apprtc.WebSocketRTCClient;
import com.sytarex.android.apprtc.model.RoomInfo;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;
import com.sytarex.android.model.User;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRendererGui;

/**
 * The video call of VideoConversationActivity: the room's signalling through WebSocketRTCClient,
 * one peer connection with video, and CallFragment's controls acting on it. The role the room
 * gives decides the side: "offer" makes the offer, "answer" answers the offer that came with the
 * room or a later one. Shrunk by its screen, it hides the controls.
 */
public class VideoRtcFragment extends BaseRtcFragment
        implements AppRTCClient.SignalingEvents, IReleaseListener, IOnlineDefines {
    private static final String TAG = "VideoRtcFragment";
    private Activity mActivity;
    private GLSurfaceView mVideoView;
    private View mCallControls;
    private PeerConnectionClient mPeerConnectionClient;
    private WebSocketRTCClient mAppRtcClient;
    private AppRTCAudioManager mAudioManager;
    private RtcRoom mRtcRoom;
    /**
     * Set on the first reported error, so later errors show no second dialog.
     */
    private boolean isError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_webrtc, parent, false);
        mVideoView = (GLSurfaceView) view.findViewById(R.id.glview_call);
        mCallControls = view.findViewById(R.id.call_fragment_container);
        // createPeerConnection reads VideoRendererGui.getEGLContext(), so it runs from this
        // callback rather than directly.
        VideoRendererGui.setView(mVideoView, new Runnable() {
            @Override
            public void run() {
                createPeerConnection();
            }
        });
        CallFragment callFragment = new CallFragment();
        // The control callbacks further down implement CallFragment.OnCallEvents for this child.
        callFragment.setOnCallEvents(this);
        getChildFragmentManager().beginTransaction()
                .add(R.id.call_fragment_container, callFragment).commit();

        Intent intent = mActivity.getIntent();
        // The signaling client gets its own new executor, separate from PeerConnectionClient's,
        // along with the user passed in the launching intent.
        mAppRtcClient = new WebSocketRTCClient(this, new LooperExecutor(),
                (User) intent.getSerializableExtra(EXTRA_USER));
        // The room is joined before the peer connection exists, so onConnectedToRoom may arrive
        // first; startSignaling then waits for createPeerConnection.
        mAppRtcClient.connectToRoom(new RoomInfo(intent.getStringExtra(EXTRA_ROOMID)));
        mAudioManager = AppRTCAudioManager.create(mActivity, null);
        // The audio manager is closed in disconnect.
        mAudioManager.init();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // GLSurfaceView needs its onPause and onResume called along with the host's lifecycle to
        // pause and resume its render thread.
        mVideoView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    public void onDestroy() {
        // Destroy and release both end the call through disconnect, which does nothing on a second
        // run because it nulls each part it closes.
        disconnect();
        super.onDestroy();
    }

    @Override
    public void release() {
        disconnect();
    }

    // Runs on the UI thread once the renderer is ready.
    private void createPeerConnection() {
        // If disconnect ran before the GL view was ready, nothing is built.
        if (mAppRtcClient == null) {
            return;
        }
        mPeerConnectionClient = PeerConnectionClient.getInstance();
        // The factory task is queued on the client's thread before the connection task, so the
        // executor runs them in that order.
        mPeerConnectionClient.createPeerConnectionFactory(mActivity, VideoRendererGui.getEGLContext(),
                new PeerConnectionClient.PeerConnectionParameters(true, false, 0, 0, 0, 0, "VP8", true,
                        0, "OPUS", false, true), this);
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        iceServers.add(PeerConnection.IceServer.getDefaultIceService());
        // This initiator flag does not pick the side: createOffer or createAnswer, called from
        // startSignaling and onRemoteDescription, sets it. Both renderers are null, so the client
        // attaches no renderer to either video track.
        mPeerConnectionClient.createPeerConnection(null, null, new AppRTCClient.SignalingParameters(
                iceServers, false, null, null, null, null, null));
        // Covers the case where the room answered before the GL view was ready.
        startSignaling();
    }

    /**
     * Runs on the UI thread when the peer connection or the room's answer is there; the second of
     * the two starts the offer or the answer.
     */
    private void startSignaling() {
        // Both callers run on the UI thread in turn, so only the later one finds both fields set,
        // and the exchange starts once.
        if (mPeerConnectionClient == null || mRtcRoom == null) {
            return;
        }
        // An invalid room reports the room's message. A valid room with isNeedAnswer false makes
        // the offer. With an offer attached, that offer is handled like a remote one, which also
        // queues the answer; without one, the fragment waits for onRemoteDescription.
        if (!mRtcRoom.isValidRoom()) {
            reportError(mRtcRoom.getMsg());
        } else if (!mRtcRoom.isNeedAnswer()) {
            mPeerConnectionClient.createOffer();
        } else if (mRtcRoom.getSdpOffer() != null) {
            onRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER,
                    mRtcRoom.getSdpOffer()));
        }
    }

    private void disconnect() {
        // Runs on the UI thread and nulls each part after closing it, so repeated calls from
        // destroy, release, hang-up, errors, ICE loss or a peer leaving still close each part only
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAppRtcClient != null) {
                    mAppRtcClient.disconnectFromRoom();
                    mAppRtcClient = null;
                }
                if (mPeerConnectionClient != null) {
                    // close ends in onPeerConnectionClosed, which finishes the activity.
                    mPeerConnectionClient.close();
                    mPeerConnectionClient = null;
                }
                if (mAudioManager != null) {
                    mAudioManager.close();
                    mAudioManager = null;
                }
            }
        });
    }

    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    new AlertDialog.Builder(mActivity).setTitle("Error").setMessage(description)
                            .setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Dismissing the dialog ends the call.
                                    disconnect();
                                }
                            }).create().show();
                }
            }
        });
    }

    public void runOnUiThread(Runnable runnable) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so calls made from the UI thread stay synchronous.
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onConnectedToRoom(final RtcRoom rtcRoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The room's answer is kept so that startSignaling can use it whenever the peer
                // connection is ready.
                mRtcRoom = rtcRoom;
                startSignaling();
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A description that arrives before createPeerConnection is logged and dropped.
                if (mPeerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                mPeerConnectionClient.setRemoteDescription(sdp);
                // setRemoteDescription is queued before createAnswer on the client's single
                // thread, so the answer is requested only after the offer has been handed to the
                // connection.
                if (sdp.type == SessionDescription.Type.OFFER) {
                    mPeerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Candidates that arrive before the peer connection exists are dropped here; after
                // that, the client holds them until both descriptions are set.
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.addRemoteIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onUserJoined(User user) {
    }

    @Override
    public void onUserLeave(final UserLeave user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast appears only when the leaving user is known, but any leave ends the
                // call.
                if (user != null && user.getLeaveUser() != null) {
                    Toast.makeText(mActivity, getString(R.string.peer_left,
                            user.getLeaveUser().getName()), Toast.LENGTH_SHORT).show();
                }
                disconnect();
            }
        });
    }

    @Override
    public void onChannelClose() {
    }

    @Override
    public void onChannelError(String description) {
        reportError(description);
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAppRtcClient == null) {
                    return;
                }
                // The description type picks the signaling message: an OFFER goes out as an offer,
                // and anything else as an answer.
                if (sdp.type == SessionDescription.Type.OFFER) {
                    mAppRtcClient.sendOfferSdp(sdp);
                } else {
                    mAppRtcClient.sendAnswerSdp(sdp);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Local candidates found after disconnect are not sent.
                if (mAppRtcClient != null) {
                    mAppRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        Log.i(TAG, "ICE connected");
    }

    @Override
    public void onIceDisconnected() {
        // Losing ICE ends the call instead of waiting for it to reconnect.
        disconnect();
    }

    @Override
    public void onPeerConnectionClosed() {
        // Reached from PeerConnectionClient's closeInternal after the connection and factory are
        // disposed, so the screen ends only after the call's resources are released.
        mActivity.finish();
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        // The peer connection reports at most one error per session, and it shows the same dialog
        // as a channel error.
        reportError(description);
    }

    @Override
    public void onCallHangUp() {
        disconnect();
    }

    @Override
    public void onCameraSwitch() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onStopVideo(boolean stop) {
        // Stopping pauses the video source and starting restarts it; the client ignores both when
        // no video source exists.
        if (stop) {
            mPeerConnectionClient.stopVideoSource();
        } else {
            mPeerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void onStopAudio(boolean stop) {
        if (stop) {
            mPeerConnectionClient.stopAudioSource();
        } else {
            mPeerConnectionClient.resumeAudioSource();
        }
    }

    @Override
    public void onVideoScalingSwitch(VideoRendererGui.ScalingType scalingType) {
    }

    @Override
    public void minFragment() {
        // Shrinking hides the whole container of call controls; maxFragment shows it again.
        mCallControls.setVisibility(View.GONE);
    }

    @Override
    public void maxFragment() {
        mCallControls.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
    }
}
