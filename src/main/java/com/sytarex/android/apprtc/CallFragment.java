/*
 * Shows the in-call control buttons and turns each tap into a call on the OnCallEvents listener.
 * onCreateView inflates the layout and registers the fragment as click listener for the three
 * buttons, so onClick only runs once the view exists, and it needs setOnCallEvents to have been
 * given a listener first. Each button flips a boolean held by the fragment, swaps its icon to
 * match, then notifies the listener. A camera switch is ignored while video is stopped.
 */
package com.sytarex.android.apprtc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sytarex.android.R;
import com.sytarex.android.online.IOnlineDefines;

import org.webrtc.VideoRendererGui;

public class CallFragment extends Fragment implements IOnlineDefines, View.OnClickListener {

    private ImageButton mBtSwitchCamera;
    private ImageButton mBtStopVideo;
    private ImageButton mBtStopAudio;

    private View mContentView;
    /**
     * Set through setOnCallEvents; onClick calls it without a null check, so a tap before a
     * listener is set throws a NullPointerException.
     */
    private OnCallEvents mCallEvents;
    /**
     * The toggles start as audio and video running with the front camera, and exist only in this
     * fragment instance.
     */
    private boolean mVideoStopped = false;
    private boolean mAudioStopped = false;
    private boolean mFrontCamera = true;
    private VideoRendererGui.ScalingType mScalingType;

    /**
     * Call control interface for container activity.
     */
    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onStopVideo(boolean stopped);
        void onStopAudio(boolean stopped);

        void onVideoScalingSwitch(VideoRendererGui.ScalingType scalingType);
    }

    public void setOnCallEvents(OnCallEvents callEvents) {
        mCallEvents = callEvents;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_stop_voice:
                // The flag is flipped before the icon is picked and the listener is told, so the
                // listener gets true when audio has just been stopped.
                mAudioStopped = !mAudioStopped;
                mBtStopAudio.setImageResource(mAudioStopped ? R.drawable.icon_stop_audio_on : R.drawable.icon_stop_audio);
                mCallEvents.onStopAudio(mAudioStopped);
                break;
            case R.id.button_stop_camera:
                mVideoStopped = !mVideoStopped;
                mBtStopVideo.setImageResource(mVideoStopped ? R.drawable.icon_stop_camera_on : R.drawable.icon_stop_camera);
                mCallEvents.onStopVideo(mVideoStopped);
                break;
            case R.id.button_call_switch_camera:
                // While video is stopped the tap changes nothing: mFrontCamera, the icon and the
                // listener are all left alone.
                if(mVideoStopped)
                    return;
                mFrontCamera = !mFrontCamera;
                mBtSwitchCamera.setImageResource(mFrontCamera ? R.drawable.icon_switch_camera : R.drawable.icon_switch_camera_on);
                // onCameraSwitch carries no value, so a listener that needs to know the active
                // camera must track it itself.
                mCallEvents.onCameraSwitch();
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mContentView = inflater.inflate(R.layout.fragment_call, container, false);
        // Create UI controls.
        mBtSwitchCamera = mContentView.findViewById(R.id.button_call_switch_camera);
        mBtSwitchCamera.setOnClickListener(this);
        mBtStopVideo = mContentView.findViewById(R.id.button_stop_camera);
        mBtStopVideo.setOnClickListener(this);
        mBtStopAudio = mContentView.findViewById(R.id.button_stop_voice);
        mBtStopAudio.setOnClickListener(this);
        return mContentView;
    }
}
