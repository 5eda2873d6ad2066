/*
 * Callback interface that receives a finished Result through done.
 */
package com.sytarex.android.service;

public interface ICallback {
	void done(Result result);
}
