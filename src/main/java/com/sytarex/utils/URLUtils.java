/*
 * Posts form-encoded requests to the server and copies fields from its JSON replies into
 * SharedPrefsUtils. getUser and getSession each build a parameter map and send it through
 * getDataFromUrl. Only when the reply's "code" is 0 do they hand the reply to a private method
 * that stores its "data" fields. getSession sends the stored "email" preference as userId, so that
 * value must already be saved, for example by getUser.
 */
package com.sytarex.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {

	private static final String name_space = "https://www.app.example";
	private static final String TAG = "url-utils";

	/**
	 * Returns true only when the reply code is 0, and by then sessionId, token and apiKey are
	 * stored. Network, status and JSON errors are thrown rather than turned into false.
	 */
	public static boolean getSession(String spaceId,String spacePin) throws Exception{
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId",SharedPrefsUtils.getString("email"));
		paramMap.put("spaceId", spaceId);
		paramMap.put("pin", spacePin);

		JSONObject jsonObject = getDataFromUrl(RequestURL.space, paramMap);
		if (jsonObject.getInt("code") == 0) passSessionInfo(jsonObject);
	

		return (jsonObject.getInt("code") == 0);
	}

	/**
	 * A missing key throws JSONException after earlier keys are written, which leaves the
	 * preferences partly updated.
	 */
	private static void passSessionInfo(JSONObject jsonObject) throws JSONException {

		JSONObject json_data = jsonObject.getJSONObject("data");

		SharedPrefsUtils.putString("sessionId", json_data.getString("sessionId"));

		SharedPrefsUtils.putString("token", json_data.getString("token"));

		SharedPrefsUtils.putString("apiKey", json_data.getString("apiKey"));
	}


	/**
	 * The password is sent as the hex SHA-1 digest from encryptPassword, not as typed.
	 */
	public static boolean getUser(String email,String myPass) throws Exception{
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(LoginParameters.EMAIL.getParameter(), email);
		paramMap.put(LoginParameters.PASSWORD.getParameter(), encryptPassword(myPass));

		JSONObject jsonObject = getDataFromUrl(RequestURL.login, paramMap);
		if (jsonObject.getInt("code") == 0) passUserInfoToPrefs(jsonObject);
	

		return (jsonObject.getInt("code") == 0);
	}

	/**
	 * Never returns null. A non-200 status throws HttpResponseException with the status and URL,
	 * and a body that does not parse throws JSONException.
	 */
	public static JSONObject getDataFromUrl(RequestURL requestType,Map<String, String> paramMap) throws Exception{
		InputStream is = null;
		JSONObject jObject = null;
		String result = "";

		String urlString = name_space + requestType.getRequestURL();

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlString);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for(Map.Entry<String, String> e:paramMap.entrySet()){
			nameValuePairs.add(new BasicNameValuePair(e.getKey(),e.getValue()));
		}
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		try{
			HttpResponse response = httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				BasicResponseHandler handler = new BasicResponseHandler();
				result = handler.handleResponse(response);
				jObject = new JSONObject(result);
			} else throw new HttpResponseException(response.getStatusLine().getStatusCode(), urlString);
		}catch(Exception e){
			e.printStackTrace();
			// The trace is printed, but the same exception still reaches the caller.
			throw e;
		}finally{
			try{if(is!=null)is.close();}catch(Exception squish){}
			// Runs on success and on failure, and releases the connections of this call's own
			// client.
			httpclient.getConnectionManager().shutdown();
		}
		return jObject;

	}

	/**
	 * Fields are read and stored one at a time, so a missing key stops the copy partway through.
	 */
	private static void passUserInfoToPrefs(JSONObject jsonObject) throws JSONException {

		JSONObject json_data = jsonObject.getJSONObject("data");
		// The "json" field holds a nested JSON document as a string, so it is parsed again.
		// Company, platform, pid, token, pass, location and picture are read from it.
		JSONObject json_json = new JSONObject(json_data.getString("json"));

		Log.d(TAG, "USER_COMPANY : "+json_json.getString("company"));
		SharedPrefsUtils.putString("company", json_json.getString("company"));

		Log.d(TAG, "USER_EMAIL : "+json_data.getString("email"));
		// getSession later sends this stored value as userId.
		SharedPrefsUtils.putString("email", json_data.getString("email"));

		Log.d(TAG, "USER_PLATFORM : "+json_json.getString("platform"));
		SharedPrefsUtils.putString("platform", json_json.getString("platform"));

		Log.d(TAG, "USER_ID : "+json_data.getString("id"));
		SharedPrefsUtils.putString("id", json_data.getString("id"));

		Log.d(TAG, "USER_PID : "+json_json.getString("pid"));
		SharedPrefsUtils.putString("pid", json_json.getString("pid"));

		SharedPrefsUtils.putString("token", json_json.getString("token"));
		Log.d(TAG, "USER_TOKEN : "+json_json.getString("company"));

		Log.d(TAG, "USER_NAME : "+json_data.getString("name"));

		SharedPrefsUtils.putString("pass", json_json.getString("pass"));

		SharedPrefsUtils.putString("location", json_json.getString("location"));
		Log.d(TAG, "USER_LOCATION : "+json_json.getString("location"));

		SharedPrefsUtils.putString("picture", json_json.getString("picture"));
		Log.d(TAG, "USER_PICTURE : "+json_json.getString("picture"));

		SharedPrefsUtils.putString("myspace_id", json_data.getString("myspace_id"));
		Log.d(TAG, "USER_MYSPACE_ID : "+json_data.getString("myspace_id"));

		SharedPrefsUtils.putString("myspace_pin", json_data.getString("myspace_pin"));
		Log.d(TAG, "USER_MYSPACE_PIN : "+json_data.getString("myspace_pin"));

		SharedPrefsUtils.putString("create_time", json_data.getString("create_time"));
		Log.d(TAG, "USER_CREATE_TIME : "+json_data.getString("create_time"));

	}

	/**
	 * Each byte becomes two lowercase hex digits and negative bytes count as unsigned, so {0x0A,
	 * (byte) 0xFF} gives "0aff" and a 20-byte SHA-1 digest gives 40 characters.
	 */
	private static String byteToHex(byte[] hash) {
		Formatter formatter = new Formatter();		
		for(byte b:hash){
			formatter.format("%02x", b);
		}

		String pwd = formatter.toString();
		formatter.close();
		return pwd;
	}

	/**
	 * Hashes the UTF-8 bytes with SHA-1. If the algorithm or charset is unavailable, it prints the
	 * trace and returns the empty string. A null password throws NullPointerException.
	 */
	private static String encryptPassword(String password)
	{
		String sha1 = "";
		try
		{
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(password.getBytes("UTF-8"));
			sha1 = byteToHex(crypt.digest());
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return sha1;
	}

}
