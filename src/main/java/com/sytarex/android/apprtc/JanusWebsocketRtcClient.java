/*
 * Drives a Janus audiobridge session over a WebSocket: it opens the socket, creates a session,
 * attaches the plugin, joins a room, exchanges SDP and ICE candidates, and turns server replies
 * into SignalingEvents callbacks. Requests are built on the LooperExecutor, and appendActions tags
 * each one with a transaction id and records its request kind in mActions, so onWebSocketMessage
 * can tell which request a reply answers. The session id from the create reply and the handle id
 * from the attach reply are stored and added to later requests built by appendActions. A Handler
 * then sends a keepalive every 30 seconds once a room is joined.
 */
package com.sytarex.android.apprtc;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytarex.android.apprtc.model.MediaAnswer;
import com.sytarex.android.apprtc.model.RoomInfo;
import com.sytarex.android.apprtc.model.RtcRoom;
import com.sytarex.android.model.User;
import com.sytarex.android.online.IOnlineDefines;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Janus signaling client over WebSocket.
 * <p/>
 * <p>Requests are posted to the looper executor passed in the constructor.
 */

public class JanusWebsocketRtcClient implements JanusRTCClient, IWebSocketChannelEvents, IOnlineDefines {
    private static final String LOG_TAG = "WebSocketRTCClient";
    /**
     * Created only in connectToRoomInternal; every sending method dereferences it, so
     * connectToRoom must have been called before any of them.
     */
    private WebSocketChannelClient mWebSocketClient;
    private final LooperExecutor mExecutor;
    private SignalingEvents mSignalingEvents;

    private Handler mHandler;
    private ConnectionState mRoomState;
    private RtcRoom mRtcRoom;
    private Gson mGson;
    private User mSelf;
    /**
     * Zero means not yet assigned; appendActions adds each id only when it is above zero, so a
     * request built before the create or attach reply goes out without it.
     */
    private long mSessionID = 0;
    private long mHandleID = 0;
    /**
     * Maps each transaction id to the janus request kind it was sent with. Its size also forms
     * part of the next transaction id.
     */
    private HashMap<String, String> mActions;
    private RoomInfo mRoomInfo;

    public JanusWebsocketRtcClient(SignalingEvents signalingEvents, LooperExecutor executor, User userInfo) {
        // Handler() binds to the looper of the constructing thread, so keepalive ticks fire there
        // rather than on the executor.
        mHandler = new Handler();
        mSignalingEvents = signalingEvents;
        mExecutor = executor;
        mRoomState = ConnectionState.NEW;
        mGson = new GsonBuilder().disableHtmlEscaping().create();
        // The executor is started here so the tasks the other methods post can run.
        executor.requestStart();
        mSelf = userInfo;
        mActions = new HashMap<>();
    }

    public void toast(final String msg) {
    }


