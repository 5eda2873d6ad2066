/*
 * Shared event action names, the extra key that carries a new row's URI, and cache folder names
 * used by the upload service and its provider.
 */
package com.sytarex.android.service.trans;

public interface IUploadServiceDef {
    public static final String EVENT_ADD_VIDEO = "event:add_video";
    public static final String EVENT_DELETE_VIDEO = "event:delete_video";

    public static final String EXTRA_VIDEO_URL = "extra_video_url";
    public static final String CACHE_VIDEO_FOLDER = "video";
    public static final String CACHE_THUMB_FOLDER = "thumb";
}
