package com.sytarex.android.api;

/**
 * Codes carried by SytarexException. ERROR_NO_DATA is raised locally when a response has no body.
 */
public interface IErrorCode {
	
	public static final int ERROR_INVALID_TOKEN = 1;
	public static final int ERROR_AUTH_EXPIRED = -1;
	
	public static final int ERROR_NO_DATA = 1000;
	

}
