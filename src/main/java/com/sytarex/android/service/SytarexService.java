/*
 * Hosts a fixed set of sub-services inside one Android Service and routes two kinds of traffic to
 * them on one shared background looper. Start intents become actions: each goes to the single
 * listener registered for its action, or to this service itself, and afterwards a delayed stop
 * check may be scheduled. Internal events are queued by sendEvent and delivered either to the
 * sub-service whose class name the event's component names, or to every listener registered for
 * the event's action. onCreate builds the API thread, the event system and the dependency-ordered
 * sub-services, then queues a start event that calls each sub-service's onStart. Action and event
 * callbacks are timed by a watchdog that logs on the main thread when one runs longer than
 * MNR_DUR, and stopping depends on the bind count and on each sub-service's needKeepService.
 */
package com.sytarex.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sytarex.android.api.SytarexApi;
import com.sytarex.android.api.model.Token;
import com.sytarex.android.service.config.Config;
import com.sytarex.android.service.config.ConfigFactory;
import com.sytarex.android.service.offline.OfflineInterviewService;
import com.sytarex.android.service.online.OnlineInterviewService;
import com.sytarex.android.service.provider.AbsSubProvider;
import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.android.service.trans.OfflineTransService;
import com.sytarex.utils.JavaCalls;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 后台服务提供者. 管理不同类型和生命周期的子服务. <br>
 * 同时管理应用的事件分发. 在ISytarexService中. 有两种事件:<br>
 * <p/>
 * 1. Action事件：通过启动服务的Intent传入的事件. Action事件由<code>SytarexService</code>实际接收, 然后通过
 * <code>onReceiveAction()</code>转发给注册了该Action的子Service. 并决定是否需要尝试停止服务. <br/>
 * <p/>
 * 2. 内部事件：通过<code>SytarexService#sendEvent()</code>派发的内部消息. 通过
 * <code>registerEventListener()</code>注册了对应事件的服务, 或者由事件的Component指定的服务,
 * 会在<code>ISytarexService#onReceiveEvent()</code>中收到通知.<br/>
 */
