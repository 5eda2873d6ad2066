// Stand-in for the Autobahn|Android WebSocket library (de.tavendo.autobahn): the connection
// interface and its observer, with the members apprtc/WebSocketChannelClient uses.
package de.tavendo.autobahn;

import java.net.URI;

/**
 * Autobahn's interface also has sendBinaryMessage().
 */
public interface WebSocket {

    /**
     * Receives the connection's events. WebSocketConnection delivers them through its handler.
     */
    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            /**
             * Autobahn's enum also has INTERNAL_ERROR, SERVER_ERROR and RECONNECT.
             */
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }

    void connect(URI uri, String[] subProtocols, WebSocketConnectionObserver observer,
            WebSocketOptions options);

    void disconnect();

    void sendTextMessage(String payload);
}
