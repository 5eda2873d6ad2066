/*
 * Base Android service that enters and leaves the foreground state through methods found by
 * reflection at construction. It uses startForeground and stopForeground when present, and
 * setForeground(boolean) otherwise. setForegroundCompat picks the route, and onDestroy leaves the
 * foreground state.
 */
package com.sytarex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Service extends android.app.Service {
	private static final int SDK_INT_JELLY_BEAN_MR2 = 18;
	private int FOREGROUND_NOTIFY_ID = 2147383647;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	public Service() {
		try {
			// Lookups run against the concrete subclass, so inherited public methods are found; if
			// neither route exists, construction fails with IllegalStateException.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException e2) {
				throw new IllegalStateException(
						"OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}
	}

	/**
	 * Reflection failures are logged and swallowed, so a failed foreground switch does not reach
	 * the caller.
	 */
	protected void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("Compated Service", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("Compated Service", "Unable to invoke method", e);
		}
	}

	/**
	 * Enters or leaves the foreground state, using startForeground/stopForeground
	 * when available and setForeground(boolean) otherwise.
	 *
	 * @param isForeground The requested foreground state.
	 */
	protected void setForegroundCompat(boolean isForeground, Notification notify) {
		if (isForeground) {
			startForeground(notify);
		} else {
			stopForeground();
		}
	}

	// Signatures of the foreground methods looked up by reflection.
	private static final Class<?>[] mSetForegroundSignature = new Class[]{
			boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[]{
			int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[]{
			boolean.class};

	private void startForeground(Notification notify) {
		Object[] args;
		if (mStartForeground != null) {
			args = new Object[2];
			args[0] = FOREGROUND_NOTIFY_ID;
			// The caller's notification is used only from API 18 upward; on older versions, or
			// when notify is null, an empty notification with a blank broadcast PendingIntent is
			// built instead.
			if (Build.VERSION.SDK_INT >= SDK_INT_JELLY_BEAN_MR2 && notify != null) {
				args[1] = notify;
			} else {
				NotificationCompat.Builder n = new NotificationCompat.Builder(this);
				n.setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(), 0));
				args[1] = n.getNotification();
			}
			invokeMethod(mStartForeground, args);
			// After entering the foreground, the notification with the same id is cancelled.
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(FOREGROUND_NOTIFY_ID);
			}
		} else if (mSetForeground != null) {
			args = new Object[1];
			args[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, args);
		}
	}

	private void stopForeground() {
		Object[] args = new Object[1];
		// TRUE makes stopForeground remove the notification; the setForeground fallback instead
		// needs FALSE, set below.
		args[0] = Boolean.TRUE;
		if (mStopForeground != null) {
			invokeMethod(mStopForeground, args);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(FOREGROUND_NOTIFY_ID);
			}
		} else if (mSetForeground != null) {
			args[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, args);
		}
	}

	@Override
	public void onDestroy() {
		// Passing null works because the stop path never uses the notification.
		setForegroundCompat(false, null);
	}
}
