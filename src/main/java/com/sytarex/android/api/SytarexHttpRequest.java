/*
 * Collects parameters and headers into lists and turns them into an HttpGet or HttpPost in
 * getRequest, which also caches the result. Query and post parameters are read only at that first
 * build, so they must all be appended before it; headers alone can still be added after. In a
 * multipart body each FileValuePair's file becomes a PartSourceBody, and the other pairs become
 * UTF-8 text parts.
 */
package com.sytarex.android.api;

import com.sytarex.android.api.multipart.FilePartSource;
import com.sytarex.android.api.multipart.FileValuePair;
import com.sytarex.android.api.multipart.ITransferListener;
import com.sytarex.android.api.multipart.PartSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * One API call: method, url, query and body parameters, headers. The underlying request is built
 * on the first getRequest and the same object is returned afterwards. The body is multipart when a
 * FileValuePair is among the post parameters, url-encoded otherwise.
 */
public class SytarexHttpRequest {

	public enum HttpMethod {
		GET, POST
	}

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final HttpMethod mMethod;
	private final String mUrl;
	private final ITransferListener mTransListener;
	private final List<NameValuePair> mQueryParams = new ArrayList<NameValuePair>();
	private final List<NameValuePair> mPostParams = new ArrayList<NameValuePair>();
	private final List<Header> mHeaders = new ArrayList<Header>();
	private HttpRequestBase mRequest;
	private SytarexHttpResponse mResponse;

	public SytarexHttpRequest(HttpMethod method, String url) {
		this(method, url, null);
	}

	public SytarexHttpRequest(HttpMethod method, String url, ITransferListener listener) {
		mMethod = method;
		mUrl = url;
		mTransListener = listener;
	}

	public void appendQueryParameter(String name, String value) {
		mQueryParams.add(new BasicNameValuePair(name, value));
	}

	public void appendPostParameters(NameValuePair pair) {
		mPostParams.add(pair);
	}

	/**
	 * Before the request is built the header is kept for it; afterwards it goes straight onto it.
	 */
	public void addHeader(Header header) {
		if (mRequest != null) {
			mRequest.addHeader(header);
		} else {
			mHeaders.add(header);
		}
	}

	public ITransferListener getTransListener() {
		return mTransListener;
	}

	public void setResponse(SytarexHttpResponse response) {
		mResponse = response;
	}

	public HttpRequestBase getRequest() throws IOException {
		if (mRequest == null) {
			String url = mUrl;
			if (!mQueryParams.isEmpty()) {
				// Appends to an existing query: "/a?x=1" with y=2 becomes "/a?x=1&y=2", and "/a"
				// becomes "/a?y=2".
				url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(mQueryParams, UTF_8);
			}
			HttpRequestBase request;
			if (mMethod == HttpMethod.POST) {
				HttpPost post = new HttpPost(url);
				// One FileValuePair anywhere makes the whole body multipart, text pairs included.
				post.setEntity(isMultipart() ? buildMultipart() : new UrlEncodedFormEntity(mPostParams, UTF_8));
				request = post;
			} else {
				// A GET sends no body, so post parameters are ignored.
				request = new HttpGet(url);
			}
			for (Header header : mHeaders) {
				request.addHeader(header);
			}
			mRequest = request;
		}
		return mRequest;
	}

	private boolean isMultipart() {
		// Scans all post parameters; an empty list gives false and an empty url-encoded body.
		for (NameValuePair pair : mPostParams) {
			if (pair instanceof FileValuePair) {
				return true;
			}
		}
		return false;
	}

	private HttpEntity buildMultipart() throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(UTF_8);
		ContentType text = ContentType.create("text/plain", UTF_8);
		for (NameValuePair pair : mPostParams) {
			if (pair instanceof FileValuePair) {
				// FilePartSource throws FileNotFoundException for a path that is not a readable
				// regular file, and getRequest passes it on.
				builder.addPart(pair.getName(), new PartSourceBody(new FilePartSource(((FileValuePair) pair).getFile())));
			} else {
				builder.addTextBody(pair.getName(), pair.getValue() == null ? "" : pair.getValue(), text);
			}
		}
		return builder.build();
	}

	/**
	 * A multipart body part read from a PartSource, with its length known up front.
	 */
	private static class PartSourceBody extends AbstractContentBody {
		private final PartSource mSource;

		PartSourceBody(PartSource source) {
			// Always sent as application/octet-stream, whatever the file.
			super(ContentType.APPLICATION_OCTET_STREAM);
			mSource = source;
		}

		@Override
		public String getFilename() {
			return mSource.getFileName();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// Opens a fresh stream per call and closes it even when a write fails, so the part can
			// be written more than once from a repeatable source.
			InputStream in = mSource.createInputStream();
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		}

		@Override
		public String getTransferEncoding() {
			return "binary";
		}

		@Override
		public long getContentLength() {
			// The length comes from the source without reading the data.
			return mSource.getLength();
		}
	}
}
