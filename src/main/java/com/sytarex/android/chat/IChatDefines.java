/*
 * Firebase root locations for room chat messages and shared-file records.
 */
package com.sytarex.android.chat;

public interface IChatDefines {
    /**
     * Chat的读取地址，
     */
    String URI_FIRE_BASE_CHAT = "https://sample-app.firebaseio.example/chat/";
    String URI_FIRE_BASE_SHARE = "https://sample-app.firebaseio.example/sharefile/";
}
