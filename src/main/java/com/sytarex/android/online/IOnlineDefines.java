/*
 * Shared string constants: server endpoints, intent and argument keys, and the room type and
 * category values that OnlineInputActivity compares with room info from the service.
 */
package com.sytarex.android.online;

public interface IOnlineDefines {
	String ROLE_OFFER = "offer";
	String ROLE_ANSWER = "answer";
	String WS_JANUS = "wss://mediaserver.example:9797";
	String KEY_ACTION = "action";
	String FULL_USER_ID = "0";
	String ROOM_URL = "wss://rooms.example:3600/media";
	
	String EXTRA_ROOMID = "EXTRA_ROOMID";
	String EXTRA_CONVERSATION_TYPE = "EXTRA_CONVERSATION_TYPE";
	String EXTRA_USER = "EXTRA_USER";
	
	/**
	 * The activity matches these against a room's category with contains, not equality.
	 */
	String TYPE_AUDIO_CONVERSATION = "audio";
	String TYPE_VIDEO_CONVERSATION = "video";
	
	String TYPE_PERMANENT = "permanent";
	String TYPE_TEMPORARY = "temporary";
	
	String CATEGORY_MULTI_AUDIO = "multi_audio";
	String CATEGORY_MULTI_VIDEO = "multi_video";
	String CATEGORY_SIMPLE_AUDIO = "simple_video";
	String CATEGORY_SIMPLE_VIDEO = "simple_video";
	
	/**
	 * FileListFragment reads its serializable file list from its arguments under this key.
	 */
	String EXTRA_FILE_LIST = "EXTRA_FILE_LIST";
}
