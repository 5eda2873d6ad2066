/*
 * Runs the audio call page. On view creation it reads the room id and user from the host intent,
 * builds audio-only peer connection parameters and a websocket signaling client, and starts the
 * call. Signaling then moves through connect, attachPlugin, onAttachedToRoom, joinRoom and
 * onJoinedRoom, which requests an offer. The peer connection factory is created only when the GL
 * view's callback fires. An offer requested before that is remembered in mNeedCreateOffer and
 * created later. Participants are kept in mUsers by id and copied into the list adapter. Teardown
 * always goes through disconnect on the UI thread.
 */
package com.sytarex.android.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarex.android.R;
import com.sytarex.android.apprtc.AppRTCAudioManager;
import com.sytarex.android.apprtc.AppRTCClient;
import com.sytarex.android.apprtc.JanusParticipant;
import com.sytarex.android.apprtc.JanusRTCClient;
import com.sytarex.android.apprtc.JanusWebsocketRtcClient;
import com.sytarex.android.apprtc.LooperExecutor;
import com.sytarex.android.apprtc.PeerConnectionClient;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;
import com.sytarex.android.model.User;
import com.sytarex.android.views.WaveformView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRendererGui;

public class AudioRtcFragment extends BaseRtcFragment
        implements JanusRTCClient.SignalingEvents {
    /**
     * Milliseconds between stats reports, passed to enableStatsEvents once ICE connects.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"};

    private String TAG = "RtcFragment";
    private Activity mActivity;
    private boolean iceConnected;
    private boolean isError;
    private VideoRendererGui.ScalingType scalingType;
    private PeerConnectionClient mPeerConnectionClient = null;
    private JanusWebsocketRtcClient mAppRtcClient;
    private AppRTCAudioManager mAudioManager = null;
    private GLSurfaceView mVideoView;
    private Toast mToast;
    private long callStartedTimeMs = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoFPS = 0;
    int mVideoStartBitrate = 0;
    /**
     * Integer arithmetic gives 192 / 8 = 24, and 24 * 1000 = 24000; this is the audio start
     * bitrate value in the parameters.
     */
    int mAudioStartBitrate = 192 / 8 * 1000;
    private String mVideoCodec = "VP8";
    private String mAudioCodec = "OPUS";
    private long mRoomID;

    private boolean mNoAudioProcessingEnabled = false;
    private boolean mShowCallButtons = true;
    private PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters;
    private ListView mParticipantList;
    private ParticipantAdapter mAdapter;
    private User mUser;
    private ImageView mMuteView;

    private RecordThread mRecordThread;
    private WaveformView mWaveView;
    /**
     * Expects a Float in msg.obj from RecordThread and scales it by 0.3 / 2000, so 4000 becomes
     * 0.6 before reaching the waveform. A non-Float or null obj throws inside the try and is only
     * logged.
     */
    private Handler mAudioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.w("Janus", "Real value = " + msg.obj);
            try {
                float value = (Float) msg.obj;
                value = 0.3F * value / 2000;

                Log.w("Janus", "Real value = " + value);
                mWaveView.updateAmplitude(value);
            } catch (Exception e) {
                Log.e("Janus", "AudioHandler", e);
            }
        }
    };
    /**
     * Keyed by participant id, so a repeated id replaces the stored participant; this is how
     * onUserUpdated overwrites entries.
     */
    private HashMap<Long, JanusParticipant> mUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (Activity) inflater.getContext();
        View view = inflater.inflate(R.layout.fragment_webrtc_audio, null);
        iceConnected = false;
        scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
        mVideoView = (GLSurfaceView) view.findViewById(R.id.glview_call);
        // Create video renderers.
        VideoRendererGui.setView(mVideoView, new Runnable() {
            @Override
            public void run() {
                Log.e("Janus", "createPeerConnectionFactory()");
                createPeerConnectionFactory();
            }
        });

        // Get Intent parameters.
        Intent intent = mActivity.getIntent();
        String roomId = intent.getStringExtra("EXTRA_ROOMID");
        // Long.parseLong throws NumberFormatException if the extra is missing or not numeric.
        mRoomID = Long.parseLong(roomId);
        // Create connection parameters.
        mPeerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(false, false, mVideoWidth,
                        mVideoHeight, mVideoFPS, mVideoStartBitrate, mVideoCodec, true,
                        mAudioStartBitrate, mAudioCodec, mNoAudioProcessingEnabled, true);
        mUser = (User) intent.getSerializableExtra("EXTRA_USER");
        mAppRtcClient = new JanusWebsocketRtcClient(this, new LooperExecutor(), mUser);

        mParticipantList = (ListView) view.findViewById(android.R.id.list);
        mAdapter = new ParticipantAdapter(mActivity);
        mParticipantList.setAdapter(mAdapter);

        mMuteView = (ImageView) view.findViewById(R.id.mute);
        mMuteView.setOnClickListener(this);
        mWaveView = (WaveformView) view.findViewById(R.id.waveform_view);
        mRecordThread = new RecordThread(mAudioHandler);
        // Signaling starts here, independently of the factory creation queued above.
        startCall();
        return view;
    }

    /**
     * Mirrors onResume, and skips the video source while the client does not exist yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        mVideoView.onPause();
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.stopVideoSource();
        }
    }

    /**
     * Only runs from createPeerConnectionFactory after mPeerConnectionClient is assigned. The ICE
     * list holds just the default service.
     */
    private void createPeerConnection() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        iceServers.add(PeerConnection.IceServer.getDefaultIceService());

        AppRTCClient.SignalingParameters signalingParameters = new AppRTCClient.SignalingParameters(iceServers, true, null,
                "wss://rtc.example:3600/media", null, null, null);
        mPeerConnectionClient.createPeerConnection(null, null, signalingParameters);
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.onResume();
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.startVideoSource();
        }
    }

    /**
     * disconnect only posts its work to the UI thread, so the closing happens after this method
     * returns.
     */
    @Override
    public void onDestroy() {
        disconnect();
        mRecordThread.stop();
        super.onDestroy();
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
        this.scalingType = scalingType;
    }


    /**
     * callStartedTimeMs set here is the base for every delay logged later. The audio manager's
     * state callback leads to onAudioManagerChangedState, whose body is empty.
     */
    private void startCall() {
        if (mAppRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        callStartedTimeMs = System.currentTimeMillis();

        // Start room connection.
        mAppRtcClient.connectToRoom(null);

        // Create the audio manager; it reports audio state changes through the callback.
        mAudioManager = AppRTCAudioManager.create(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        onAudioManagerChangedState();
                    }
                }
        );
        Log.d(TAG, "Initializing the audio manager...");
        mAudioManager.init();
    }

    // Should be called from UI thread
    private void callConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        // Enable statistics callback.
        mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
    }


    private void onAudioManagerChangedState() {
    }

    // Create peer connection factory when EGL context is ready.
    private void createPeerConnectionFactory() {
        // The factory is created only while the client is null, but a peer connection is created
        // on every call. createOffer(false) then creates an offer only if onJoinedRoom asked for
        // one earlier.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient == null) {
                    final long delta = System.currentTimeMillis() - callStartedTimeMs;
                    Log.d("Janus", "Creating peer connection factory, delay=" + delta + "ms");
                    mPeerConnectionClient = PeerConnectionClient.getInstance();
                    mPeerConnectionClient.createPeerConnectionFactory(mActivity, VideoRendererGui.getEGLContext(),
                            mPeerConnectionParameters, AudioRtcFragment.this);
                }
                createPeerConnection();
                createOffer(false);
            }
        });
    }

    /**
     * Each resource is closed and then nulled. This way repeated calls from onDestroy, hang-up,
     * user leave, ICE loss and the error dialog close each object at most once.
     */
    private void disconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAppRtcClient != null) {
                    mAppRtcClient.disconnectFromRoom();
                    mAppRtcClient = null;
                }
                if (mPeerConnectionClient != null) {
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

    private void disconnectWithErrorMessage(final String errorMessage) {
        // The dialog cannot be cancelled by touch or back, so the call is torn down only through
        // OK.
        new AlertDialog.Builder(mActivity).setTitle("Error").setMessage(errorMessage).setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        disconnect();
                    }
                })
                .create().show();
    }

    private void logAndToast(String msg) {
        Log.d(TAG, msg);
        // Cancelling the previous toast shows the newest message at once instead of queuing it
        // behind older ones.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isError latches on the first error and is never reset, so later channel or peer
                // errors show no further dialogs.
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    @Override
    public void onConnectedToRoom(RtcRoom rtcRoom) {
        // Attaching the plugin leads to onAttachedToRoom, which sends the join.
        mAppRtcClient.attachPlugin();
    }

    @Override
    public void onJoinedRoom(ArrayList<JanusParticipant> items) {
        // mUsers is created lazily here, the first callback in the join sequence that fills it.
        if (mUsers == null) {
            mUsers = new HashMap<>();
        }
        for (JanusParticipant participant : items) {
            mUsers.put(participant.getID(), participant);
        }
        updateUser();
        Log.e("Janus", "before createOffer");
        // Passing true forces an offer if the client exists, or marks one as pending if it does
        // not.
        createOffer(true);
    }

    /**
     * Remembers that an offer was requested while mPeerConnectionClient was still null.
     */
    private boolean mNeedCreateOffer;

    /**
     * For example, if the join arrives first, the client is null and the flag becomes true. The
     * factory callback then calls createOffer(false), sees the flag, creates the offer and clears
     * it. If the factory is ready first, its createOffer(false) does nothing, and the later join's
     * createOffer(true) creates the offer.
     */
    private void createOffer(final boolean realNeed) {
        Log.e("Janus", "createOffer -----");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient == null) {
                    mNeedCreateOffer = true;
                    Log.e("Janus", "peerConnection is null");
                } else {
                    if (realNeed || mNeedCreateOffer) {
                        Log.e("Janus", "peerConnection is not null");
                        mPeerConnectionClient.createOffer();
                        mNeedCreateOffer = false;
                    }
                }
            }
        });
    }

    @Override
    public void onAttachedToRoom() {
        // Joins with the numeric room id parsed in onCreateView and the user's display name.
        mAppRtcClient.joinRoom(mRoomID, mUser.getName());
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        // The delay is measured on the calling thread before the work is posted.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                Log.v(TAG, "Received remote " + sdp.type + ", delay=" + delta + "ms");
                mPeerConnectionClient.setRemoteDescription(sdp);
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
    public void onUserLeave(final UserLeave user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user != null && user.getLeaveUser() != null) {
                    String name = user.getLeaveUser().getName();
                    Toast.makeText(mActivity, getString(R.string.peer_left, name),
                            Toast.LENGTH_SHORT).show();
                }
                disconnect();
            }
        });
    }

    @Override
    public void onUserJoined(ArrayList<JanusParticipant> items) {
        // Uses the same merge by id as onUserUpdated, followed by a posted list refresh.
        for (JanusParticipant participant : items) {
            mUsers.put(participant.getID(), participant);
        }
        updateUser();
    }

    @Override
    public void onUserUpdated(ArrayList<JanusParticipant> items) {
        for (JanusParticipant participant : items) {
            mUsers.put(participant.getID(), participant);
        }
        updateUser();
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        Log.e("Janus", "onLocalDescription");
        // The local SDP is always sent as an offer, which matches this side always calling
        // createOffer.
        mAppRtcClient.sendOfferSdp(sdp);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // disconnect may already have cleared the client by the time this posted task
                // runs.
                if (mAppRtcClient != null) {
                    mAppRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                // callConnected runs on the UI thread here, as its note requires.
                callConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "ICE disconnected");
                iceConnected = false;
                // Losing ICE tears down the call instead of waiting for a reconnect.
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        // Finishing the host activity is the final step once the peer connection reports it has
        // closed.
        mActivity.finish();
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread, and otherwise
     * posts it.
     */
    public void runOnUiThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onPeerConnectionError(String description) {
        reportError(description);
    }

    @Override
    public void minFragment() {
        // Only records the flag; nothing else in this class reacts to it.
        mShowCallButtons = false;
    }

    @Override
    public void maxFragment() {
        mShowCallButtons = true;
    }

    @Override
    public void onUserLeft(long id) {
        // The id is autoboxed to Long to match the map key, and removing an absent id leaves the
        // map unchanged.
        mUsers.remove(id);
        updateUser();
    }

    private void updateUser() {
        // Posting keeps every adapter change on the UI thread, wherever the signaling callback
        // came from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateUsers();
            }
        });
    }

    /**
     * Shows a snapshot of mUsers values in HashMap iteration order, not in join order.
     */
    class ParticipantAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        ArrayList<JanusParticipant> mItems;

        public ParticipantAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The list is reused and refilled, so a null mUsers leaves it empty.
         */
        public void updateUsers() {
            if (mItems == null) {
                mItems = new ArrayList<JanusParticipant>();
            } else {
                mItems.clear();
            }
            if (mUsers != null) {
                for (Iterator<JanusParticipant> iterator = mUsers.values().iterator(); iterator.hasNext(); ) {
                    JanusParticipant user = iterator.next();
                    mItems.add(user);
                }
            }
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            int count = 0;
            if (mItems != null) {
                count = mItems.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; getView reads mItems directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so both icon states must be set explicitly below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_participant, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            JanusParticipant item = mItems.get(position);
            textView.setText(item.getName());

            if (item.isMuted()) {
                icon.setImageResource(R.drawable.icon_stop_audio_on);
            } else {
                icon.setImageResource(R.drawable.icon_stop_audio);
            }

            return convertView;
        }
    }

    boolean mMuted = false;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mute) {
            // The local flag is toggled, sent through the signaling client and reflected in the
            // icon. It is separate from the muted state that participants report in the list.
            mMuted = !mMuted;
            mAppRtcClient.mute(mMuted);
            mMuteView.setImageResource(mMuted ? R.drawable.icon_stop_audio_on : R.drawable.icon_stop_audio);
        }

    }
}
