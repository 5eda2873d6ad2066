/*
 * Decides whether a Uri is one the app accepts by checking its scheme and host against fixed
 * lists. For accepted URIs it reads the "action" and "sytarex_code" query parameters, either alone
 * or together in a CodeItem.
 */
package com.sytarex.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class UriDecoder {

	public static final String ACTION_MEETING = "meeting";
	public static final String ACTION_INTERVIEW = "offline";
	private static final String PARAM_ACTION = "action";
	private static final String PARAM_SYTAREX_CODE = "sytarex_code";
	public static final ArrayList<String> sValidHost = new ArrayList<String>();
	public static final ArrayList<String> sValidScheme = new ArrayList<String>();
	
	
	static {
		sValidHost.add("www.app-cn.example");
		sValidHost.add("www.app.example");
		sValidHost.add("app-cn.example");
		sValidHost.add("app.example");
		sValidHost.add("dev.app.example");
		sValidHost.add("dev.app-cn.example");
		
		
		sValidScheme.add("http");
		sValidScheme.add("https");
		sValidScheme.add("sytarex");
	}
	
	/**
	 * 验证是否有效的URI
	 */
	public static boolean isValidUri(Uri uri){
		
		// A null uri is rejected before any accessor is called.
		if (uri == null){
			return false;
		}
		
		String scheme = uri.getScheme();
		String host = uri.getHost();
		
		if (!TextUtils.isEmpty(scheme)){
			scheme = scheme.toLowerCase();
		}
		
		if (!TextUtils.isEmpty(host)){
			host = host.toLowerCase();
		}
		
		return TextUtils.equals("sytarex", scheme)||(sValidHost.contains(host)&&sValidScheme.contains(scheme));
		
		
	}
	
	public static String getAction(Uri uri){
		String action = null;
		if (isValidUri(uri)){
			 action = uri.getQueryParameter(PARAM_ACTION);
		}
		
		return action;
	}
	
	/**
	 * Returns null for an invalid URI. On a valid one, each field is null when its parameter is
	 * absent.
	 */
	public static CodeItem decodeUri(Uri uri){
		CodeItem cItem = null;
		if (isValidUri(uri)){
			cItem = new CodeItem();
			cItem.action = uri.getQueryParameter(PARAM_ACTION);
			cItem.sytarex_code = uri.getQueryParameter(PARAM_SYTAREX_CODE);
		}
		return cItem;
	}
	
	public static class CodeItem{
		public String action;
		public String sytarex_code;
	}
	
	
}
