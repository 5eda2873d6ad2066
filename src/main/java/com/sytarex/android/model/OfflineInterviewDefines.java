/*
 * Shared constants: interview type tags, millisecond durations, help links and intent extra keys.
 */
package com.sytarex.android.model;

public interface OfflineInterviewDefines {
    String TYPE_SAMPLE = "SAMPLE";
    String TYPE_CONVERSATION = "CONVERSATION";
    String TYPE_OFFLINE = "OFFLINE";
    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms. The int products stay in range before
     * widening to long, and DAY multiplies the long HOUR.
     */
    long HOUR = 1000 * 60 * 60;
    long DAY = HOUR * 24;
    long MINUTE = 1000 * 60;
    long SECOND = 1000;
    String URL_HELP = "http://help.sample-app.example";
    String URL_LEGAL = URL_HELP + "/a_privacy.html";
    String EXTRA_INTERVIEW = "extra_interview";
    String EXTRA_QUESTION_INDEX = "extra_question_index";
}
