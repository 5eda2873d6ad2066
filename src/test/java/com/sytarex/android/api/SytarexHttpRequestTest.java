/*
 * Checks, without a server, how SytarexHttpRequest builds its Apache HttpClient request: a GET
 * with query parameters and headers, a POST without files sent as a url-encoded form, and a POST
 * with a file sent as a multipart body whose bytes are counted. Each test builds the request, adds
 * parameters or headers, then inspects the URI, headers or entity that getRequest() returns. The
 * file test also writes the whole entity to memory, so the last progress callback can be compared
 * with the real body length.
 */
package com.sytarex.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sytarex.android.api.SytarexHttpRequest.HttpMethod;
import com.sytarex.android.api.multipart.FileValuePair;
import com.sytarex.android.api.multipart.ITransferListener;
import com.sytarex.android.api.multipart.ProcessMonitorEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * The request layer's rules, without a server: query, url-encoded and multipart bodies, headers
 * on the one request object, byte progress of the body.
 */
public class SytarexHttpRequestTest {

	@Test
	public void getCarriesQueryAndHeadersOnOneRequest() throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, "https://service.example/document/paging");
		request.appendQueryParameter("page", "1");
		request.appendQueryParameter("name", "a b&c");
		request.addHeader(new BasicHeader("X-Api-Token", "t1"));
		// getRequest() hands back the same object each time, so the header added after this call
		// still lands on it, as the iv-os assert shows.
		assertSame(request.getRequest(), request.getRequest());
		request.addHeader(new BasicHeader("iv-os", "android"));
		// Parameters keep the order they were appended; the space becomes "+" and "&" becomes
		// "%26", so "a b&c" reads "a+b%26c".
		assertEquals("https://service.example/document/paging?page=1&name=a+b%26c", request.getRequest().getURI().toString());
		assertEquals("t1", request.getRequest().getFirstHeader("X-Api-Token").getValue());
		assertEquals("android", request.getRequest().getFirstHeader("iv-os").getValue());
	}

	@Test
	public void postWithoutFileIsUrlEncoded() throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, "https://service.example/api/v1/login");
		request.appendPostParameters(new BasicNameValuePair("email", "a@example.com"));
		request.appendPostParameters(new BasicNameValuePair("password", "p w"));
		// With no FileValuePair added, the POST entity is a url-encoded form.
		HttpEntity entity = ((HttpPost) request.getRequest()).getEntity();
		assertTrue(entity.getContentType().getValue().startsWith("application/x-www-form-urlencoded"));
		// "@" is encoded as "%40" and the space as "+".
		assertEquals("email=a%40example.com&password=p+w", EntityUtils.toString(entity));
	}

	@Test
	public void postWithFileIsMultipartAndReportsProgress() throws Exception {
		// Random bytes from a fixed seed are the same on every run and are not text, so any
		// re-encoding of the file part would fail the byte comparison below.
		byte[] video = new byte[100000];
		new Random(1).nextBytes(video);
		File file = File.createTempFile("answer", ".mp4");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(video);
		out.close();

		// Index 0 holds the last sent count and index 1 the total; an array is used because the
		// anonymous listener can only capture a final local.
		final long[] progress = new long[2];
		ITransferListener.TransferListener listener = new ITransferListener.TransferListener() {
			public void onDataSent(long sent, long total) {
				progress[0] = sent;
				progress[1] = total;
			}

			public void onDataReceived(long received, long total) {
			}
		};
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, "https://service.example/interview/upload", listener);
		request.appendPostParameters(new FileValuePair("video", file));
		request.appendPostParameters(new BasicNameValuePair("question_id", "q-1"));
		HttpEntity entity = new ProcessMonitorEntity(((HttpPost) request.getRequest()).getEntity(), request.getTransListener(), true);

		String type = entity.getContentType().getValue();
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		byte[] bytes = body.toByteArray();
		// ISO-8859-1 maps each byte to one char, so indices in the text equal byte offsets in the
		// body, which the copy below relies on.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("name=\"video\"; filename=\"" + file.getName() + "\""));
		assertTrue(text.contains("name=\"question_id\"\r\n"));
		assertTrue(text.contains("\r\n\r\nq-1\r\n"));
		// The file's bytes begin after the blank line that ends the video part's headers; the +4
		// skips that "\r\n\r\n".
		int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"video\"")) + 4;
		assertArrayEquals(video, Arrays.copyOfRange(bytes, start, start + video.length));
		// The declared length matches the bytes actually written, and the final callback reports
		// both sent and total as that full length.
		assertEquals(bytes.length, entity.getContentLength());
		assertEquals(bytes.length, progress[0]);
		assertEquals(bytes.length, progress[1]);
	}
}
