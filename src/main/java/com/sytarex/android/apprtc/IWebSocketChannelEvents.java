package com.sytarex.android.apprtc;

/**
 * Callback interface for messages delivered on WebSocket.
 */
public interface IWebSocketChannelEvents {
  void onWebSocketMessage(final String message);
  void onWebSocketClose();
  void onWebSocketError(final String description);
  /**
   * JanusWebsocketRtcClient answers this by queuing the Janus create request.
   */
  void onWebSocketConnected();
}
