/*
 * Login response: the inherited code and message plus a Token in data.
 */
package com.sytarex.android.api.model;

public class LoginResult extends ResponseResult {
	public Token data;
}
