/*
 * Carries an outcome between processes as a Parcelable wrapping one Bundle: an optional Throwable
 * under the error key and one value under the result key. Every setResult overload writes the same
 * key, so the last call wins.
 */
package com.sytarex.android.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Result implements Parcelable {
	private final static String KEY_ERROR = "error";
	private final static String KEY_RESULT = "result";
	private Bundle mBundle;
	public Result() {
		super();
		mBundle = new Bundle();
	}
	
	public Result(String action) {
		mBundle = new Bundle();
	}

	public void setError(Throwable t) {
		mBundle.putSerializable(KEY_ERROR, t);
	}
	
	public void setResult(Serializable data) {
		mBundle.putSerializable(KEY_RESULT, data);
	}
	
	public void setResult(int data) {
		mBundle.putInt(KEY_RESULT, data);
	}
	
	public void setResult(long data) {
		mBundle.putLong(KEY_RESULT, data);
	}
	
	public void setResults(ArrayList<String> data) {
		mBundle.putStringArrayList(KEY_RESULT, data);
	}
	
	public void setResult(ArrayList<? extends Serializable> data) {
		mBundle.putSerializable(KEY_RESULT, data);
	}
	
	public void setResult(String data) {
		mBundle.putString(KEY_RESULT, data);
	}
	
	public Throwable getError() {
		return (Throwable) mBundle.getSerializable(KEY_ERROR);
	}
	
	/**
	 * Unchecked cast: T is not verified here, so a wrong type fails with ClassCastException where
	 * the caller uses the value. Returns null when nothing was set.
	 */
	public <T> T getResult() {
		Object ret = null;
		try {
			ret = mBundle.get(KEY_RESULT);
		} catch (ClassCastException e) {
		}
		return (T) ret;
	}
	
	public Bundle getBundle() {
		return mBundle;
	}
	
	private Result(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		mBundle = in.readBundle();
		// The class loader lets the Bundle resolve this application's Serializable classes, such
		// as a stored Throwable, when its values are read.
		mBundle.setClassLoader(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mBundle);
	}
	
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		@Override
		public Result createFromParcel(Parcel source) {
			return new Result(source);
		}

		@Override
		public Result[] newArray(int size) {
			return new Result[size];
		}
	};
}
