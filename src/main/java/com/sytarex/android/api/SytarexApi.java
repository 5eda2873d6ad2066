/*
 * Client for the server's endpoints. Each public method fills a SytarexHttpRequest with a URI
 * constant from SytarexApiDefines and its parameters, then calls one of two exec overloads. Both
 * overloads build a new client per call, add the current token, wrap request bodies for progress,
 * apply RequestConfig, and reject any status other than 200 with HttpConnectionResultException.
 * One parses the body into a result class; the other streams it to a file through save. The token
 * is the only state shared across calls: setToken sets it, and the three login calls replace it
 * with the server's new token.
 */
package com.sytarex.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sytarex.android.api.SytarexHttpRequest.HttpMethod;
import com.sytarex.android.api.model.CreateTempRoom;
import com.sytarex.android.api.model.FileDownloadInfoResult;
import com.sytarex.android.api.model.FileListResult;
import com.sytarex.android.api.model.LoginResult;
import com.sytarex.android.api.model.OfflineInterviewResult;
import com.sytarex.android.api.model.ResponseResult;
import com.sytarex.android.api.model.RoomInfoResult;
import com.sytarex.android.api.model.RoomTypeResult;
import com.sytarex.android.api.model.UploadVideoResult;
import com.sytarex.android.api.model.UserInfoResult;
import com.sytarex.android.api.multipart.FileValuePair;
import com.sytarex.android.api.multipart.ITransferListener;
import com.sytarex.android.api.multipart.ProcessMonitorEntity;
import com.sytarex.android.model.OfflineInterview;
import com.sytarex.utils.ContextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each call builds a request, sends it with the X-Api-Token header and parses the JSON reply with
 * Gson. A non-zero result code is thrown as SytarexException.
 */
public class SytarexApi extends SytarexApiDefines {

	/**
	 * Cached user agent shared by every instance; filled on the first call to getShortUserAgent.
	 */
	private static String sShortUserAgent = null;
	private Context mContext;
	/**
	 * The literal four-character string "null" is sent as the token whenever none is set.
	 */
	private static final String DEFAULT_TOKEN = "null";
	private Gson mGson = new Gson();
	private String mApiToken = DEFAULT_TOKEN;
	
	private RequestConfig mConfig;

	/**
	 * RequestConfig is built once from the context and applied to every request in both exec
	 * overloads.
	 */
	public SytarexApi(Context cxt) {
		mContext = cxt;
		mConfig = new RequestConfig(cxt);
	}
	
	/**
	 * A null or empty token falls back to DEFAULT_TOKEN, so the header is always sent with some
	 * value.
	 */
	public void setToken(String token) {
		if(TextUtils.isEmpty(token)) {
			mApiToken = DEFAULT_TOKEN;
		} else {
			mApiToken = token;
		}
	}
	
