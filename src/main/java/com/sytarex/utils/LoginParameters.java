/*
 * Pairs each login field with its request parameter name, returned by getParameter; EMAIL maps to
 * "mail".
 */
package com.sytarex.utils;

public enum LoginParameters {

	EMAIL("mail"), PASSWORD("password");

	private final String parameter;

	private LoginParameters(final String parameter) {
		this.parameter = parameter;
	}

	public String getParameter() {
		return parameter;
	}
}
