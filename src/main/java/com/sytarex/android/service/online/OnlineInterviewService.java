/*
 * Runs the online interview operations against the Sytarex API: each public request becomes a
 * Message queued under a new increasing id, and a handler on the service's API looper executes
 * them one at a time in id order, handing each Result to its callback on that thread. Login and
 * token refresh persist the user and token to private preferences, which the constructor reads
 * back, and onStart queues a token refresh when expiry is near. PDF downloads bypass the id queue
 * and run on their own lazily started HandlerThread, reusing files already in the storage root.
 * The id counters and the pending map are guarded by the instance lock so cancelAction can drop,
 * flag or interrupt an action.
 */
package com.sytarex.android.service.online;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.sytarex.android.api.SytarexApi;
import com.sytarex.android.api.SytarexException;
import com.sytarex.android.api.model.CreateTempRoom;
import com.sytarex.android.api.model.FileDownloadInfo;
import com.sytarex.android.api.model.FileDownloadInfoResult;
import com.sytarex.android.api.model.FileListResult;
import com.sytarex.android.api.model.LoginResult;
import com.sytarex.android.api.model.ResponseResult;
import com.sytarex.android.api.model.RoomInfoResult;
import com.sytarex.android.api.model.RoomTypeResult;
import com.sytarex.android.api.model.Token;
import com.sytarex.android.api.model.UserInfoResult;
import com.sytarex.android.api.multipart.ITransferListener;
import com.sytarex.android.model.Company;
import com.sytarex.android.model.User;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.ISytarexService;
import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.offline.InterviewProvider;
import com.sytarex.android.service.provider.AbsSubProvider;
import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.utils.ConstInfo;

import java.io.File;
import java.util.ArrayList;

public class OnlineInterviewService implements ISytarexService, IOnlineInterviewService {
    private static final String LOG_TAG = "OfflineInterviewService";

    private static final String PREFERENCE_USER = "user";

    private static final String EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME";
    private static final String EXTRA_ROOM_TYPE = "EXTRA_ROOM_TYPE";
    private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    private static final String EXTRA_FILE = "EXTRA_FILE";
    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";
    private static final String EXTRA_EXPIRE_TIME = "EXTRA_EXPIRE_TIME";

    private static final String EXTRA_NAME = "EXTEA_NAME";
    private static final String EXTRA_COOKIE = "EXTRA_COOKIE";
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    private static final String EXTRA_LOGO = "EXTRA_LOGO";


    private static final String EXTRA_ID = "EXTRA_ID";

    private static final String EXTRA_SECRET = "intviuusersecret";

    private static final int MSG_ID_NEXT = 0;
    private static final int MSG_ID_GET_ROOM_INFO = 1;
    private static final int MSG_ID_LOGIN = 2;
    private static final int MSG_ID_FILE_LIST = 3;
    private static final int MSG_ID_DOWNLOAD_FILE = 4;
    private static final int MSG_ID_REFRESH_TOKEN = 5;
    private static final int MSG_ID_ROOM_TYPE = 6;
    private static final int MSG_ID_CREATE_TEMP_ROOM = 7;
    private static final int MSG_ID_CHECK_AUTH = 8;
    private static final int MSG_ID_LOGIN_TEMP_USER = 9;

    private SytarexService mService;
    /**
     * Pending actions keyed by id; an entry leaves when nextAction dequeues it or cancelAction
     * drops it, so a running or finished id is no longer found here.
     */
    private final SparseArray<Message> mActionMap;
    private Handler mHandler;
    private HandlerThread mDownloadThread;
    private Handler mDownloadHandler;
    private boolean mIsDownloading;
    /**
     * Holds the user fields, the token and the cached CID in the private "user" file; logout
     * clears all of them at once.
     */
    private SharedPreferences mPreferences;

    private User mUser;
    private Token mToken;

    /**
     * Last id handed out by addAction; ids start at 1 because it begins at 0 and is
     * pre-incremented.
     */
    private int mLatestId;
    /**
     * Last id dequeued by nextAction; it steps over gaps left by cancelled entries so it stays in
     * step with the issued ids.
     */
    private int mCurrentId;
    /**
     * Id flagged for cancellation after it was dequeued but before doAction marked it running.
     */
    private int mCanceledId;
    /**
     * Id whose request doAction is executing, or -1 once it has finished.
     */
    private int mRunningId;