public class SytarexService extends Service implements ISytarexService,
        ISytarexServiceDefines {

    private static final String LOG_TAG = "SytarexService";

    private static final boolean LOGD = false;

    /**
     * 当前生效的服务配置
     */
    private Config mConfig;

    /**
     * Guards onCreate and onDestroy so setup and teardown each run once per pair; dispatchEvent
     * discards events while it is false.
     */
    private boolean mInitialized = false;

    /**
     * 运行在公共事件线程上的Handler, 处理消息时监视MNR
     */
    public static class CommonHandler extends Handler {

        /**
         * Appears in the exception log and in the MNR warning for this handler.
         */
        public final String name;

        public CommonHandler(String name) {
            this(name, null);
        }

        /**
         * Binds to the static shared event looper, so every CommonHandler runs on the same thread
         * as MainHandler; getLooper starts that thread first if it is missing or dead.
         */
        public CommonHandler(String name, Callback callback) {
            super(SytarexService.getLooper(), callback);
            this.name = name;
        }

        /**
         * Final so subclasses cannot bypass the watchdog; a throwing callback is logged and
         * swallowed so the shared thread keeps running, and finally cancels the pending warning
         * even after a throw.
         */
        @Override
        public final void dispatchMessage(Message msg) {
            int what = startMNRMonitor(TYPE_CUSTOM, this, null, msg);
            try {
                super.dispatchMessage(msg);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception in handler:" + this.name, t);
            } finally {
                stopMNRMonitor(what);
            }
        }

    }

    public static class UnavailableNetworkException extends Exception {
        private static final long serialVersionUID = 6930234327989689675L;

        public UnavailableNetworkException() {
            super();
        }

        public UnavailableNetworkException(String detailMessage,
                                           Throwable throwable) {
            super(detailMessage, throwable);
        }

        public UnavailableNetworkException(String detailMessage) {
            super(detailMessage);
        }

        public UnavailableNetworkException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Counts binds that used ServiceManager.ACTION_BIND_SERVICE; while it is positive
     * needKeepService returns -1 and the service is never stopped. onDestroy resets it to 0.
     */
    private int mServiceBindCount = 0;
    /**
     * Created in onCreate and set to null in onDestroy; onBind and onUnbind ignore requests while
     * it is null, and each created sub-service is added to it.
     */
    private ServiceManager mServiceManager;

    /**
     * 所有子服务列表. 通过配置Config中的requireServices定义. 用于引用管理.
     */
    private final ArrayList<String> mLoadedServices = new ArrayList<String>();

    /**
     * 所有生效的子服务. 通过配置Config中的requireServices定义. 用于分发事件和查找.
     */
    private final HashMap<String, ISytarexService> mSubServices = new HashMap<String, ISytarexService>();

    /** Action的处理回调保存 */
    private final HashMap<String, ISytarexService> mActionMap = new HashMap<String, ISytarexService>();

    /**
     * Event的处理回调保存
     */
    private final HashMap<String, Set<ISytarexService>> mEventMap = new HashMap<String, Set<ISytarexService>>();
    /**
     * Null means the event system is down: sendEvent then drops events and tryStop runs its check
     * at once on the caller thread.
     */
    private MainHandler mCommonHandler;
    /**
     * Static and replaced on every first-time onCreate; while it is null startMNRMonitor returns
     * INVALID_MNR_ID and nothing is timed.
     */
    private static MNRHandler sMNRHandler;
    /**
     * Shared by MainHandler and every CommonHandler; recreated lazily by getLooper after
     * destroyEventSystem quits it.
     */
    private static HandlerThread sCommonThread;

    /**
     * The API thread and its handler are read and written under synchronized(this) because
     * runOnApiThread and getApiLooper may be called from any thread.
     */
    private Handler mApiHandler;
    private HandlerThread mApiThread;

    private SytarexApi mSytarexApi;

    private IAuthExpiredListener mAuthExpiredListener;

    private static final int INVALID_MNR_ID = -1;
    /**
     * Starts at -1 so the first id handed out is 0; also used as the Message "what" of the pending
     * warning.
     */
    private static int sMNRid = INVALID_MNR_ID;

    /**
     * 处理MNR时用于保存上下文的对象
     */
    private static class MNRRecorder {
        /**
         * handler is set only for TYPE_CUSTOM; intent is set for actions and events; obj holds the
         * handler class, class name or extra info that ends up in the log line.
         */
        final CommonHandler handler;
        final int type;
        final Intent intent;
        final Object obj;

        public MNRRecorder(int type, CommonHandler handler, Intent intent,
                          Object obj) {
            this.handler = handler;
            this.type = type;
            this.intent = intent;
            this.obj = obj;
        }
    }

    /**
     * Runs on the main looper, so a warning still fires when the shared event thread is stuck in a
     * slow callback.
     */
    private static class MNRHandler extends Handler {
        private MNRHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The instanceof test already rejects null; msg.what is the monitor id and is not
            // needed here.
            if (msg.obj != null && msg.obj instanceof MNRRecorder) {
                onMNR((MNRRecorder) msg.obj);
            }
        }

        /**
         * startMNRMonitor normalizes every type to one of the three cases, so the default branch
         * is reached only by messages posted some other way and then logs an empty line.
         */
        private void onMNR(MNRRecorder mnr) {
            if (mnr != null) {
                StringBuilder sb = new StringBuilder();
                switch (mnr.type) {
                    case TYPE_ACTION:
                        sb.append("MNR on Action: ");
                        sb.append(mnr.intent);
                        sb.append(", handle by ");
                        sb.append(mnr.obj);
                        break;
                    case TYPE_EVENT:
                        sb.append("MNR on Event: ");
                        sb.append(mnr.intent);
                        sb.append(", handle by ");
                        sb.append(mnr.obj);
                        break;
                    case TYPE_CUSTOM:
                        sb.append("MNR on a custom handler: ");
                        sb.append(mnr.handler.name);
                        if (mnr.obj != null) {
                            sb.append(", ext info: ");
                            sb.append(mnr.obj);
                        }
                        break;

                    default:
                        break;
                }

                Log.w(LOG_TAG, sb.toString());
            }
        }
    }

    /**
     * The only names createSubService, addSubService and getSubProvider accept; each of them
     * throws IllegalStateException for any other name.
     */
    private final static HashMap<String, Class<? extends ISytarexService>> SERVICE_MAP = new HashMap<String, Class<? extends ISytarexService>>();

    static {
        SERVICE_MAP.put(OFFLINE_INTERVIEW_SERVICE,
                OfflineInterviewService.class);
        SERVICE_MAP.put(OFFLINE_TRANS_SERVICE, OfflineTransService.class);
        SERVICE_MAP.put(ONLINE_INTERVIEW_SERVICE,
                OnlineInterviewService.class);
    }

    /**
     * Returns null for an unknown name; each caller turns that null into an IllegalStateException.
     */
    private static Class<? extends ISytarexService> getServiceClass(String name) {
        return SERVICE_MAP.get(name);
    }

    /**
     * MNR超时机制的维持时间
     */
    private static final long MNR_DUR = 5000;

    /**
     * Synchronized so two concurrent first callers cannot start two threads;
     * HandlerThread.getLooper blocks until the new thread has prepared its looper.
     */
    private static synchronized Looper getLooper() {
        if (sCommonThread == null || !sCommonThread.isAlive()) {
            sCommonThread = new HandlerThread("SytarexService Event thread");
            sCommonThread.setPriority(HandlerThread.NORM_PRIORITY);
            sCommonThread.start();
        }
        return sCommonThread.getLooper();
    }

    /**
     * @see #onReceiveAction(Intent)
     */
    public static final String EVENT_NET_CHANGED = "SytarexService.CONNECTIVITY_CHANGE";

    /**
     * @see #onReceiveAction(Intent)
     */
    public static final String EVENT_MOUNTED_STATE_CHANGED = "SytarexService.MOUNT_STATE";

    /**
     * 转换为内部事件后, 保存原始Action的参数
     */
    public static final String EXTRA_ORG_ACTION = "SytarexService.ORG_ACTION";

    /**
     * 启动事件
     */
    private static final String EVENT_START = "SytarexService.START";

    /**
     * 处理Action后是否尝试结束服务
     *
     * @see Intent#getBooleanExtra(String, boolean)
     */
    public static final String EXTRA_TRY_STOP = "SytarexService.TRY_STOP";

    /**
     * 强制Intent信息不监视MNR事件
     *
     * @see Intent#getBooleanExtra(String, boolean)
     */
    public static final String EXTRA_NO_MNR = "SytarexService.NO_MNR";

    /**
     * Intent是否需要返回处理结果
     *
     * @see Intent#getBooleanExtra(String, boolean)
     */
    public static final String EXTRA_HAS_RESULT = "SytarexService.HAS_RESULT";

    /**
     * 尝试结束服务事件
     */
    public static final String EVENT_TRY_STOP = "SytarexService.TRY_STOP";

    /**
     * 请求修改为Foreground服务
     *
     * @see Intent#hasExtra(String)
     * @see Intent#getBooleanExtra(String, boolean)
     */
    public static final String EXTRA_SET_FOREGROUND_ACTION = "SytarexService.SET_FOREGROUND_ACTION";

    /**
     * 发送Event的消息
     */
    private static final int MSG_SEND_EVENT = 21000;
    /**
     * 接收到Action的消息
     */
    private static final int MSG_RECEIVE_ACTION = 21001;

    /**
     * Bundle key under which sendEvent stores the event Intent and MainHandler reads it back.
     */
    private static final String EXTRA_INTENT = "SytarexService.INTENT";

    /**
     * Watchdog types; they choose the wording in MNRHandler.onMNR.
     */
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_ACTION = 2;
    private static final int TYPE_CUSTOM = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reloaded on every onCreate, even one that skips initialization.
        mConfig = ConfigFactory.getConfig(this);

        if (!mInitialized) {
            mInitialized = true;

            synchronized (this) {
                mApiThread = new HandlerThread("Api common Thread");
                mApiThread.start();
                mApiHandler = new Handler(mApiThread.getLooper());
            }
            // The order below matters: initSubService needs mServiceManager and mCommonHandler,
            // because it adds services to the manager and queues the start event.
            // registerSelfAction runs before any sub-service registers, so this service holds the
            // connectivity and media actions, since registerActionListener keeps the first
            // registrant.
            sMNRHandler = new MNRHandler();
            mServiceManager = new ServiceManager(this);
            initEventSystem();
            registerSelfAction();
            initSubService();
        }
    }

    /**
     * Creates the "sytarex" directory under external storage on every call if it is missing.
     */
    public String getStorageRoot() {
        File root = new File(Environment.getExternalStorageDirectory(),
                "sytarex");
        root.mkdirs();
        return root.getAbsolutePath();
    }

    /**
     * Teardown runs in this order: quit the API looper, stop the event thread, destroy the
     * sub-services, then drop the manager. destroySubService calls mServiceManager.cleanAll, so it
     * must run before mServiceManager becomes null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mInitialized) {
            mInitialized = false;

            synchronized (this) {
                if (mApiHandler != null) {
                    Looper looper = mApiHandler.getLooper();
                    if (looper != null) {
                        // Quitting drops pending API runnables; later runOnApiThread calls only
                        // log a warning because mApiHandler is null.
                        looper.quit();
                    }
                    mApiHandler = null;
                    mApiThread = null;
                }
            }

            destroyEventSystem();
            destroySubService();
            mServiceManager = null;
            mServiceBindCount = 0;
        }
    }

    /**
     * Keeps an existing handler but empties mEventMap, so event listeners from an earlier
     * lifecycle are not carried over.
     */
    private void initEventSystem() {
        if (mCommonHandler == null) {
            mCommonHandler = new MainHandler();
        }
        mEventMap.clear();
    }

    private void registerSelfAction() {
        registerActionListener(ConnectivityManager.CONNECTIVITY_ACTION, this);
        registerActionListener(Intent.ACTION_MEDIA_MOUNTED, this);
        registerActionListener(Intent.ACTION_MEDIA_EJECT, this);

        // Registered before any sub-service, so this service is first in the delivery order for
        // these events.
        registerEventListener(EVENT_START, this);
        registerEventListener(EVENT_TRY_STOP, this);
    }

    /**
     * Quitting the shared looper ends the static thread that every CommonHandler also uses;
     * sCommonThread is cleared so getLooper starts a fresh thread next time.
     */
    private void destroyEventSystem() {
        if (mCommonHandler != null) {
            Looper looper = mCommonHandler.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mCommonHandler = null;
            sCommonThread = null;
        }
        mEventMap.clear();

    }

    /**
     * Expands the configured names so that each dependency comes before its dependents and
     * repeated names appear once; for example, config [A] where A depends on B yields [B, A].
     */
    public static ArrayList<String> getRequireServices(Context context) {
        final ArrayList<String> reqServices = new ArrayList<String>();
        final Config config = ConfigFactory.getConfig(context);
        final String[] services = config.getRequireServices();
        if (services != null) {
            for (String name : services) {
                addSubService(reqServices, name, null);
            }
        }
        return reqServices;
    }

    /**
     * Two passes: every instance exists before any onCreate runs, so a sub-service's onCreate can
     * find its peers through getSubService. onCreate then runs in dependency order.
     */
    private void initSubService() {
        final ArrayList<String> reqServices = getRequireServices(this);
        // Create first, then initialize..
        for (String name : reqServices) {
            ISytarexService subServ = createSubService(name);
            if (subServ != null) {
                mSubServices.put(name, subServ);
            }
        }
        // Initialize
        for (String name : reqServices) {
            ISytarexService subServ = mSubServices.get(name);
            if (subServ != null) {
                subServ.onCreate();
                mServiceManager.addService(subServ);
            }
        }

        // Records the load order that onStart and onDestroy later follow.
        mLoadedServices.clear();
        mLoadedServices.addAll(reqServices);

        // Send init event to subservice...
        Intent startEvent = new Intent(EVENT_START);
        // The self listener runs every sub-service's onStart inside this one callback, so the
        // start event is exempt from the MNR_DUR warning.
        startEvent.putExtra(EXTRA_NO_MNR, true);
        // Queued rather than dispatched, so the onStart calls happen on the event thread after
        // onCreate has returned.
        sendEvent(this, startEvent);
    }

    /**
     * A name needs an entry in SERVICE_MAP and a public constructor taking SytarexService.
     * Otherwise this throws IllegalStateException carrying the reflection cause.
     */
    private ISytarexService createSubService(String name) {
        Class<? extends ISytarexService> serviceClz = getServiceClass(name);
        if (serviceClz == null) {
            throw new IllegalStateException(
                    "Can't find subservice class in Map:" + name);
        }

        Exception err = null;
        ISytarexService obj = null;
        try {
            Constructor<? extends ISytarexService> c = serviceClz
                    .getConstructor(SytarexService.class);
            // Constructor failures arrive wrapped in InvocationTargetException; the catch keeps
            // the cause, and the null check below rethrows it as IllegalStateException.
            obj = c.newInstance(this);
        } catch (Exception e) {
            err = e;
        }

        if (obj == null) {
            throw new IllegalStateException(String.format(
                    "Failed create subservice by: public %s(SytarexService service)",
                    serviceClz.getSimpleName()), err);
        }

        return obj;
    }

    /**
     * Walks the same load order used at creation; each onDestroy is isolated by its own catch, so
     * one failure does not skip the rest.
     */
    private void destroySubService() {
        for (String name : mLoadedServices) {
            ISytarexService subServ = mSubServices.get(name);
            if (subServ != null) {
                try {
                    subServ.onDestroy();
                } catch (Throwable e) {
                    Log.w(LOG_TAG,
                            "Meet exception when destroy subservice - " + name,
                            e);
                }
            }
        }
        mLoadedServices.clear();
        mSubServices.clear();
        mServiceManager.cleanAll();
    }

    /**
     * Sub-service start hook from ISytarexService; the host has nothing to start.
     */
    @Override
    public void onStart() {
    }

    /**
     * A null intent only schedules a stop check. Otherwise the action is queued to the event
     * thread. If the handler is gone or sendMessage fails because the looper quit, the action is
     * dispatched synchronously on the calling thread.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            // Intent为空, 可能是Service自动从kill中恢复. 尝试结束服务.
            tryStop();
        } else {
            boolean posted = false;
            if (mCommonHandler != null) {
                Message msg = mCommonHandler.obtainMessage(MSG_RECEIVE_ACTION,
                        intent);
                posted = mCommonHandler.sendMessage(msg);
            }
            if (!posted) {
                Log.w(LOG_TAG, "Failed send Action by handler.");
                dispatchAction(intent);
            }
        }
        super.onStart(intent, startId);
    }

    /**
     * Only schedules a check; the service stops only if needKeepService later returns 0.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        tryStop();
    }

    /**
     * Only binds using ServiceManager.ACTION_BIND_SERVICE are counted and get a binder, and only
     * between onCreate and onDestroy; every other bind returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (TextUtils.equals(intent.getAction(), ServiceManager.ACTION_BIND_SERVICE)
                && mServiceManager != null) {
            mServiceBindCount++;
            return getBinder();
        }
        return null;
    }

    /**
     * When the last counted binder leaves, foreground state is dropped and a stop check is
     * scheduled.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (TextUtils.equals(intent.getAction(), ServiceManager.ACTION_BIND_SERVICE)
                && mServiceManager != null) {
            mServiceBindCount--;
            if (mServiceBindCount <= 0) {
                setForegroundCompat(false, null);
                tryStop();
            }
        }
        return super.onUnbind(intent);
    }

    /**
     * Reacts only to the start event this service sent itself, calling each loaded sub-service's
     * onStart in dependency order.
     */
    @Override
    public void onReceiveEvent(ISytarexService from, Intent event) {
        if (from == this && TextUtils.equals(event.getAction(), EVENT_START)) {
            for (String name : mLoadedServices) {
                ISytarexService subServ = mSubServices.get(name);
                if (subServ != null) {
                    subServ.onStart();
                }
            }
        }
    }

    @Override
    public void onEventSent(Intent event) {
    }

    /**
     * Reached for the actions this service holds and for any action no sub-service registered. A
     * connectivity or media broadcast is rewritten in place into an internal event, with the
     * original action kept in EXTRA_ORG_ACTION. The component is cleared because the start intent
     * names this service. Left set, dispatchEvent would match by class name, find no sub-service
     * named SytarexService, and deliver nothing.
     */
    @Override
    public void onReceiveAction(Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            intent.setAction(EVENT_NET_CHANGED);
            intent.putExtra(EXTRA_ORG_ACTION, action);
            intent.setComponent(null);
            sendEvent(this, intent);
        }
        if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)
                || TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT)) {
            intent.setAction(EVENT_MOUNTED_STATE_CHANGED);
            intent.putExtra(EXTRA_ORG_ACTION, action);
            intent.setComponent(null);
            sendEvent(this, intent);
        }

        // hasExtra is checked first, so an intent without the extra leaves the foreground state
        // unchanged; an explicit false removes it.
        boolean ifSetForeground = intent
                .hasExtra(EXTRA_SET_FOREGROUND_ACTION);
        if (ifSetForeground) {
            boolean fsg = intent.getBooleanExtra(
                    EXTRA_SET_FOREGROUND_ACTION, false);
            if (fsg) {
                setForegroundCompat(true, mConfig.createNotification(this));
            } else {
                setForegroundCompat(false, null);
            }
        }
    }

    /**
     * The LinkedHashSet keeps registration order, which is the delivery order, and ignores a
     * second registration of the same service.
     */
    public void registerEventListener(String event, ISytarexService service) {
        Set<ISytarexService> lis = mEventMap.get(event);
        if (lis == null) {
            lis = new LinkedHashSet<ISytarexService>();
            mEventMap.put(event, lis);
        }
        lis.add(service);
    }

    /**
     * The possibly empty set stays in the map; dispatchEvent then iterates it and delivers
     * nothing.
     */
    public void unregisterEventListener(String event, ISytarexService service) {
        Set<ISytarexService> lis = mEventMap.get(event);
        if (lis != null) {
            lis.remove(service);
        }
    }

    /**
     * Returns null for an unloaded name; the unchecked cast means a wrong T only fails with
     * ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends ISytarexService> T getSubService(String name) {
        return (T) mSubServices.get(name);
    }

    /**
     * An empty or null event name is ignored.
     */
    public void sendEmptyEvent(ISytarexService service, String event) {
        if (!TextUtils.isEmpty(event)) {
            sendEvent(service, new Intent(event));
        }
    }

    /**
     * Asynchronous: a null sender or event is dropped silently, and an event needs a component or
     * an action to be queued. The sender travels as msg.obj and reaches onEventSent when
     * EXTRA_HAS_RESULT is set.
     */
    public void sendEvent(ISytarexService service, Intent event) {
        if (service != null && event != null) {
            if (mCommonHandler == null) {
                Log.w(LOG_TAG, "SytarexService has been stoped.");
                return;
            } else if (event.getComponent() != null
                    || !TextUtils.isEmpty(event.getAction())) {
                Message msg = mCommonHandler.obtainMessage(MSG_SEND_EVENT,
                        service);
                Bundle data = new Bundle();
                data.putParcelable(EXTRA_INTENT, event);
                msg.setData(data);
                msg.sendToTarget();
            } else {
                Log.e(LOG_TAG, "An event without action & component has been sent by "
                        + service.getClass().getName(), new Exception());
            }
        }
    }

    /**
     * Throws on the main thread; on any other thread it dispatches immediately, so listeners run
     * on the caller's thread rather than in queue order on the event thread.
     */
    public void syncSendEvent(ISytarexService from, Intent event) {
        if (event != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException(
                        "Not enable send an event in sync mode.");
            } else {
                dispatchEvent(from, event);
            }
        }
    }

    /**
     * On the API thread itself the action runs inline, ahead of any already-queued work; after
     * onDestroy the action is dropped with a warning.
     */
    public final void runOnApiThread(Runnable action) {
        final Thread t;
        synchronized (this) {
            t = mApiThread;
        }
        if (Thread.currentThread() == t) {
            action.run();
        } else {
            synchronized (this) {
                if (mApiHandler != null) {
                    mApiHandler.post(action);
                } else {
                    Log.w(LOG_TAG, "Service has been destroyed.");
                }
            }
        }
    }

    /**
     * Returns null after onDestroy; otherwise HandlerThread.getLooper may block until the thread
     * has prepared its looper.
     */
    public final Looper getApiLooper() {
        HandlerThread apiThread;
        synchronized (this) {
            apiThread = mApiThread;
        }
        return (apiThread == null ? null : apiThread.getLooper());
    }

    /**
     * Synchronized and static because the id counter and sMNRHandler are shared by every handler
     * and service instance.
     */
    private static synchronized int startMNRMonitor(int type, CommonHandler handler,
                                       Intent intent, Object obj) {
        if (sMNRHandler != null) {
            switch (type) {
                case TYPE_EVENT:
                case TYPE_ACTION:
                    break;
                case TYPE_CUSTOM:
                default:
                    type = TYPE_CUSTOM;
                    break;
            }
            // The id doubles as the message "what", so stopMNRMonitor removes only this pending
            // warning. After overflow the counter runs up through negative values and skips -1, so
            // a real id never equals INVALID_MNR_ID.
            sMNRid += 1;
            if (sMNRid == INVALID_MNR_ID) {
                sMNRid = 0;
            }
            final MNRRecorder recorder = new MNRRecorder(type, handler, intent,
                    obj);
            // Posted to the main looper and fired only if stopMNRMonitor has not removed it within
            // MNR_DUR. It only logs and never interrupts the slow handler.
            sMNRHandler.sendMessageDelayed(sMNRHandler.obtainMessage(sMNRid, recorder), MNR_DUR);
            return sMNRid;
        } else {
            return INVALID_MNR_ID;
        }
    }

    /**
     * Removes the pending warning by its id; INVALID_MNR_ID means no warning was posted.
     */
    private static void stopMNRMonitor(int who) {
        if (who != INVALID_MNR_ID && sMNRHandler != null) {
            sMNRHandler.removeMessages(who);
        }
    }

    /**
     * Component route: only components in this app's package are considered, and the first
     * sub-service whose runtime class name equals the component class gets the event. Other
     * packages get nothing and no onEventSent. Action route: every listener registered for the
     * action gets it in order. Example: two listeners on EVENT_NET_CHANGED each get their own
     * watchdog id, and if the first throws, the second still runs. onEventSent fires only when
     * some listener set exists, even an empty one.
     */
    private void dispatchEvent(ISytarexService from, Intent event) {
        if (!mInitialized) {
            Log.w(LOG_TAG, "Service has been stoped. Discard event: " + event);
            return;
        }

        final ComponentName cmp = event.getComponent();
        // 是否需要监视 Event 的响应超时
        final boolean enableMNR = !event.getBooleanExtra(EXTRA_NO_MNR, false);
        // 是否需要服务返回
        final boolean withResult = (from != null && event.getBooleanExtra(
                EXTRA_HAS_RESULT, false));

        if (cmp != null) {
            // Intent指定了响应的Service, 则由对应的Service处理
            if (TextUtils.equals(cmp.getPackageName(), getPackageName())) {
                // Dispatch by subservice map
                final String clazz = cmp.getClassName();
                // mSubServices excludes this service, so a component naming SytarexService matches
                // nothing here.
                for (ISytarexService subS : mSubServices.values()) {
                    if (TextUtils.equals(subS.getClass().getName(), clazz)) {
                        int mnr = INVALID_MNR_ID;
                        if (enableMNR) {
                            mnr = startMNRMonitor(TYPE_EVENT, null, event,
                                    clazz);
                        }
                        try {
                            subS.onReceiveEvent(from, event);
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:" + clazz, t);
                        }
                        if (enableMNR) {
                            stopMNRMonitor(mnr);
                        }
                        break;
                    }
                }
                if (withResult) {
                    from.onEventSent(event);
                }
            }
        } else {
            // 根据事件指定Action, 分发事件到指定的服务入口
            String action = event.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.w(LOG_TAG,
                        "Event not special define action or component. event: "
                                + event + ", Sender: "
                                + from.getClass().getName());
            } else {
                final Set<ISytarexService> list = mEventMap.get(action);
                if (list != null) {
                    //分发过程中list有可能被修改. 在这里主动拷贝一份
                    final Set<ISytarexService> cached = new LinkedHashSet<ISytarexService>(list);
                    for (ISytarexService lis : cached) {
                        int mnr = INVALID_MNR_ID;
                        if (enableMNR) {
                            mnr = startMNRMonitor(TYPE_EVENT, null, event,
                                    lis.getClass());
                        }
                        try {
                            lis.onReceiveEvent(from, event);
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:" + lis.getClass(), t);
                        }
                        if (enableMNR) {
                            stopMNRMonitor(mnr);
                        }
                    }
                    if (withResult) {
                        from.onEventSent(event);
                    }
                }
            }
        }
    }

    /**
     * First registrant wins: a later registration, even by the same service, only logs a warning
     * and changes nothing, and an empty action is ignored.
     */
    public void registerActionListener(String action, ISytarexService service) {
        if (!TextUtils.isEmpty(action)) {
            ISytarexService old = mActionMap.get(action);
            if (old != null) {
                Log.w(LOG_TAG,
                        "Service action is hold by service"
                                + old.getClass());
            } else {
                mActionMap.put(action, service);
            }
        }
    }

    /**
     * Removes the current holder whoever calls it, so any service can release another's action.
     */
    public void unregisterActionListener(String action) {
        mActionMap.remove(action);
    }

    /**
     * An empty or unclaimed action is handled by this service's onReceiveAction. EXTRA_TRY_STOP
     * defaults to true, so every start intent schedules a stop check unless it sets false. The
     * watchdog always runs here, and EXTRA_NO_MNR is not consulted.
     */
    private void dispatchAction(Intent intent) {
        final String action = intent.getAction();
        final boolean tryStopAfterAction = intent.getBooleanExtra(
                EXTRA_TRY_STOP, true);

        ISytarexService handler = this;

        if (!TextUtils.isEmpty(action)) {
            handler = mActionMap.get(action);
            if (handler == null) {
                handler = this;
            }
        }

        // 监视超时
        int mnr = startMNRMonitor(TYPE_ACTION, null, intent, handler.getClass());
        try {
            handler.onReceiveAction(intent);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Exception in onReceiveAction() on service:" + handler.getClass(), t);
        }
        stopMNRMonitor(mnr);

        if (tryStopAfterAction) {
            tryStop();
        }
    }

    /**
     * 延时尝试结束服务, 避免事件尚未处理完时服务提前结束.
     */
    private void tryStop() {
        tryStop(2000);
    }

    /**
     * If there is no handler or posting fails, the check runs immediately on the calling thread.
     */
    private void tryStop(long delay) {
        boolean stop = false;
        if (mCommonHandler != null) {
            stop = mCommonHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    doTryStop();
                }
            }, delay);
        }
        if (!stop) {
            doTryStop();
        }
    }

    /**
     * -1 keeps the service running with no further check. 0 stops it. A positive t schedules
     * another check after t + 2000 ms; for example, a sub-service returning 3000 leads to a
     * recheck 5000 ms later.
     */
    private void doTryStop() {
        long time = needKeepService();

        Log.d(LOG_TAG, "doTryStop(): " + time);
        if (time >= 0) {
            if (time == 0) {
                stopSelf();
            } else {
                // 还需要keep一段时间，继续请求stop
                tryStop(time + 2000);
            }
        }
    }

    /**
     * Returns -1 while bound or as soon as any sub-service returns -1. Otherwise it returns the
     * largest value reported, and 0 when there are no sub-services or none returned 0 or more.
     * Example: {0, 3000} gives 3000 and {0, -1, 5000} gives -1. If a sub-service throws, the value
     * reached so far is returned; if that is still -2, doTryStop neither stops nor reschedules.
     */
    @Override
    public long needKeepService() {
        if (mServiceBindCount > 0) {
            return -1;
        }
        long timeout = -2; // If >= 0, need post stop.
        try {
            for (ISytarexService service : mSubServices.values()) {
                long time = service.needKeepService();
                if (time == -1) {
                    // Need keep service, return directly!
                    timeout = -1;
                    break;
                } else {
                    timeout = Math.max(timeout, time);
                }
            }
            if (timeout == -2) {
                timeout = 0;
            }
        } catch (Exception e) {
            // Ignore error..
        }

        return timeout;
    }

    /**
     * Returns null for an empty name or when the sub-service class has no usable static
     * createProvider(SytarexProvider, String). An unknown name throws.
     */
    public static Collection<AbsSubProvider<SytarexProvider>> getSubProvider(
            String service, SytarexProvider provider, String prefix) {
        if (TextUtils.isEmpty(service)) {
            return null;
        }
        final Class<? extends ISytarexService> serviceClz = getServiceClass(service);
        if (serviceClz == null) {
            throw new IllegalStateException(
                    "Miss required subservices in map:" + service);
        }
        try {
            // getMethod finds only public methods; invoke with a null receiver needs a static
            // method, and an instance method throws NullPointerException, which the generic catch
            // logs before null is returned.
            final Method m = serviceClz.getMethod("createProvider",
                    new Class<?>[]{SytarexProvider.class, String.class});

            @SuppressWarnings("unchecked")
            Collection<AbsSubProvider<SytarexProvider>> list = (Collection<AbsSubProvider<SytarexProvider>>) m
                    .invoke(null, new Object[]{provider, prefix});
            return list;
        } catch (NoSuchMethodException e) {
            Log.v(LOG_TAG,
                    "Not found createProvider(KssProvicer, String) in service: "
                            + service);
        } catch (Exception e) {
            Log.w(LOG_TAG,
                    "Failed call createProvider(KssProvicer, String) in service: "
                            + service, e);
        }
        return null;
    }

    /**
     * 检查子服务的依赖关系
     *
     * @param services  目前已经识别的依赖服务
     * @param add       待添加的服务
     * @param waitToAdd 等待加入的服务组. 用于递归检查依赖
     */
    private static void addSubService(List<String> services, String add,
                                      List<String> waitToAdd) {
        if (TextUtils.isEmpty(add) || services == null || services.contains(add)) {
            return;
        }
        if (waitToAdd != null && waitToAdd.contains(add)) {
            waitToAdd.add(add);
            throw new IllegalStateException(
                    "Circular dependency subservices:"
                            + Arrays.toString(waitToAdd.toArray()));
        } else {
            Class<? extends ISytarexService> clazz = getServiceClass(add);
            if (clazz == null) {
                throw new IllegalStateException(
                        "Miss required subservices in map:" + add);
            }

            String[] depends = null;
            try {
                depends = (String[]) JavaCalls.callStaticMethodOrThrow(clazz,
                        "getDepends");
            } catch (Exception e) {
                // Nothing
            }

            if (depends != null && depends.length > 0) {
                if (waitToAdd == null) {
                    waitToAdd = new ArrayList<String>();
                }
                waitToAdd.add(add);
                for (String depend : depends) {
                    addSubService(services, depend, waitToAdd);
                }
                // Pops this name off the path so a sibling branch may list it again without
                // tripping the cycle check.
                waitToAdd.remove(add);
            }
            services.add(add);
        }
    }

    /**
     * Valid only between onCreate and onDestroy, while mServiceManager is set.
     */
    public IBinder getBinder() {
        return mServiceManager.getNative();
    }

    /**
     * Created lazily on first call and not synchronized; the API token is read from the online
     * interview sub-service only at creation, so that sub-service must be loaded.
     */
    public SytarexApi getApi() {
        if (mSytarexApi == null) {
            mSytarexApi = new SytarexApi(this);
            OnlineInterviewService oi = getSubService(ONLINE_INTERVIEW_SERVICE);
            Token token = oi.getToken();
            if (token != null) {
                mSytarexApi.setToken(token.getApiToken());
            }
        }
        return mSytarexApi;
    }

    /**
     * 在公共事件线程上分发Event和Action
     */
    private class MainHandler extends Handler {
        public MainHandler() {
            super(SytarexService.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_EVENT: {
                    ISytarexService from = (ISytarexService) msg.obj;
                    // Reads back the Intent that sendEvent stored under EXTRA_INTENT; the sender
                    // comes from msg.obj.
                    Intent event = msg.getData().getParcelable(EXTRA_INTENT);
                    dispatchEvent(from, event);
                    break;
                }
                case MSG_RECEIVE_ACTION:
                    dispatchAction((Intent) msg.obj);
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
