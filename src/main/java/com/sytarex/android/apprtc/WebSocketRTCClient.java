/*
 * Runs the signaling side of a call over WebSocketChannelClient, with every network action posted
 * to one LooperExecutor. connectToRoom() stores the room and opens the socket on that thread. When
 * the socket opens, onWebSocketConnected starts a 30-second keep-alive and sends an EnterRoom
 * message; incoming text is then dispatched by its action field into SignalingEvents callbacks for
 * room info, remote SDP, ICE candidates and user joins or leaves. Outgoing SDP and candidates are
 * serialized with Gson and passed to send(), which queues them until the room is entered. Room
 * state and the current user, mSelf, are shared between these runnables.
 */
package com.sytarex.android.apprtc;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytarex.android.apprtc.model.Answer;
import com.sytarex.android.apprtc.model.DirectAnswer;
import com.sytarex.android.apprtc.model.DirectOffer;
import com.sytarex.android.apprtc.model.EnterRoom;
import com.sytarex.android.apprtc.model.MediaAnswer;
import com.sytarex.android.apprtc.model.MediaOffer;
import com.sytarex.android.apprtc.model.RoomInfo;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.apprtc.model.UserLeave;
import com.sytarex.android.model.User;
import com.sytarex.android.online.IOnlineDefines;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * WebSocket-based implementation of an AppRTCClient.
 */