    public OnlineInterviewService(SytarexService service) {
        this.mService = service;
        this.mActionMap = new SparseArray<Message>();
        mPreferences = service.getSharedPreferences(PREFERENCE_USER, Context.MODE_PRIVATE);

        // A user is restored only when EXTRA_ID exists and a token only when EXTRA_TOKEN exists,
        // matching the keys doSave and doSaveToken write.
        if (mPreferences.contains(EXTRA_ID)) {
            mUser = new User();
            mUser.setCookie(mPreferences.getString(EXTRA_COOKIE, null));
            mUser.setEmail(mPreferences.getString(EXTRA_EMAIL, null));
            mUser.setName(mPreferences.getString(EXTRA_NAME, null));
            mUser.setID(mPreferences.getString(EXTRA_ID, null));
            mUser.setImg(mPreferences.getString(EXTRA_LOGO, null));
        }
        if (mPreferences.contains(EXTRA_TOKEN)) {
            mToken = new Token();
            mToken.setApiToken(mPreferences.getString(EXTRA_TOKEN, null));
            mToken.setExpireTime(mPreferences.getLong(EXTRA_EXPIRE_TIME, 0));
        }

    }

    /**
     * Check need refresh the token
     */
    private void checkNeedRefreshToken() {
        if (mToken != null) {
            // The stored expiry is in seconds and is scaled to milliseconds to compare with the
            // clock.
            long time = mToken.getExpireTime() * 1000;
            long now = System.currentTimeMillis();
            // An already expired token is not refreshed; the saved session is cleared instead.
            if (time < now) {
                logout();
                return;
            }
            // Within one day of expiry a refresh is queued; e.g. expiry one hour ahead gives now +
            // 3,600,000, below now + 86,400,000, so it refreshes.
            if (time < (now + 24 * 60 * 60 * 1000)) {

                // No callback is attached, so a failed refresh is only logged, and clears the
                // session if the error reports expired auth.
                Message message = getHandler().obtainMessage(MSG_ID_REFRESH_TOKEN, null);
                addAction(message);
            }
        }
    }

    public Token getToken() {
        return mToken;
    }

    /**
     * Supplies the single InterviewProvider this service contributes, built for the given package.
     */
    public static ArrayList<AbsSubProvider<SytarexProvider>> createProvider(SytarexProvider sytarexProvider, String symbolicPackage) {
        ArrayList<AbsSubProvider<SytarexProvider>> result = new ArrayList<AbsSubProvider<SytarexProvider>>(1);
        result.add(new InterviewProvider(sytarexProvider, symbolicPackage));
        return result;
    }

    public void onCreate() {
        // Do nothing.
    }

    public void onStart() {
        //Check need refresh token
        checkNeedRefreshToken();
    }

    public void onDestroy() {
        if (mDownloadThread != null) {
            // Stops the download thread's looper so that thread can end with the service.
            getLooper().quit();
        }
    }

    public void onReceiveEvent(ISytarexService sender, Intent intent) {
        // Do nothing.
    }

    public void onEventSent(Intent intent) {
        // Do nothing.
    }

    public void onReceiveAction(Intent intent) {
        // Do nothing.
    }

    public long needKeepService() {
        return 0L;
    }

    /**
     * Issues the next id and parks the message in mActionMap under the lock, then wakes the queue;
     * removing any pending MSG_ID_NEXT first keeps at most one queued, and nextAction decides what
     * actually runs.
     */
    private int addAction(Message msg) {
        int result;
        synchronized (this) {
            result = ++mLatestId;
            mActionMap.put(result, msg);
        }
        Handler handler = getHandler();
        handler.removeMessages(MSG_ID_NEXT);
        handler.sendEmptyMessage(MSG_ID_NEXT);
        // The returned id is what callers pass to cancelAction.
        return result;
    }


    /**
     * Created lazily on the service's API looper, so every queued action and its callback run on
     * that thread.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }
        return mHandler;
    }

    /**
     * Advances mCurrentId one step at a time, skipping ids no longer in the map; e.g. with 1, 2
     * and 3 queued and 2 cancelled, after 1 runs the loop finds nothing at 2 and returns 3.
     * Returns null once the map is empty.
     */
    private synchronized Message nextAction() {
        Message result = null;
        while (result == null && mActionMap.size() > 0) {
            result = mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        return result;
    }

    public int getRoomInfo(String uname, String roomPsw, ICallback callback) {
        // The callback rides in msg.obj, where doAction picks it up; the arguments travel in the
        // message's data bundle.
        Message message = getHandler().obtainMessage(MSG_ID_GET_ROOM_INFO, callback);
        Bundle bundle = message.getData();
        bundle.putString(EXTRA_ROOM_NAME, uname);
        bundle.putString(EXTRA_PASSWORD, roomPsw);
        return addAction(message);
    }


    public int login(String email, String passwd, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_LOGIN, callback);
        Bundle bundle = message.getData();
        // The email goes under EXTRA_NAME; the MSG_ID_LOGIN branch of doAction reads that same
        // key.
        bundle.putString(EXTRA_NAME, email);
        bundle.putString(EXTRA_PASSWORD, passwd);
        return addAction(message);
    }

