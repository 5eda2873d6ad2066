/*
 * Lets a caller invoke a provider's call(method, arg, extras) whether or not ContentResolver.call
 * exists. The static call looks that method up once by reflection. If it is missing or throws, the
 * request is packed into ContentValues and sent through insert(). There, the final insert decodes
 * it and dispatches to call() when isCall accepts the Uri; ordinary inserts go to insertRow.
 */
package com.sytarex.android.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class ContentProviderCompat extends ContentProvider {
	private static final String LOG_TAG = "ContentProviderCompat";
	private final static String CALL_METHOD = "call_method";
	private final static String CALL_ARG = "call_arg";
	private final static String CALL_BUNDLE = "call_bundle";

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		if (isCall(uri)) {
			String method = values.getAsString(CALL_METHOD);
			String arg = values.getAsString(CALL_ARG);
			byte[] bundle = values.getAsByteArray(CALL_BUNDLE);
			call(method, arg, byteToBundle(bundle));
			return null;
		}
		return insertRow(uri, values);
	}

	public abstract Uri insertRow(Uri uri, ContentValues values);

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}

	/**
	 * Null when ContentResolver has no call method, and then every static call takes the insert
	 * route.
	 */
	private final static Method METHOD_CALL;

	static {
		Method m = null;
		try {
			m = ContentResolver.class.getMethod("call", Uri.class, String.class,
					String.class, Bundle.class);
		} catch (Exception e) {
		}
		METHOD_CALL = m;
	}

	public static Bundle call(ContentResolver resolver, Uri uri,
			String method, String arg, Bundle extras) {
		boolean meet = false;
		Bundle result = null;
		try {
			if (METHOD_CALL != null) {
				result = (Bundle) METHOD_CALL.invoke(resolver, uri, method, arg, extras);
				// Set only after invoke returns, so an exception thrown from the provider also
				// leads to the insert fallback.
				meet = true;
			}
		} catch (Throwable t) {
			Log.w(LOG_TAG, "meet exception when provider call()", t);
		}
		// Fall back to insert() when ContentResolver.call() is unavailable
		if (meet == false) {
			// The insert route yields no Bundle, so the caller gets null in this case.
			resolver.insert(uri, transformToContentValues(method, arg, extras));
		}
		return result;
	}

	private static ContentValues transformToContentValues(String method,
			String arg, Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(CALL_METHOD, method);
		values.put(CALL_ARG, arg);
		if (extras != null) {
			values.put(CALL_BUNDLE, ContentProviderCompat.bundleToByte(extras));
		}
		return values;
	}

	private static byte[] bundleToByte(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			bundle.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	private static Bundle byteToBundle(byte[] in) {
		if (in == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(in, 0, in.length);
			// unmarshall leaves the read position at the end of the data; rewinding to 0 lets
			// createFromParcel read from the start.
			parcel.setDataPosition(0); // This is extremely important!
			return Bundle.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	protected boolean isCall(Uri uri) {
		return false;
	}
}