	/**
	 * Returns only the nested interview object from the reply's data, not the whole result.
	 */
	public OfflineInterview getOfflineInterview(String code) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, URI_GET_DETAIL);
		request.appendQueryParameter("invite_code", code);
		OfflineInterviewResult result = exec(request, OfflineInterviewResult.class);
		assertResult(result);
		return result.data.interview;
	}
	
	/**
	 * Reports the given candidate interview as "success" to the server.
	 */
	public void updateUploadStatus(String interviewID) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_UPDATE_STATUS);
		request.appendPostParameters(new BasicNameValuePair("candidate_interview_id", interviewID));
		request.appendPostParameters(new BasicNameValuePair("interview_status", "success"));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
	}
	
	public void disableInviteCode(String inviteCode) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_DISABLE_INVITE_CODE);
		request.appendPostParameters(new BasicNameValuePair("invite_code", inviteCode));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
	}
	
	
	
	/**
	 * Every method that returns a parsed reply calls this right after exec, so transport failures
	 * and server-side failures arrive as two distinct exception types.
	 */
	private void assertResult(ResponseResult result) throws SytarexException {
		// Code 0 means success. Anything else becomes an SytarexException carrying the server's
		// code and message.
		if(result.getCode() != 0) {
			throw new SytarexException(result.getCode(), result.getMessage());
		}
	}

	
	/**
	 * Returns the whole parsed reply, not just its data, unlike getOfflineInterview.
	 */
	public FileDownloadInfoResult getFileDownloadInfo(String fid) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_FILE_INFO);
		request.appendPostParameters(new BasicNameValuePair("fid", fid));
		FileDownloadInfoResult result = exec(request, FileDownloadInfoResult.class);
		assertResult(result);
		return result;
	}
	
	public RoomTypeResult getRoomType(String id) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, URI_ROOM_TYPE);
		request.appendQueryParameter("room_name", id);
		RoomTypeResult result = exec(request, RoomTypeResult.class);
		assertResult(result);
		return result;
	}
	
	/**
	 * Always creates a temporary room; the type argument is sent as its category.
	 */
	public CreateTempRoom createTempRoom(String type) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_CREATE_TEMP_ROOM);
		request.appendPostParameters(new BasicNameValuePair("room_type", "temporary"));
		request.appendPostParameters(new BasicNameValuePair("category", type));
		CreateTempRoom result = exec(request, CreateTempRoom.class);
		assertResult(result);
		return result;
	}
	
	public static String getShortUserAgent(Context context) {
		// Cached in a static on first call as "Sytarex <package>/<version>". Later calls reuse it
		// whatever Context they pass.
		if (sShortUserAgent == null) {
			sShortUserAgent = String.format("Sytarex %s/%s", context.getPackageName(), ContextUtils.getAppVersion(context));
		}
		return sShortUserAgent;
	}

	/**
	 * The listener is stored on the request so setMonitor in exec can report the bytes sent of the
	 * multipart body, which holds the video file and three text fields.
	 */
	public UploadVideoResult uploadVideo(String path, String questionID, String interviewID, ITransferListener listener)
			throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_UPLOAD_VIDEO, listener);
		request.appendPostParameters(new FileValuePair("video", new File(path)));
		request.appendPostParameters(new BasicNameValuePair("system", "android"));
		request.appendPostParameters(new BasicNameValuePair("question_id", questionID));
		request.appendPostParameters(new BasicNameValuePair("candidate_interview_id", interviewID));
		UploadVideoResult result = exec(request, UploadVideoResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * The url is used as given rather than a URI constant. The reply is written to path, replacing
	 * any existing file, and no JSON result check is made.
	 */
	public File downloadPDF(String path, String url, ITransferListener listener) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, url, listener);
		return exec(request, path);
	}

	public RoomInfoResult getRoomInfo(String roomName, String password) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_ROOM_INFO);
		request.appendPostParameters(new BasicNameValuePair("room_name", roomName));
		request.appendPostParameters(new BasicNameValuePair("roomPass", password));
		RoomInfoResult result = exec(request, RoomInfoResult.class);
		assertResult(result);
		return result;
	}
	
	/**
	 * The token is replaced only after assertResult passes, so a failed login keeps the previous
	 * token for later calls.
	 */
	public LoginResult v1Login(String email, String password, String cid) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_V1_LOGIN);
		request.appendPostParameters(new BasicNameValuePair("email", email));
		request.appendPostParameters(new BasicNameValuePair("password", password));
		request.appendPostParameters(new BasicNameValuePair("cid", cid));
		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		mApiToken = result.data.getApiToken();
		return result;
	}
	
	/**
	 * Same token handling as v1Login: the refreshed token is used by every later call on this
	 * instance.
	 */
	public LoginResult refreshApi(String cid) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_V1_REFRESH_TOKEN);
		request.appendPostParameters(new BasicNameValuePair("cid", cid));
		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		mApiToken = result.data.getApiToken();
		return result;
	}
	
	public LoginResult v1TouristLogin(String cid) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_V1_TOURIST_LOGIN);
		request.appendPostParameters(new BasicNameValuePair("cid", cid));
		LoginResult result = exec(request, LoginResult.class);
		assertResult(result);
		mApiToken = result.data.getApiToken();
		return result;
	}
	
	
	public FileListResult getFileList(int page, int length) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, URI_FILE_LIST);
		request.appendQueryParameter("page", String.valueOf(page));
		request.appendQueryParameter("length", String.valueOf(length));
		FileListResult result = exec(request, FileListResult.class);
		assertResult(result);
		return result;
	}
	
	/**
	 * Sends no parameters; the user is identified only by the X-Api-Token header.
	 */
	public UserInfoResult getUserInfo() throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.GET, URI_USER_DETAIL);
		UserInfoResult result = exec(request, UserInfoResult.class);
		assertResult(result);
		return result;
	}

	public ResponseResult checkAuth(String roomName, String roomType, String password) throws Exception {
		SytarexHttpRequest request = new SytarexHttpRequest(HttpMethod.POST, URI_CHECK_AUTH);
		request.appendPostParameters(new BasicNameValuePair("room_name", roomName));
		request.appendPostParameters(new BasicNameValuePair("room_type", roomType));
		request.appendPostParameters(new BasicNameValuePair("room_password", password));
		ResponseResult result = exec(request, ResponseResult.class);
		assertResult(result);
		return result;
	}

	/**
	 * Steps run in this order: a fresh client with the cached user agent, the token header,
	 * progress wrapping of the body, RequestConfig, then request params. The body is parsed only
	 * for status 200, so HTTP error pages never reach Gson.
	 */
	private <T> T exec(SytarexHttpRequest request, Class<T> resultClass) throws Exception {
		DefaultHttpClient client = SytarexHttpClient.newInstance(getShortUserAgent(mContext));
		request.addHeader(new BasicHeader("X-Api-Token", mApiToken));
		
		setMonitor(request.getRequest(), request.getTransListener());
		mConfig.setupRequest(client, request.getRequest());
		
		request.getRequest().setParams(SytarexHttpClient.getHttpParams(getShortUserAgent(mContext)));
		// Blocks until the server replies, so callers must run this off the UI thread, where
		// Android rejects network calls.
		HttpResponse response = client.execute(request.getRequest());
		SytarexHttpResponse sytarexHttpResponse = new SytarexHttpResponse(response);
		request.setResponse(sytarexHttpResponse);
		
		int responseCode = sytarexHttpResponse.getStatusCode();
		
		if(responseCode != HttpStatus.SC_OK) {
			throw new HttpConnectionResultException(responseCode);
		}
		return mGson.fromJson(sytarexHttpResponse.getContentAsString(), resultClass);
	}

	/**
	 * Same steps as the JSON exec, except that RequestConfig is applied before setMonitor and a
	 * 200 reply is streamed to path by save, without appending.
	 */
	private File exec(SytarexHttpRequest request, String path) throws Exception {
		DefaultHttpClient client = SytarexHttpClient.newInstance(getShortUserAgent(mContext));
		request.addHeader(new BasicHeader("X-Api-Token", mApiToken));
		
		mConfig.setupRequest(client, request.getRequest());
		
		setMonitor(request.getRequest(), request.getTransListener());
		request.getRequest().setParams(SytarexHttpClient.getHttpParams(getShortUserAgent(mContext)));
		HttpResponse response = client.execute(request.getRequest());
		SytarexHttpResponse sytarexHttpResponse = new SytarexHttpResponse(response);
		request.setResponse(sytarexHttpResponse);
		int responseCode = sytarexHttpResponse.getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			// The error body is read and discarded before the exception is thrown.
			sytarexHttpResponse.getContentAsString();
			throw new HttpConnectionResultException(responseCode);
		}
		return save(request.getTransListener(), sytarexHttpResponse, path, false);
	}

	/**
	 * Streams the reply body into savePath in 8192-byte chunks, reporting each chunk's size to the
	 * listener before writing it, so the listener must not be null. With appendMode false, any
	 * existing file is deleted first.
	 */
	private File save(ITransferListener listener, SytarexHttpResponse response, String savePath, boolean appendMode)
			throws Exception {
		InputStream in = response.getContent();
		if (in == null) {
			throw new SytarexException(IErrorCode.ERROR_NO_DATA, "Data is empty");
		}
		File saveFile = new File(savePath);
		if (saveFile.exists() && !appendMode) {
			saveFile.delete();
		}
		OutputStream out = new FileOutputStream(saveFile, appendMode);
		try {
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = in.read(buf)) >= 0) {
				// Thread.interrupted clears the interrupt flag and aborts with
				// InterruptedIOException, leaving the partly written file on disk.
				if (Thread.interrupted()) {
					throw new InterruptedIOException();
				}
				listener.received(len);
				out.write(buf, 0, len);
			}
			// Closing inside the try lets a close failure propagate as an error; the quiet close
			// in finally only covers paths that have already failed.
			out.close();
		} finally {
			try {
				in.close();
			} catch (Throwable ignore) {
			}
			try {
				out.close();
			} catch (Throwable ignore) {
			}
		}
		return saveFile;
	}
	
	/**
	 * Request bodies are wrapped with true and response bodies with false. GET requests carry no
	 * entity, so nothing is wrapped for them and the listener hears no upload progress.
	 */
	private static void setMonitor(HttpMessage httpMsg, ITransferListener listener) {
		if (httpMsg instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase entityReq = (HttpEntityEnclosingRequestBase) httpMsg;
			HttpEntity entity = entityReq.getEntity();
			if (entity != null) {
				entityReq.setEntity(new ProcessMonitorEntity(entity, listener, true));
			}
		} else if (httpMsg instanceof HttpResponse) {
			HttpResponse resp = (HttpResponse) httpMsg;
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				resp.setEntity(new ProcessMonitorEntity(entity, listener, false));
			}
		}
	}

}