    @Override
    public int loginTempUser(ICallback callback) {
        // Carries no arguments; the callback gets a Result with no value set, holding only an
        // error if the login fails.
        Message message = getHandler().obtainMessage(MSG_ID_LOGIN_TEMP_USER, callback);
        return addAction(message);
    }

    @Override
    public int getFileList(ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_FILE_LIST, callback);
        return addAction(message);
    }

    @Override
    public int getRoomType(String roomID, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_ROOM_TYPE, callback);
        message.getData().putString(EXTRA_ID, roomID);
        return addAction(message);
    }

    @Override
    public int checkRoomAuth(String roomName, String roomType, String password, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_CHECK_AUTH, callback);
        Bundle bundle = message.getData();
        bundle.putString(EXTRA_ROOM_NAME, roomName);
        bundle.putString(EXTRA_ROOM_TYPE, roomType);
        bundle.putString(EXTRA_PASSWORD, password);

        return addAction(message);
    }

    public int createTempRoom(String type, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_ID_CREATE_TEMP_ROOM, callback);
        message.getData().putString(EXTRA_ROOM_TYPE, type);
        return addAction(message);
    }

    public void downloadPDF(String fileId, ICallback callback) {
        // Goes straight to the download thread rather than the action queue, so it runs alongside
        // queued actions.
        mIsDownloading = true;
        Message msg = getDownloadHandler().obtainMessage(MSG_ID_DOWNLOAD_FILE, callback);
        msg.getData().putString(EXTRA_FILE, fileId);
        getDownloadHandler().sendMessage(msg);
    }

    @Override
    public void logout() {
        mUser = null;
        mToken = null;
        // clear removes every key in this file, including the cached CID, so the next getCID
        // fetches the device id again.
        mPreferences.edit().clear().commit();
        mService.getApi().setToken("null");
    }

    /**
     * Executes one dequeued request on the API looper and reports to the callback, when one is
     * attached, on success and on failure alike.
     */
    private Result doAction(Message msg, boolean isRetry) {
        Bundle datas = msg == null ? null : msg.peekData();
        Result result = new Result();
        ICallback callback = null;
        if (msg.obj != null && msg.obj instanceof ICallback) {
            callback = (ICallback) msg.obj;
        }
        SytarexApi api = mService.getApi();
        try {
            synchronized (this) {
                // An id flagged by cancelAction between dequeue and start ends here as an
                // InterruptedException, which the catch turns into an error Result.
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                // Marking it running lets cancelAction interrupt the looper thread instead of only
                // flagging the id.
                mRunningId = mCurrentId;
            }
            String name;
            String password;
            // A what value with no branch leaves the Result empty.
            switch (msg.what) {
                case MSG_ID_REFRESH_TOKEN:
                    doRefreshToken(api);
                    break;
                case MSG_ID_GET_ROOM_INFO:
                    name = datas.getString(EXTRA_ROOM_NAME);
                    password = datas.getString(EXTRA_PASSWORD);
                    doGetRoomInfo(name, password, result, api);
                    break;
                case MSG_ID_FILE_LIST:
                    doGetFileList(result, api);
                    break;
                case MSG_ID_LOGIN:
                    name = datas.getString(EXTRA_NAME);
                    password = datas.getString(EXTRA_PASSWORD);
                    doLogin(name, password, result, api);
                    break;
                case MSG_ID_ROOM_TYPE:
                    String roomID = datas.getString(EXTRA_ID);
                    doGetRoomType(roomID, api, result);
                    break;
                case MSG_ID_CREATE_TEMP_ROOM:
                    String type = datas.getString(EXTRA_ROOM_TYPE);
                    doCreateTempRoom(type, api, result);
                    break;
                case MSG_ID_CHECK_AUTH:
                    String roomName = datas.getString(EXTRA_ROOM_NAME);
                    String roomType = datas.getString(EXTRA_ROOM_TYPE);
                    String roomPsw = datas.getString(EXTRA_PASSWORD);
                    doCheckAuth(api, roomName, roomType, roomPsw, result);
                    break;
                case MSG_ID_LOGIN_TEMP_USER:
                    doLoginTempUser(api);
                    break;
            }

        } catch (Throwable tr) {
            // Any failure becomes the Result's error; an expired-auth error also clears the saved
            // user, token and preferences.
            if (tr instanceof SytarexException) {
                //auth token expired
                if (((SytarexException) tr).isAuthExpired()) {
                    //clear user info
                    logout();
                }
            }
            Log.e(LOG_TAG, "Meet exception when handle action.", tr);
            result.setError(tr);
        } finally {
            synchronized (this) {
                // Reset in finally so a later cancelAction for this id no longer matches and
                // cannot interrupt whatever runs next.
                mRunningId = -1;
            }
        }

        // Called after the lock is released, on the API looper thread.
        if (callback != null) {
            callback.done(result);
        }
        return result;
    }

    private void doLoginTempUser(SytarexApi mApi) throws Exception {
        // The login response is not stored, so nothing is put into the Result.
        mApi.v1TouristLogin(getCID());
    }

    private void doGetRoomType(String roomID, SytarexApi api, Result result) throws Exception {
        RoomTypeResult roomTypeResult = api.getRoomType(roomID);
        result.setResult(roomTypeResult.data);
    }

    private void doCreateTempRoom(String type, SytarexApi api, Result result) throws Exception {
        CreateTempRoom createTempRoom = api.createTempRoom(type);
        result.setResult(createTempRoom.data.room_name);
    }

    private void doCheckAuth(SytarexApi api, String roomName, String roomType, String roomPsw, Result result) throws Exception {
        ResponseResult responseResult = api.checkAuth(roomName, roomType, roomPsw);
        // Code 0 maps to true; any other code, when no exception was thrown, maps to false.
        if (responseResult.getCode() == 0) {
            result.setResult(true);
        } else {
            result.setResult(false);
        }
    }

    /**
     * The renewed token is persisted before user info is fetched, so if getUserInfo throws the new
     * token stays saved while mUser keeps its old value.
     */
    private void doRefreshToken(SytarexApi api) throws Exception {
        LoginResult loginResult = api.refreshApi(getCID());
        doSaveToken(loginResult.data);

        UserInfoResult userInfoResult = api
                .getUserInfo();
        doSave(userInfoResult.data.user);
    }

    private void doGetRoomInfo(String uname, String roomPsw,
                               Result result, SytarexApi api) throws Exception {
        RoomInfoResult roomInfoLoader = api.getRoomInfo(
                uname, roomPsw);
        result.setResult(roomInfoLoader.data);

    }

    /**
     * Same order as a refresh: if getUserInfo throws, the token is already persisted, mUser is
     * unchanged and the callback receives the error.
     */
    private void doLogin(String email, String passwd, Result result, SytarexApi api) throws Exception {
        LoginResult v1Login = api
                .v1Login(email, passwd, getCID());
        doSaveToken(v1Login.data);

        UserInfoResult userInfoResult = api.getUserInfo();
        doSave(userInfoResult.data.user);
    }

    private void getUserInfo(SytarexApi api) throws Exception {
        api.getUserInfo();
    }

    /**
     * Writing EXTRA_ID is what makes the constructor restore this user on the next start.
     */
    private void doSave(User user) {
        mUser = user;
        mPreferences.edit().putString(EXTRA_NAME, mUser.getName())
                .putString(EXTRA_COOKIE, mUser.getCookie())
                .putString(EXTRA_EMAIL, mUser.getEmail())
                .putString(EXTRA_LOGO, mUser.getImg())
                .putString(EXTRA_ID, mUser.getID()).commit();
    }

    private void doSaveCompany(Company company) {
    }

    /**
     * A null token removes both token keys, so the constructor will then leave mToken null.
     */
    private void doSaveToken(Token token) {
        mToken = token;
        if (token == null) {
            mPreferences.edit().remove(EXTRA_TOKEN).remove(EXTRA_EXPIRE_TIME).commit();
        } else {
            mPreferences.edit().putString(EXTRA_TOKEN, token.getApiToken()).putLong(EXTRA_EXPIRE_TIME, token.getExpireTime()).commit();
        }
    }

    private void doGetFileList(Result result, SytarexApi api) throws Exception {
        FileListResult fileListResult = api.getFileList(
                1, 50);
        result.setResult((ArrayList) fileListResult.data.lists);
    }

    /**
     * Handles the stages an id can be in: still queued, it is removed and recycled and true is
     * returned; running, the API looper thread is interrupted; dequeued but not started, it is
     * flagged in mCanceledId. Those two cases and unknown ids return false.
     */
    public synchronized boolean cancelAction(int action) {
        Message msg = mActionMap.get(action);
        boolean remove;
        if (remove = (msg != null)) {
            mActionMap.remove(action);
            // These messages were never sent, so the looper will not recycle them.
            msg.recycle();
        } else if (action == mRunningId) {
            try {
                getHandler().getLooper().getThread().interrupt();
            } catch (Throwable tr) {
                //Ignore
            }
        } else if (action == mCurrentId) {
            mCanceledId = action;
        }
        return remove;
    }

    public User getUser() {
        return mUser;
    }


    /**
     * Binds once to the looper from getLooper, starting the download thread on first use.
     */
    public Handler getDownloadHandler() {
        if (mDownloadHandler == null) {
            mDownloadHandler = new Handler(getLooper(), new DownloadCallback());
        }
        return mDownloadHandler;
    }


    /**
     * Starts a new DownloadFile thread when none exists or the last one has ended;
     * HandlerThread.getLooper blocks until that thread's looper is ready.
     */
    public Looper getLooper() {
        HandlerThread thread = mDownloadThread;
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("DownloadFile");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
            mDownloadThread = thread;
        }
        return thread.getLooper();
    }

    private void cancelDownload() {
        if (mDownloadThread.isAlive()) {
            if (mIsDownloading) {
                getDownloadHandler().getLooper().getThread().interrupt();
            }
        }
    }

    private void doDownloadFile(Result result, String fileID, ICallback callback) throws Exception {
        SytarexApi api = mService.getApi();
        // The file id alone names the cached file, e.g. id abc maps to abc.pdf in the storage
        // root; an existing file is returned without any network call.
        File file = new File(mService.getStorageRoot(), fileID + ".pdf");
        // Set before downloading so DownloadCallback's catch can find and delete a partly written
        // file.
        result.setResult(file);
        if (!file.exists()) {
            FileDownloadInfoResult fileDownloadInfoResult = api.getFileDownloadInfo(fileID);
            FileDownloadInfo info = fileDownloadInfoResult.data;

            // Transfer progress is ignored.
            api.downloadPDF(file.getAbsolutePath(), info.getDownloadUrl(), new ITransferListener.TransferListener() {
                @Override
                public void onDataSent(long sent, long total) {

                }

                @Override
                public void onDataReceived(long received, long total) {

                }
            });
        }
        // On success the callback runs here on the download thread; failures reach it from
        // DownloadCallback instead.
        callback.done(result);

    }

    private String getCID() {
        // Read from preferences under "CID" and, when missing or empty, taken from the device id
        // and stored for reuse.
        String disk = mPreferences.getString("CID", null);
        if (TextUtils.isEmpty(disk)) {
            disk = ConstInfo.getValue(mService, ConstInfo.ConstKey.DEVICE_ID);
            mPreferences.edit().putString("CID", disk).commit();
        }
        return disk;
    }

    /**
     * Thread job actually handle the service actions.
     * <p/>
     *
     */
    private class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // MSG_ID_NEXT pulls the next queued message and resends it to this handler, so
            // requests run one after another in id order on this thread.
            switch (msg.what) {
                case MSG_ID_NEXT: {
                    Message next = nextAction();
                    if (next != null) {
                        sendMessage(next);
                    }
                    break;
                }

                case MSG_ID_GET_ROOM_INFO:
                case MSG_ID_LOGIN:
                case MSG_ID_FILE_LIST:
                case MSG_ID_REFRESH_TOKEN:
                case MSG_ID_ROOM_TYPE:
                case MSG_ID_CREATE_TEMP_ROOM:
                case MSG_ID_CHECK_AUTH:
                case MSG_ID_LOGIN_TEMP_USER: {
                    try {
                        doAction(msg, false);
                    } catch (Exception tr) {
                        Log.e(LOG_TAG, "Meet excrption", tr);
                    }
                    // Rescheduling the pump after every action, even when doAction throws, keeps
                    // later queued requests moving.
                    removeMessages(MSG_ID_NEXT);
                    sendEmptyMessage(MSG_ID_NEXT);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Runs each download on the download thread; on failure the file in the Result is deleted and
     * the error goes to the callback. Returning false lets the Handler's own handleMessage run
     * too, which a plain Handler leaves empty.
     */
    class DownloadCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_DOWNLOAD_FILE:
                    ICallback callback = (ICallback) msg.obj;
                    Result result = new Result();
                    try {
                        String fileID = msg.getData().getString(EXTRA_FILE);
                        doDownloadFile(result, fileID, callback);
                    } catch (Exception e) {
                        File file = (File) result.getResult();
                        file.delete();
                        result.setError(e);
                        callback.done(result);
                        Log.e(LOG_TAG, "DownloadFile", e);
                    }
                    break;
            }
            return false;
        }
    }
}
