/*
 * Declares a single callback, onAuthExpired.
 */
package com.sytarex.android.service;

public interface IAuthExpiredListener {
	public void onAuthExpired();
}
