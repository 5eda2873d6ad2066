/*
 * Wraps one HttpResponse. getContentAsString and getContent both draw on the same entity, so a
 * body is read one way or the other, not both.
 */
package com.sytarex.android.api;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The answer to one SytarexHttpRequest: status code and body, read as UTF-8 text or as a stream.
 */
public class SytarexHttpResponse {

	private final HttpResponse mResponse;

	public SytarexHttpResponse(HttpResponse response) {
		mResponse = response;
	}

	public int getStatusCode() {
		// Read from the status line, so it is available without touching the body.
		return mResponse.getStatusLine().getStatusCode();
	}

	/**
	 * The whole body as text, or null without a body. The body can be read only once.
	 */
	public String getContentAsString() throws IOException {
		HttpEntity entity = mResponse.getEntity();
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}

	/**
	 * The body's stream, or null without a body.
	 */
	public InputStream getContent() throws IOException {
		HttpEntity entity = mResponse.getEntity();
		return entity == null ? null : entity.getContent();
	}
}
