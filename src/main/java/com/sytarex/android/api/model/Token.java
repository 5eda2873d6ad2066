package com.sytarex.android.api.model;

/**
 * Access token with its expiry; getApiToken and setApiToken work on the access_token field, while
 * uid and cid have no accessors.
 */
public class Token {

	String uid;

	String cid;

	String access_token;

	long expire_time;

	public long getExpireTime() {
		return expire_time;
	}

	public String getApiToken() {
		return access_token;
	}

	public void setApiToken(String apiToken) {
		this.access_token = apiToken;
	}

	public void setExpireTime(long expire) {
		this.expire_time = expire;
	}
}
