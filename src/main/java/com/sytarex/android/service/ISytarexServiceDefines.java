/*
 * Name constants for the offline interview, online interview and offline trans services.
 */
package com.sytarex.android.service;

public interface ISytarexServiceDefines {
	public static final String OFFLINE_INTERVIEW_SERVICE = "offline_interview";
	public static final String ONLINE_INTERVIEW_SERVICE = "online_interview";
	public static final String OFFLINE_TRANS_SERVICE = "offline_trans";

}
