/*
 * An IOException carrying an HTTP status code whose message is the code itself, so 404 prints as
 * "Connect error 404".
 */
package com.sytarex.android.api;

import java.io.IOException;

public class HttpConnectionResultException extends IOException {

	private int errorCode;
	
	public HttpConnectionResultException(int errorCode) {
		super("" + errorCode);
		this.errorCode = errorCode;
	}
	
    @Override
    public String toString() {
        return "Connect error " + super.getMessage();
    }
    
    public int getErrorCode() {
    	return errorCode;
    }

}
