/*
 * Interview states keyed by integer codes, with a static lookup from code to constant.
 */
package com.sytarex.android.model;

import java.util.HashMap;

public enum InterviewStatus {

    Started(0),
    Starting(1);

    private final int statusCode;

    InterviewStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Filled once from values() in the static block below, and sized for the two constants.
     */
    private static HashMap<Integer, InterviewStatus> codeValueMap = new HashMap<Integer, InterviewStatus>(2);

    static {
        for (InterviewStatus type : InterviewStatus.values()) {
            codeValueMap.put(type.statusCode, type);
        }
    }

    /**
     * Returns null for codes other than 0 and 1. The int argument is autoboxed to find the Integer
     * key.
     */
    public static InterviewStatus getInstanceFromCodeValue(int codeValue) {
        return codeValueMap.get(codeValue);
    }
}
