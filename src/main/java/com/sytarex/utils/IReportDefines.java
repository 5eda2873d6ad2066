/*
 * Event-name strings for reporting profile, demo and help views, recording start and stop, offline
 * start and temporary conversations.
 */
package com.sytarex.utils;

public interface IReportDefines {

    String EVENT_VIEW_PROFILE = "VIEW_PROFILE";
    String EVENT_VIEW_DEMO = "VIEW_DEMO";
    String EVENT_VIEW_HELP = "VIEW_HELP";

    String EVENT_START_RECORD = "START_RECORD";
    String EVENT_STOP_RECORD = "STOP_RECORD";

    String EVENT_START_OFFLINE = "START_OFFLINE";
    String EVENT_TEMP_CONVERSATION = "TEMP_CONVERSATION";
}
