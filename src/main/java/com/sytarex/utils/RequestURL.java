/*
 * Maps each request kind to its relative endpoint path, returned by getRequestURL without any host
 * prefix.
 */
package com.sytarex.utils;

public enum RequestURL {

  login("/login/signinInterface/"),
  space("/space/spaceInterface/"),
  ;

  private final String requestURL;

  private static final String name_space = "http://app.example";

  private RequestURL(final String requestURL) {
    this.requestURL = requestURL;
  }

  public String getRequestURL() {
    return requestURL;
  }
}
