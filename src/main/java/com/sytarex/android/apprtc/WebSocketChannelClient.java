/*
 * Wraps an autobahn WebSocketConnection in a small state machine (NEW, CONNECTED, REGISTERED,
 * CLOSED, ERROR) that is owned by one looper thread. A caller runs connect(), waits for
 * onWebSocketConnected, then calls enterRoom() to send the registration message. send() queues
 * text until that registration, drops it after a close or error, and otherwise writes it straight
 * to the socket. The inner observer receives the library callbacks and re-posts each one onto the
 * LooperExecutor, so state changes there and events reach IWebSocketChannelEvents on that thread.
 * disconnect() closes the socket and marks the client CLOSED.
 */
package com.sytarex.android.apprtc;

import android.util.Log;

import com.sytarex.utils.JavaCalls;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

/**
 * WebSocket client implementation.
 *
 * <p>All public methods except getState() should be called from a looper executor thread
 * passed in a constructor, otherwise exception will be thrown.
 * All events are dispatched on the same thread.
 */

public class WebSocketChannelClient {
  private static final String LOG_TAG = "PCRTCClient";
  private static final int CLOSE_TIMEOUT = 1000;
  private final IWebSocketChannelEvents mWebSocketChannelEvents;
  private final LooperExecutor mLooperExecutor;
  private WebSocketConnection mWebSocketConnection;
  private WebSocketObserver mWebSocketObserver;
  private String mWebSocketServerUrl;
  /**
   * Written on the looper thread, but getState() reads it without the thread check, for example
   * from keepAlive's handler timer.
   */
  private WebSocketConnectionState mWebSocketConnectionState;
  /**
   * Notified from onClose, which wakes any thread that is waiting on this monitor for the close.
   */
  private final Object mCloseEventLock = new Object();
  // WebSocket send queue. Messages are added to the queue when WebSocket
  // client is not registered and are consumed in enterRoom() call.
  private final LinkedList<String> mWebSocketSendQueue;

  /**
   * Possible WebSocket connection states.
   */
  public enum WebSocketConnectionState {
    NEW, CONNECTED, REGISTERED, CLOSED, ERROR
  }

  public WebSocketChannelClient(LooperExecutor looperExecutor, IWebSocketChannelEvents wsEvents) {
    this.mLooperExecutor = looperExecutor;
    this.mWebSocketChannelEvents = wsEvents;
    this.mWebSocketSendQueue = new LinkedList<String>();
    this.mWebSocketConnectionState = WebSocketConnectionState.NEW;
  }

  public WebSocketConnectionState getState() {
    return mWebSocketConnectionState;
  }

  public void connect(final String wsUrl, final String[] protocol) {
    checkIfCalledOnValidThread();
    // A client is single-use: nothing in this class sets the state back to NEW, so a second
    // connect() after a close only logs.
    if (mWebSocketConnectionState != WebSocketConnectionState.NEW) {
      Log.e(LOG_TAG, "WebSocket is already connected.");
      return;
    }
    mWebSocketServerUrl = wsUrl;
    Log.d(LOG_TAG, "Connecting WebSocket to: " + wsUrl);
    // A fresh connection and observer are made on each call, and the observer's onOpen is what
    // later moves the state to CONNECTED.
    mWebSocketConnection = new WebSocketConnection();
    mWebSocketObserver = new WebSocketObserver();
    try {
        mWebSocketConnection.connect(new URI(mWebSocketServerUrl), protocol,mWebSocketObserver,new WebSocketOptions());
    } catch (URISyntaxException e) {
      // Both failures go through reportError, which sets ERROR later on the looper thread, so the
      // state is still NEW when connect() returns.
      reportError("URI error: " + e.getMessage());
    } catch (Exception e) {
      reportError("WebSocket connection error: " + e.getMessage());
    }
  }

  public void enterRoom(String enterRoom) {
    checkIfCalledOnValidThread();
    // Only valid after onOpen has set CONNECTED; calls in NEW, REGISTERED, CLOSED or ERROR are
    // logged and ignored.
    if (mWebSocketConnectionState != WebSocketConnectionState.CONNECTED) {
      Log.w(LOG_TAG,
            "WebSocket register() in state " + mWebSocketConnectionState);
      return;
    }
    mWebSocketConnection.sendTextMessage(enterRoom);
    // The state switches to REGISTERED before the queue is drained so each send() below writes
    // directly; if it were still CONNECTED, send() would append to the list being iterated and the
    // loop would throw ConcurrentModificationException.
    mWebSocketConnectionState = WebSocketConnectionState.REGISTERED;
    // Send any previously accumulated messages.
    for (String sendMessage : mWebSocketSendQueue) {
      send(sendMessage);
    }
    // Emptied after the loop, because send() does not remove entries.
    mWebSocketSendQueue.clear();
  }

