/*
 * Tracks a connection to the service registry and hands out registered services by class name.
 * Callers pass a Callback to callAfterReady. It runs the callback immediately when a live registry
 * is held, or queues it until onServiceConnected, rebinding first if the connection was lost.
 * After construction, the registry, cache, queue and disconnect flag are updated under this
 * object's monitor; the registry field is also volatile so waitReady can poll it without locking.
 */
package com.sytarex.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of the SytarexService registry. The package-private constructor wraps a local
 * ServiceManagerNative directly; the public one binds SytarexService and receives the binder in
 * onServiceConnected.
 */
public class ServiceManager {
	public static final String ACTION_BIND_SERVICE = "bindServiceManager";
	private static final String LOG_TAG = "ServiceManager";

	public static interface ServiceCallback {
		public void onServiceConnected();

		public void onServiceDisconnected();
	}

	private ServiceCallback mCallback;
	/**
	 * Lookup cache keyed by class name; cleared on every connect and disconnect so no instance
	 * outlives its registry.
	 */
	private final HashMap<String, ISytarexService> mCache = new HashMap<String, ISytarexService>();

	private boolean mDisconnected;
	private boolean mBound;
	private volatile ServiceManagerNative mIServiceManager;
	private final LinkedList<Callback> mFunCallbacks = new LinkedList<Callback>();
	private final Context mContext;

	ServiceManager(Context context) {
		mContext = context;
		mCallback = null;
		mIServiceManager = new ServiceManagerNative(context);
	}

	public ServiceManager(Context context, ServiceCallback callback) {
		mContext = context;
		mCallback = callback;
		Intent intent = new Intent(context, SytarexService.class)
				.setAction(ACTION_BIND_SERVICE);
		// Binding is asynchronous: until onServiceConnected runs, callAfterReady queues callbacks
		// and getService throws IllegalStateException.
		context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		mDisconnected = false;
		mBound = true;
	}

	private IServiceManager getIServiceManager() {
		IServiceManager serv = mIServiceManager;
		checkBindState(serv);

		return serv;
	}

	private void checkBindState(IServiceManager serv) {
		if (serv == null) {
			throw new IllegalStateException(
					"ServiceManagerService not conneceted.");
		}
		if (!serv.isBinderAlive()) {
			throw new IllegalStateException("ServiceManager has dead. binder is "
					+ (serv == null ? "null" : "not alive"));
		}
	}

	IServiceManager getNative() {
		return getIServiceManager();
	}

	/**
	 * Polls every 50 ms until the registry is set, and the notify() in onServiceConnected ends the
	 * current wait early. Android delivers onServiceConnected on the main thread, so calling this
	 * there would never return.
	 */
	public void waitReady() throws InterruptedException {
		try {
			IServiceManager serv = mIServiceManager;
			while (serv == null) {
				synchronized (this) {
					wait(50);
				}
				serv = mIServiceManager;
			}
			return;
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "Meet exception in waitReady.", e);
			throw e;
		}
	}

	private synchronized IServiceManager getValidServiceManager() {
		IServiceManager serv = mIServiceManager;
		// A dead binder is dropped and counted as a disconnection, which makes callAfterReady
		// rebind.
		if (serv != null && serv.isBinderAlive() == false) {
			serv = mIServiceManager = null;
			mDisconnected = true;
		}
		return serv;
	}

	public synchronized void callAfterReady(Callback callback) {
		if (callback == null) {
			return;
		}
		IServiceManager serv = getValidServiceManager();
		if (serv == null) {
			// Right after the binding constructor mDisconnected is false, so callbacks are only
			// queued while the first bind is pending; a new bind is issued only after a loss.
			if (mDisconnected) {
				Intent intent = new Intent(mContext, SytarexService.class)
						.setAction(ACTION_BIND_SERVICE);
				mContext.bindService(intent, mServiceConnection,
						Context.BIND_AUTO_CREATE);
				mDisconnected = false;
			}
			mFunCallbacks.add(callback);
		} else {
			callback.onServiceReady(this);
		}
	}

	public synchronized void cancelCallback(Callback callback) {
		mFunCallbacks.remove(callback);
	}

	void addService(ISytarexService service) {
		// Registers under the runtime class name, the same key getService derives from a Class.
		getIServiceManager().addService(service.getClass().getName(), service);
	}

	void cleanAll() {
		IServiceManager servMgr = getIServiceManager();
		// Clearing works only on the in-process ServiceManagerNative; any other registry is
		// rejected.
		if (servMgr instanceof ServiceManagerNative) {
			((ServiceManagerNative) servMgr).clearAll();
		} else {
			throw new UnsupportedOperationException(
					"Only call this method in Service Porcess");
		}
	}

	/**
	 * Example: getService(OfflineInterviewService.class) uses the key
	 * com.sytarex.android.service.offline.OfflineInterviewService, which matches an addService
	 * entry only when the registered object's runtime class has exactly that name. A missing entry
	 * is stored as null, and the next call treats it as a miss again.
	 */
	public synchronized ISytarexService getService(Class clasz) {
		if (clasz == null) {
			return null;
		}
		String name = clasz.getName();
		ISytarexService serv = mCache.get(name);
		if (serv == null) {
			serv = getIServiceManager().getService(name);
			mCache.put(name, serv);
		}

		return serv;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(LOG_TAG, "ServiceManager disconnected");

			synchronized (ServiceManager.this) {
				mDisconnected = true;
				mIServiceManager = null;
				mCache.clear();
			}
			// Runs outside the monitor, after the state has already been reset.
			if (mCallback != null) {
				mCallback.onServiceDisconnected();
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "ServiceManager connected");

			synchronized (ServiceManager.this) {
				mCache.clear();
				// The cast needs the binder itself to be a ServiceManagerNative, as a service
				// returns to a client in its own process.
				mIServiceManager = (ServiceManagerNative) service;
				if (mCallback != null) {
					mCallback.onServiceConnected();
				}
				// Queued callbacks run in arrival order while this monitor is held, so a callback
				// that blocks also blocks other threads using this manager.
				while (!mFunCallbacks.isEmpty()) {
					Callback callback = mFunCallbacks.removeFirst();
					callback.onServiceReady(ServiceManager.this);
				}
				try {
					ServiceManager.this.notify();
				} catch (Exception e) {
				}
			}
		}
	};

	public void release() {
		// Only the public constructor binds; the in-process wrapper has nothing to unbind.
		if (mBound) {
			mContext.unbindService(mServiceConnection);
		}
	}

	public static interface Callback {
		void onServiceReady(ServiceManager serviceManager);
	}
}