public class WebSocketRTCClient
        implements AppRTCClient, IWebSocketChannelEvents, IOnlineDefines {

    private static final String LOG_TAG = "WebSocketRTCClient";
    private SignalingEvents events;
    private final LooperExecutor mExecutor;
    // WebSocket channel parameters.
    private RoomInfo mRoomInfo;
    private WebSocketChannelClient mWebSocketClient;
    // Room connection states.
    private enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR }
    /**
     * Separate from the socket's own state; it is CONNECTED from connectToRoomInternal until a
     * disconnect (CLOSED) or the first reported error (ERROR).
     */
    private ConnectionState mRoomState;
    private Gson mGson;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates this client; keepAlive timers fire there, not on mExecutor.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts as the user given to the constructor and is replaced by the self from each ROOM_INFO
     * message.
     */
    private User mSelf;
    private RtcRoom mRtcRoom;

    /**
     * Create the client and start the looper executor.
     */
    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor,User self) {
        this.events = events;
        this.mExecutor = executor;
        this.mRoomState = ConnectionState.NEW;
        this.mGson = new GsonBuilder().disableHtmlEscaping().create();
        // Started here so that runnables posted by connectToRoom() have a thread to run on.
        executor.requestStart();
        mSelf = self;
    }

    @Override
    public void connectToRoom(RoomInfo roomInfo) {
        // Stored on the calling thread before the post; connectToRoomInternal and the outgoing
        // messages read it later on the looper.
        this.mRoomInfo = roomInfo;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal();
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoomInternal();
            }
        });
        mExecutor.requestStop();
    }

    // Connects to room - function runs on a local looper thread.
    private void connectToRoomInternal() {
        this.mRoomState = ConnectionState.NEW;
        // Room state is CONNECTED as soon as the socket is requested, before it opens, so
        // sendOfferSdp and sendAnswerSdp pass their check and their messages wait in the socket's
        // queue until enterRoom.
        this.mRoomState = ConnectionState.CONNECTED;
        mWebSocketClient = new WebSocketChannelClient(mExecutor, this);
        // The null protocol array is passed straight to the library's connect.
        mWebSocketClient.connect("wss://signal.example:3600/media", null);
    }

    // Sends an "alive" message every 30 seconds until the socket is closed.
    private void keepAlive() {
        // Example: started at time T, the first alive is sent at T+30s, and each run reschedules
        // itself, so alive repeats every 30 seconds until the check below sees CLOSED.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("action","alive");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Before registration this message is queued by send(); after an error or
                        // close it is only logged.
                        mWebSocketClient.send(obj.toString());
                    }
                });

                // Only CLOSED ends the chain; in ERROR the timer keeps firing and each send is
                // just logged.
                if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.CLOSED)
                    keepAlive();
            }
        },30000);
    }

    // Disconnect from room - runs on a local looper thread.
    private void disconnectFromRoomInternal() {
        Log.d(LOG_TAG, "Disconnect. Room state: " + mRoomState);
        // Marked CLOSED first so that later sendOfferSdp and sendAnswerSdp calls report an error
        // instead of sending.
        mRoomState = ConnectionState.CLOSED;
        // Null if connectToRoomInternal has not run.
        if (mWebSocketClient != null) {
            mWebSocketClient.disconnect();
        }
    }

    // Send Offer SDP to the other participant.
    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                        if (mRoomState != ConnectionState.CONNECTED) {
                                reportError("Sending offer SDP in non connected state.");
                            } else {
                                // The SDP type is sent in its canonical lower-case form, for
                                // example "offer".
                                MediaOffer offer = new MediaOffer(mRoomInfo,mSelf,sdp.type.canonicalForm(),sdp.description);
                                mWebSocketClient.send(offer.toJsonString(mGson));
                            }
            }
        });
    }

    // Send Answer SDP to the other participant.
    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mRoomState != ConnectionState.CONNECTED) {
                                reportError("Sending offer SDP in non connected state.");
                            } else {
                                // The answer carries only the SDP text, with no room or user info.
                                DirectAnswer answer = new DirectAnswer(sdp.description);
                                mWebSocketClient.send(answer.toJsonString(mGson));
                            }
            }
        });
    }

    // Send Ice candidate to the other participant.
    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDP senders there is no room-state check here; the socket client
                // alone decides whether to queue, send or drop.
                sendLocalIceCandidateInternal(candidate);
            }
        });
    }

    // --------------------------------------------------------------------
    // IWebSocketChannelEvents interface implementation.
    // All events are called by WebSocketChannelClient on a local looper thread
    // (passed to WebSocket client constructor).
    @Override
    public void onWebSocketMessage(final String msg) {
        // The socket also forwards text in CONNECTED, so anything arriving before enterRoom() has
        // run is dropped here.
        if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.REGISTERED) {
            Log.e(LOG_TAG, "Got WebSocket message in non registered state.");
            return;
        }
        Log.i("RTCMsg", "GetMessage :" + msg);
        try {
            JSONObject json = new JSONObject(msg);
            String action = json.optString("action");
            // A null type means an action that is not recognised, and the message is ignored.
            IWebSocketDefines.MsgType msgType = IWebSocketDefines.MsgType.getMsgType(action);
            if (msgType != null) {
                switch (msgType) {
                    case ROOM_INFO:
                        // The whole message is mapped onto the model class chosen by its action.
                        mRtcRoom = mGson.fromJson(msg,RtcRoom.class);
                        // mSelf is refreshed from the server's view of the user, and later offers
                        // and candidates carry this value.
                        mSelf = mRtcRoom.getSelf();
                        events.onConnectedToRoom(mRtcRoom);
                        break;
                    case ICE_CANDIDATE:
                        com.sytarex.android.apprtc.model.IceCandidate candidate = mGson.fromJson(msg, com.sytarex.android.apprtc.model.IceCandidate.class);
                        events.onRemoteCandidate(candidate.getIceCandidate());
                        break;
                    case MEDIA_ANSWER:
                        MediaAnswer answer = mGson.fromJson(msg, MediaAnswer.class);
                        // Both MEDIA_ANSWER and ANSWER become an ANSWER description, while
                        // DIRECT_OFFERS becomes an OFFER.
                        SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER,answer.getSdpAnswer());
                        events.onRemoteDescription(description);
                        break;
                    case JOIN_ROOM:
                        EnterRoom enterRoom = mGson.fromJson(msg,EnterRoom.class);
                        events.onUserJoined(enterRoom.getUserInfo());
                        break;
                    case USER_LEAVE:
                        UserLeave leave = mGson.fromJson(msg,UserLeave.class);
                        events.onUserLeave(leave);
                        break;
                    case ANSWER:
                        Answer directAnswer = mGson.fromJson(msg,Answer.class);
                        description = new SessionDescription(SessionDescription.Type.ANSWER, directAnswer.getSdpAnswer());
                        events.onRemoteDescription(description);
                        break;
                    case DIRECT_OFFERS:
                        DirectOffer offer = mGson.fromJson(msg,DirectOffer.class);
                        description = new SessionDescription(SessionDescription.Type.OFFER,offer.offer.sdp);
                        events.onRemoteDescription(description);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            // Only text that org.json cannot parse lands here, and it moves the room to ERROR
            // through reportError.
            reportError("WebSocket message JSON parsing error: " + e.toString());
        }
    }

    @Override
    public void onWebSocketClose() {
        events.onChannelClose();
    }

    @Override
    public void onWebSocketError(final String description) {
        reportError("WebSocket error: " + description);
    }

    @Override
    public void onWebSocketConnected() {
        // A new 30-second timer chain is started on each successful open.
        keepAlive();
        // enterRoom() requires CONNECTED, which onOpen sets before this method is called; the
        // posted task also flushes any queued offers and candidates after the enter message.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String msg = new EnterRoom(mRoomInfo,mSelf).toJsonString(mGson);

                Log.e("RTCMsg", msg);
                mWebSocketClient.enterRoom(msg);
            }
        });
    }

    // --------------------------------------------------------------------
    // Helper functions.
    private void reportError(final String errorMessage) {
        Log.e(LOG_TAG, errorMessage);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // First error only: once the room is in ERROR, later messages are logged but not
                // passed to onChannelError.
                if (mRoomState != ConnectionState.ERROR) {
                    mRoomState = ConnectionState.ERROR;
                    events.onChannelError(errorMessage);
                }
            }
        });
    }

    // Send Ice candidate to the other participant.
    private void sendLocalIceCandidateInternal(IceCandidate candidate) {
            // The candidate is wrapped with the current room and user, so it reflects mSelf as
            // last updated by ROOM_INFO.
            com.sytarex.android.apprtc.model.IceCandidate sendCandidate = new com.sytarex.android.apprtc.model.IceCandidate();
            sendCandidate.setRoomInfo(mRoomInfo);
            sendCandidate.setUserInfo(mSelf);
            sendCandidate.setCandidate(candidate);
            mWebSocketClient.send(sendCandidate.toJsonString(mGson));
    }
}
