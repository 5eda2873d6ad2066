package com.sytarex.android.online;

import android.support.v4.app.Fragment;
import android.view.View;

import com.sytarex.android.apprtc.CallFragment;
import com.sytarex.android.apprtc.PeerConnectionEvents;

/**
 * Base of the call fragments that the conversation screens host: each one runs a peer connection
 * (PeerConnectionEvents), answers the call controls (CallFragment.OnCallEvents) and its own
 * clicks, and can be shrunk and restored by its screen (IScaleFragment).
 */
public abstract class BaseRtcFragment extends Fragment
        implements CallFragment.OnCallEvents, PeerConnectionEvents, IScaleFragment,
        View.OnClickListener {
}
