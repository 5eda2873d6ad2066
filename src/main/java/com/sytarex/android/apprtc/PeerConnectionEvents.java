package com.sytarex.android.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Peer connection events.
 */
public interface PeerConnectionEvents {
  /**
   * Callback fired once local SDP is created and set.
   */
  void onLocalDescription(final SessionDescription sdp);

  /**
   * Callback fired once local Ice candidate is generated.
   */
  void onIceCandidate(final IceCandidate candidate);

  /**
   * Callback fired once connection is established.
   */
  void onIceConnected();

  /**
   * Callback fired once connection is disconnected.
   */
  void onIceDisconnected();

  /**
   * Callback fired once peer connection is closed.
   */
  void onPeerConnectionClosed();

  /**
   * Callback fired once peer connection statistics is ready.
   */
  void onPeerConnectionStatsReady(final StatsReport[] reports);

  /**
   * Callback fired once peer connection error happened.
   */
  void onPeerConnectionError(final String description);
}
