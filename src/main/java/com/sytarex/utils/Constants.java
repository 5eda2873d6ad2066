/*
 * String keys shared across the app for JSON fields such as code and data, auth fields such as
 * token, session ID and API key, and request parameters for space and user identifiers.
 */
package com.sytarex.utils;

public class Constants {

  public static final String JSON_JSON = "json";

  /**
   * CONSTANTS
   */
  public static final String TOKEN_FIELD = "token";

  /**
   * Keys
   */
  public static final String SESSION_ID_FIELD = "sessionId";

  /**
   * Keys
   */
  public static final String API_KEY_FIELD = "apiKey";

  /**
   * REQUESTS
   */
  public static final String REQ_SPACE_ID = "spaceId";
  public static final String REQ_SPACE_PIN = "pin";
  public static final String REQ_USER_ID = "userId";

  public static final String JSON_CODE = "code";

  public static final String JSON_DATA = "data";
}
