package com.sytarex.utils;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Every overload ignores null and logs only when the tag is non-empty. An empty tag is treated
 * like null.
 */
public class MoreCloseables {

	/**
	 * Quiet close a {@link Closeable}.<br>
	 * If exception occured during close, its simply ignored.<br>
	 * <br>
	 *
	 * @param logTag
	 *            The log tag. Pass <code>null</code>, if no log needed.
	 * @param closeable
	 *            The closeable to close quietly.
	 */
	public static void closeQuietly(final String logTag, final Closeable closeable) {
		if (closeable != null) {
			try {
				// Only IOException is caught, so runtime exceptions from close still propagate.
				// The Cursor and request variants catch Throwable instead.
				closeable.close();
			} catch (final IOException exc) {
				if (!TextUtils.isEmpty(logTag)) {
					Log.w(logTag, "Error on close.", exc);
				}
			}
		}
	}

	/**
	 * Quiet close a {@link HttpRequestBase}.<br>
	 * If exception occurred during close, its simply ignored.<br>
	 * <br>
	 *
	 * @param logTag
	 *            The log tag. Pass <code>null</code>, if no log needed.
	 * @param closeable
	 *            The request to close quietly.
	 */
	public static void closeQuietly(final String logTag, final HttpRequestBase closeable) {
		if (closeable != null) {
			try {
				// abort cancels the request and shuts down its connection instead of waiting for
				// it to finish.
				closeable.abort();
			} catch (final Throwable exc) {
				if (!TextUtils.isEmpty(logTag)) {
					Log.w(logTag, "Error on abort.", exc);
				}
			}
		}
	}

	/**
	 * Quiet close a {@link Cursor}.<br>
	 * If exception occurred during close, its simply ignored.<br>
	 *
	 * @param logTag
	 *            The log tag. Pass <code>null</code>, if no log needed.
	 * @param closeable
	 *            The cursor to close quietly.
	 */
	public static void closeQuietly(final String logTag, final Cursor closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final Throwable exc) {
				if (!TextUtils.isEmpty(logTag)) {
					Log.w(logTag, "Error on close.", exc);
				}
			}
		}
	}

	/**
	 * Quiet close a {@link AssetFileDescriptor}.<br>
	 * If exception occurred during close, its simply ignored.<br>
	 *
	 * @param logTag
	 *            The log tag. Pass <code>null</code>, if no log needed.
	 * @param closeable
	 *            The fd to close quietly.
	 */
	public static void closeQuietly(final String logTag, final AssetFileDescriptor closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final IOException exc) {
				if (!TextUtils.isEmpty(logTag)) {
					Log.w(logTag, "Error on close.", exc);
				}
			}
		}
	}

	/**
	 * Quiet close a {@link HttpEntity}.<br>
	 * If exception occurred during close, its simply ignored.<br>
	 *
	 * @param logTag
	 *            The log tag. Pass <code>null</code>, if no log needed.
	 * @param closeable
	 *            The content to consume quietly.
	 */
	public static void closeQuietly(final String logTag, final HttpEntity closeable) {
		if (closeable != null) {
			try {
				// consumeContent finishes reading the entity's stream. Socket errors are swallowed
				// even when a tag is given.
				closeable.consumeContent();
			} catch (@SuppressWarnings("unused") final SocketException ignore) {
				// socket errors are ignored without logging
			} catch (final Throwable exc) {
				if (!TextUtils.isEmpty(logTag)) {
					Log.w(logTag, "Error on consumeContent.", exc);
				}
			}
		}
	}
}