  public void send(String message) {
    Log.i("RTCMsg", " SendMessage :" + message);
    checkIfCalledOnValidThread();
    switch (mWebSocketConnectionState) {
    case NEW:
    case CONNECTED:
      // Store outgoing messages and send them after enterRoom() is complete.
      Log.d(LOG_TAG, "WS ACC: " + message);
      // Example: send(a) then send(b) while CONNECTED leaves [a, b], which are written in that
      // order right after the enter message.
      mWebSocketSendQueue.add(message);
      break;
    case ERROR:
    // Messages in these states are logged and discarded, not queued.
    case CLOSED:
      Log.e(LOG_TAG,
          "WebSocket send() in error or closed state : " + message);
      break;
    case REGISTERED:
      mWebSocketConnection.sendTextMessage(message);
      break;

      default:
          break;
    }
  }

  public void disconnect() {
    checkIfCalledOnValidThread();
    Log.d(LOG_TAG,
          "Disonnect WebSocket. State: " + mWebSocketConnectionState);
    if (mWebSocketConnectionState == WebSocketConnectionState.REGISTERED) {
      // Downgrading REGISTERED lets the single check below cover both live states; NEW and CLOSED
      // fall through with no action.
      mWebSocketConnectionState = WebSocketConnectionState.CONNECTED;
    }
    if (mWebSocketConnectionState == WebSocketConnectionState.CONNECTED
        || mWebSocketConnectionState == WebSocketConnectionState.ERROR) {
      mWebSocketConnection.disconnect();
      tryInternalDisconnect();
      // Set here so that an onClose runnable that follows finds CLOSED and does not call
      // onWebSocketClose for a close this client started.
      mWebSocketConnectionState = WebSocketConnectionState.CLOSED;
    }
    Log.d(LOG_TAG, "Disonnecting WebSocket done.");
  }

    // Forces the library's internal connection failure path via reflection.
    private void tryInternalDisconnect() {
        try {
            WebSocketConnection.class.getDeclaredField("mHandler").setAccessible(true);
            // failConnection is invoked by name with CONNECTION_LOST and the reason "Close"; any
            // exception is logged and swallowed so disconnect() still reaches CLOSED.
            JavaCalls.callMethod(mWebSocketConnection, "failConnection", WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST,"Close");
        } catch (Exception exc) {
            Log.e(LOG_TAG, "tryInternalDisconnection", exc);
        }
    }

  private void reportError(final String errorMessage) {
    Log.e(LOG_TAG, errorMessage);
    mLooperExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Only the first error is forwarded; later errors are logged above but not delivered while
        // the state stays ERROR.
        if (mWebSocketConnectionState != WebSocketConnectionState.ERROR) {
          mWebSocketConnectionState = WebSocketConnectionState.ERROR;
          mWebSocketChannelEvents.onWebSocketError(errorMessage);
        }
      }
    });
  }

  // Helper method for debugging purposes. Ensures that WebSocket method is
  // called on a looper thread.
  private void checkIfCalledOnValidThread() {
    if (!mLooperExecutor.checkOnLooperThread()) {
      throw new IllegalStateException(
          "WebSocket method is not called on valid thread");
    }
  }

  /**
   * Each callback logs and then posts its work to mLooperExecutor, so state changes and events
   * happen on the looper thread.
   */
  private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
    @Override
    public void onOpen() {
      Log.d(LOG_TAG, "WebSocket connection opened to: "
          + mWebSocketServerUrl);
      mLooperExecutor.execute(new Runnable() {
        @Override
        public void run() {
          // Any prior state is overwritten with CONNECTED, which is what allows enterRoom().
          mWebSocketConnectionState = WebSocketConnectionState.CONNECTED;
          mWebSocketChannelEvents.onWebSocketConnected();
        }
      });
    }

    @Override
    public void onClose(WebSocketCloseNotification code, String reason) {
      Log.d(LOG_TAG, "WebSocket connection closed. Code: " + code
          + ". Reason: " + reason + ". State: "
          + mWebSocketConnectionState);
      synchronized (mCloseEventLock) {
        // notify() must be called inside a synchronized block on the same monitor, or it throws
        // IllegalMonitorStateException.
        mCloseEventLock.notify();
      }
      mLooperExecutor.execute(new Runnable() {
        @Override
        public void run() {
          if (mWebSocketConnectionState != WebSocketConnectionState.CLOSED) {
            mWebSocketConnectionState = WebSocketConnectionState.CLOSED;
            mWebSocketChannelEvents.onWebSocketClose();
          }
        }
      });
    }

    @Override
    public void onTextMessage(String payload) {
      Log.d(LOG_TAG, "WSS->C: " + payload);
      mLooperExecutor.execute(new Runnable() {
        @Override
        public void run() {
          // Payloads that are processed after a close or error, or before onOpen's runnable has
          // run, are dropped.
          if (mWebSocketConnectionState == WebSocketConnectionState.CONNECTED
              || mWebSocketConnectionState == WebSocketConnectionState.REGISTERED) {
            mWebSocketChannelEvents.onWebSocketMessage(payload);
          }
        }
      });
    }

        /**
         * Raw and binary frames are ignored; only text frames reach the events.
         */
        @Override
        public void onRawTextMessage(byte[] payload) {

        }

        @Override
        public void onBinaryMessage(byte[] payload) {

        }
    }
}
