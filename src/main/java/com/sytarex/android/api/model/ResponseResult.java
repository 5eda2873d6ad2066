/*
 * Base for response models: a code and message with getters and no setters; subclasses add a data
 * field.
 */
package com.sytarex.android.api.model;

public class ResponseResult {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