    @Override
    public void connectToRoom(RoomInfo roomInfo) {
        // Stored on the caller's thread before the connect task is queued; sendAnswerSdp later
        // reads it to build the answer.
        mRoomInfo = roomInfo;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal();
            }
        });
    }

    @Override
    public void createSession(String endPoint) {

    }

    @Override
    public void mute(boolean muted) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // An audiobridge "configure" request sent as a "message"; only the muted flag
                    // in the body changes.
                    obj = appendActions("message", obj);
                    JSONObject body = new JSONObject();
                    body.put("request", "configure");
                    body.put("muted", muted);
                    obj.put("body", body);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    @Override
    public void attachPlugin() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // Putting the plugin key before appendActions makes no difference, since both
                    // only add keys. The reply to this transaction is routed as "attach" and sets
                    // mHandleID.
                    obj.put("plugin", "janus.plugin.audiobridge");
                    obj = appendActions("attach", obj);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    @Override
    public void joinRoom(final long roomID, final String displayName) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {

                    JSONObject body = new JSONObject();
                    body.put("request", "join");
                    body.put("room", roomID);
                    body.put("display", displayName);
                    obj.put("body", body);

                    // The reply to this transaction is routed as "message"; a "joined" event in
                    // its plugindata fires onJoinedRoom and starts the keepalive.
                    obj = appendActions("message", obj);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    public void disconnectFromRoom() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoomInternal();
            }
        });
        // Stopping is requested right after the disconnect task is queued, not from inside it.
        mExecutor.requestStop();
    }

    private void connectToRoomInternal() {
        mRoomState = ConnectionState.NEW;
        // The state becomes CONNECTED before the socket has even opened; sendAnswerSdp checks only
        // this flag, not the socket state.
        mRoomState = ConnectionState.CONNECTED;
        mWebSocketClient = new WebSocketChannelClient(mExecutor, this);
        // Passing this as the events target means onWebSocketConnected continues the sequence by
        // sending the "create" request.
        mWebSocketClient.connect("wss://media-server.example:9797", new String[]{"janus-protocol"});
    }

    private void disconnectFromRoomInternal() {
        Log.d(LOG_TAG, "Disconnect. Room state: " + mRoomState);
        // CLOSED is set before the socket is closed; a later reportError can still move the state
        // to ERROR.
        mRoomState = ConnectionState.CLOSED;
        if (mWebSocketClient != null) {
            mWebSocketClient.disconnect();
        }
    }

    public void sendOfferSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj = appendActions("message", obj);
                    JSONObject body = new JSONObject();
                    // The offer rides on an unmuted "configure" request; its answer comes back in
                    // the reply's jsep field, which onWebSocketMessage turns into an ANSWER
                    // description.
                    body.put("request", "configure");
                    body.put("muted", false);
                    obj.put("body", body);

                    JSONObject jsep = new JSONObject();
                    jsep.put("type", "offer");
                    jsep.put("sdp", sdp.description);
                    obj.put("jsep", jsep);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    public void sendAnswerSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The answer is dropped and an error reported whenever the state is NEW, CLOSED or
                // ERROR.
                if (mRoomState != ConnectionState.CONNECTED) {
                    reportError("Sending offer SDP in non connected state.");
                    return;
                }
                // This message does not go through appendActions, so no transaction is recorded
                // for it in mActions.
                MediaAnswer answer = new MediaAnswer(mRoomInfo, mSelf, sdp.description);
                mWebSocketClient.send(answer.toJsonString(mGson));
            }
        });
    }

    public void sendLocalIceCandidate(final IceCandidate iceCandidate) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj = appendActions("trickle", obj);

                    JSONObject candidate = new JSONObject();
                    // Only the candidate string comes from iceCandidate; sdpMid and sdpMLineIndex
                    // are always sent as "audio" and 0, whatever the candidate holds.
                    candidate.put("candidate", iceCandidate.sdp);
                    candidate.put("sdpMid", "audio");
                    candidate.put("sdpMLineIndex", 0);
                    obj.put("candidate", candidate);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    @Override
    public void onWebSocketMessage(final String msg) {
        toast(msg);
        // Messages that arrive before the channel reports REGISTERED are logged and dropped.
        if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.REGISTERED) {
            Log.e(LOG_TAG, "Got WebSocket message in non registered state.");
            return;
        }
        try {
            JSONObject obj = new JSONObject(msg);
            // Replies with a transaction are routed by the request kind recorded under that id.
            // Example: for transaction "<ms>-0", which appendActions recorded as "create", data.id
            // becomes mSessionID. An id not found in mActions matches no branch.
            if (obj.has("transaction")) {
                String transaction = obj.getString("transaction");
                String action = mActions.get(transaction);
                if(TextUtils.equals("create", action)){
                    JSONObject jsonObject = obj.getJSONObject("data");
                    mSessionID = jsonObject.getLong("id");
                    // Passes null rather than an RtcRoom, so listeners must not dereference the
                    // argument.
                    mSignalingEvents.onConnectedToRoom(null);
                } else if(TextUtils.equals("attach", action)){
                    JSONObject jsonObject = obj.getJSONObject("data");
                    mHandleID = jsonObject.getLong("id");
                    mSignalingEvents.onAttachedToRoom();
                } else if(TextUtils.equals("message", action)){
                    if(obj.has("plugindata")) {
                        JSONObject jsonObject = obj.getJSONObject("plugindata");
                        if(jsonObject != null) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // The audiobridge field names the event; in a reply only "joined" is
                            // acted on.
                            String event = data.getString("audiobridge");
                            if(TextUtils.equals(event, "joined")){
                                JSONArray array = data.getJSONArray("participants");
                                int length = array.length();
                                ArrayList<JanusParticipant> items = new ArrayList<>();
                                JanusParticipant item = null;
                                if(length > 0) {
                                    for (int i = 0; i < length; i++) {
                                        item = new JanusParticipant();
                                        JSONObject userItem = array.getJSONObject(i);
                                        long userID = userItem.getLong("id");
                                        String display = userItem.getString("display");
                                        boolean muted = userItem.getBoolean("muted");
                                        item.setID(userID);
                                        item.setName(display);
                                        item.setMuted(muted);
                                        items.add(item);
                                    }
                                }
                                // Unlike the unsolicited events below, this fires even when the
                                // participants list is empty.
                                mSignalingEvents.onJoinedRoom(items);
                                // Each "joined" reply restarts the one keepalive chain.
                                keepAlive();
                            } else if(TextUtils.equals(event, "event")){
                            }
                        }
                    }
                    if(obj.has("jsep")){
                        JSONObject jsepObject = obj.getJSONObject("jsep");
                        // Any jsep in a reply to a "message" request is treated as an answer,
                        // whatever its own type field says.
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, jsepObject.getString("sdp"));
                        mSignalingEvents.onRemoteDescription(sdp);
                    }
                }
                // Throws if the "janus" field is missing.
                obj.getString("janus");
            } else if(obj.has("plugindata")){
                JSONObject plugindata = obj.getJSONObject("plugindata");
                JSONObject data = plugindata.getJSONObject("data");
                String action = data.getString("audiobridge");
                if(TextUtils.equals(action, "event")){
                    // When "leaving" is present only the departing participant's id is reported;
                    // otherwise the participants list is treated as an update.
                    if(data.has("leaving")) {
                        long leaving = data.getLong("leaving");
                        mSignalingEvents.onUserLeft(leaving);
                    }else {
                        JSONArray array = data.getJSONArray("participants");
                        int length = array.length();
                        ArrayList<JanusParticipant> items = new ArrayList<>();
                        JanusParticipant item = null;
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                item = new JanusParticipant();
                                JSONObject userItem = array.getJSONObject(i);
                                long userID = userItem.getLong("id");
                                String display = userItem.getString("display");
                                boolean muted = userItem.getBoolean("muted");
                                item.setID(userID);
                                item.setName(display);
                                item.setMuted(muted);
                                items.add(item);
                            }
                            // Fires only for a non-empty list, so an empty update is never
                            // reported.
                            mSignalingEvents.onUserUpdated(items);
                        }
                    }
                } else if(TextUtils.equals(action, "joined")){
                    JSONArray array = data.getJSONArray("participants");
                    int length = array.length();
                    ArrayList<JanusParticipant> items = new ArrayList<>();
                    JanusParticipant item = null;
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            item = new JanusParticipant();
                            JSONObject userItem = array.getJSONObject(i);
                            long userID = userItem.getLong("id");
                            String display = userItem.getString("display");
                            boolean muted = userItem.getBoolean("muted");
                            item.setID(userID);
                            item.setName(display);
                            item.setMuted(muted);
                            items.add(item);
                        }
                        // As with updates, an empty joined list produces no callback.
                        mSignalingEvents.onUserJoined(items);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required field abandons the rest of the message;
            // callbacks already fired before the failure stand.
            e.printStackTrace();
        }
    }

    @Override
    public void onWebSocketClose() {
        // Forwards the close without changing mRoomState.
        mSignalingEvents.onChannelClose();
    }

    /**
     * Every 30000 ms (30 s), the Handler's thread queues a keepalive on the executor, then re-arms
     * itself unless the socket state is CLOSED. The check comes after queuing, so a keepalive is
     * queued even on the tick that finds the socket closed. A chain already waiting is dropped.
     */
    private void keepAlive() {
        // A null token removes every pending callback on this Handler, and keepalive ticks are the
        // only thing ever posted to it, so at most one chain stays alive.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject obj = new JSONObject();
                        // Goes through appendActions, so the keepalive carries the session and
                        // handle ids and adds an entry to mActions.
                        obj = appendActions("keepalive", obj);
                        mWebSocketClient.send(obj.toString());
                    }
                });
                if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.CLOSED) {
                    keepAlive();
                }
            }
        }, 30000);

    }

    @Override
    public void onWebSocketError(final String description) {
        // Goes through reportError, so only the first error since the state last left ERROR
        // reaches the listener.
        reportError("WebSocket error: " + description);
    }

    @Override
    public void onWebSocketConnected() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                obj = appendActions("create", obj);
                // Passed to enterRoom instead of send. The reply's data.id becomes mSessionID and
                // fires onConnectedToRoom.
                mWebSocketClient.enterRoom(obj.toString());
            }
        });
    }

    private JSONObject appendActions(String action, JSONObject obj) {
        try {
            // Current time in ms, a dash and the map size. The size grows with every put, so two
            // requests in the same millisecond still differ: "<ms>-0", then "<ms>-1".
            String transaction = System.currentTimeMillis() + "-" + mActions.size();
            obj.put("janus", action);
            obj.put("transaction", transaction);
            // Example: with mSessionID 5 and mHandleID 0, a keepalive becomes janus "keepalive",
            // its transaction and session_id 5, with no handle_id.
            if(mSessionID > 0)
                obj.put("session_id", mSessionID);
            if(mHandleID > 0)
                obj.put("handle_id", mHandleID);
            mActions.put(transaction, action);
        } catch (Exception exc) {

        }
        // Any exception is swallowed and the object is returned as far as it was built.
        return obj;
    }

    /**
     * The error is logged at once, but the state change and callback run on the executor; while
     * the state stays ERROR, later errors are only logged.
     */
    private void reportError(final String errorMessage) {
        Log.e(LOG_TAG, errorMessage);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mRoomState != ConnectionState.ERROR) {
                    mRoomState = ConnectionState.ERROR;
                    mSignalingEvents.onChannelError(errorMessage);
                }
            }
        });
    }


    // Enumeration of room connection state.
    private enum ConnectionState {
        NEW, CONNECTED, CLOSED, ERROR
    }
}
