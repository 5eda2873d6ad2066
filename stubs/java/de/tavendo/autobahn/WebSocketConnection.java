// Stand-in for the Autobahn|Android WebSocket library (de.tavendo.autobahn): a client connection
// doing its work through org.java-websocket (Java-WebSocket). wss:// uses the JVM's default SSL
// context, with the host name checked. Observer events are delivered through mHandler on the
// looper of the thread that called connect() (the main looper if it has none), in order. Only
// text messages are passed on: the app's servers send no binary ones.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebSocketConnection implements WebSocket {
    private Handler mHandler;
    private WebSocketClient mClient;
    private WebSocketConnectionObserver mObserver;
    private boolean mOpened;
    private volatile boolean mCloseNotified;

    public WebSocketConnection() {
    }

    @Override
    public void connect(URI uri, String[] subProtocols, WebSocketConnectionObserver observer,
            WebSocketOptions options) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mObserver = observer;
        List<IProtocol> protocols = new ArrayList<IProtocol>();
        if (subProtocols != null) {
            for (String protocol : subProtocols) {
                protocols.add(new Protocol(protocol));
            }
        }
        Draft_6455 draft = protocols.isEmpty() ? new Draft_6455()
                : new Draft_6455(Collections.<IExtension>emptyList(), protocols);
        mClient = new Client(uri, draft);
        mClient.setDaemon(true);
        mClient.connect();
    }

    @Override
    public void disconnect() {
        if (mClient != null) {
            mClient.close();
        }
    }

    @Override
    public void sendTextMessage(String payload) {
        if (mClient != null && mClient.isOpen()) {
            mClient.send(payload);
        }
    }

    /**
     * Drops the connection without the closing handshake and tells the observer, with the given
     * code, unless it was told of the close already: at once when called on the handler's thread.
     */
    private void failConnection(final WebSocketConnectionObserver.WebSocketCloseNotification code,
            final String reason) {
        if (mClient != null && !mClient.isClosed()) {
            mClient.closeConnection(CloseFrame.ABNORMAL_CLOSE, reason);
        }
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                deliverClose(code, reason);
            }
        });
    }

    /**
     * Runs at once when already on the handler's thread (whose looper may be quitting and refuse
     * new messages), otherwise posts.
     */
    private void runOnHandler(Runnable runnable) {
        if (Looper.myLooper() == mHandler.getLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Runs on mHandler's thread; the observer hears of the close only once.
     */
    private void deliverClose(WebSocketConnectionObserver.WebSocketCloseNotification code,
            String reason) {
        if (!mCloseNotified) {
            mCloseNotified = true;
            mObserver.onClose(code, reason);
        }
    }

    private class Client extends WebSocketClient {

        Client(URI uri, Draft_6455 draft) {
            super(uri, draft);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOpened = true;
                    mObserver.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onTextMessage(message);
                }
            });
        }

        @Override
        public void onClose(final int code, final String reason, boolean remote) {
            if (mCloseNotified) {
                // failConnection has told the observer already.
                return;
            }
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    WebSocketConnectionObserver.WebSocketCloseNotification notification;
                    if (!mOpened) {
                        notification = WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
                    } else if (code == CloseFrame.NORMAL) {
                        notification = WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
                    } else if (code == CloseFrame.PROTOCOL_ERROR) {
                        notification = WebSocketConnectionObserver.WebSocketCloseNotification.PROTOCOL_ERROR;
                    } else {
                        notification = WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
                    }
                    deliverClose(notification, reason);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // Java-WebSocket follows every error with onClose, which tells the observer.
        }
    }
}
