/*
 * Holds the API client's constants: two flags read from system properties when the class loads,
 * request parameter names, and endpoint URLs. Each URL is built by joining the HTTPS scheme,
 * API_HOST and path pieces. All URI fields are computed once during class initialization, after
 * the static block has assigned API_HOST. Being protected, they are readable by classes in this
 * package and by subclasses.
 */
package com.sytarex.android.api;

import com.sytarex.utils.SystemProperties;

public class SytarexApiDefines {

	/**
	 * Defaults to false when the sytarex.debug property is absent.
	 */
	public static final boolean DEBUG = SystemProperties.getBoolean("sytarex.debug", false);
	/**
	 * Defaults to true when the sytarex.internal property is absent.
	 */
	public static final boolean REQUEST_INTERNAL = SystemProperties
			.getBoolean("sytarex.internal", true);

	protected static final String HTTPS = "https://";
	protected static final String HTTP = "http://";

	protected static final String PARAM_CANDIDATE_INTERVIEW_ID = "candidate_interview_id";
	protected static final String PARAM_INTERVIEW_ID = "interview_id";
	protected static final String PARAM_INTERVIEW_STATUS = "interview_status";
	protected static final String PARAM_QUESTION_ID = "question_id";
	protected static final String PARAM_LENGTH = "length";
	protected static final String PARAM_VIDEO = "video";
	protected static final String PARAM_SET_COOKIE = "Set-Cookie";
	protected static final String PARAM_EMAIL = "email";
	protected static final String PARAM_PASSWORD = "password";
	protected static final String PARAM_ROOM_NAME = "roomName";
	protected static final String PARAM_ROOM_TYPE = "room_type";
	protected static final String PARAM_ROOM_PASSWORD = "roomPass";
	protected static final String PARAM_INVITE_CODE = "invite_code";
	protected static final String PARAM_CATEGORY = "category";
	protected static final String PARAM_SYSTEM = "system";
	
	/**
	 * Snake-case spellings of the room name and password keys, kept beside the camelCase roomName
	 * and roomPass keys above.
	 */
	protected static final String PARAM_ROOM_NAME_NEW = "room_name";
	protected static final String PARAM_ROOM_PASSWORD_NEW = "room_password";
	
	
	
	protected static final String PARAM_PAGE = "page";
	protected static final String PARAM_FILE_ID = "fid";
	protected static final String PARAM_CID = "cid";
	

	protected static final String STATUS_SUCCESS = "success";
	protected static final String SYSTEM_ANDROID = "android";

	/**
	 * A blank final, so it must be assigned exactly once in the static block. It is declared above
	 * the URI fields, which read it during class initialization.
	 */
	protected static final String API_HOST;
	static {
		if (REQUEST_INTERNAL) {
		}
		API_HOST = "service.example";
	}

	protected static final String PATH_API_V1 = "/api/v1";

	protected static final String PATH_INTERVIEW = "/interview";
	protected static final String PATH_MOBILE = "/mobile";
	protected static final String PATH_STATUS = "/status";
	protected static final String PATH_DOCUMENT = "/document";

	protected static final String PATH_AUTH = "/auth";
	protected static final String PATH_USER = "/user";
	protected static final String PATH_ROOM = "/room";


	protected static final String URI_GET_DETAIL = HTTPS + API_HOST
			+ PATH_INTERVIEW + "/detail";
	protected static final String URI_UPLOAD_VIDEO = HTTPS + API_HOST
			+ PATH_INTERVIEW + "/upload";
	protected static final String URI_DISABLE_INVITE_CODE = HTTPS + API_HOST
			+ PATH_INTERVIEW + "/disable_invite_code";
	protected static final String URI_UPDATE_STATUS = HTTPS + API_HOST
			+ PATH_INTERVIEW + PATH_STATUS + "/update";
	protected static final String URI_ROOM_INFO = HTTPS + API_HOST
			+ PATH_MOBILE + "/room_info";
	
	protected static final String URI_FILE_LIST = HTTPS + API_HOST
			+ PATH_DOCUMENT + "/paging";
	protected static final String URI_FILE_INFO = HTTPS + API_HOST
			+ PATH_DOCUMENT + "/info";
	protected static final String URI_FILE_DELETE = HTTPS + API_HOST
			+ PATH_MOBILE + "/delete";
	

	protected static final String URI_LOGIN = HTTPS + API_HOST + PATH_AUTH
			+ "/login_mobile";
	protected static final String URI_V1_LOGIN = HTTPS + API_HOST
			+ PATH_API_V1 + "/login";
	protected static final String URI_V1_TOURIST_LOGIN = HTTPS + API_HOST
			+ PATH_API_V1 + "/tourist/login";
	protected static final String URI_V1_REFRESH_TOKEN = HTTPS + API_HOST
			+ PATH_API_V1 + "/refresh_api_token";

	protected static final String URI_ROOM_TYPE = HTTPS + API_HOST + PATH_ROOM
			+ "/type";
	
	protected static final String URI_CHECK_AUTH = HTTPS + API_HOST + PATH_ROOM
			+ "/auth";
	
	protected static final String URI_USER_DETAIL = HTTPS + API_HOST + PATH_USER
			+ "/detail";
	protected static final String URI_CREATE_TEMP_ROOM = HTTPS + API_HOST + PATH_INTERVIEW
			+ "/multi_create";

}
