/*
 * Column names of the upload table and the integer codes stored in them. STATUS holds one of the
 * STATUS_ values and ERROR_CODE one of the ERROR_ values. NET_TYPE holds one of the NET_TYPE_
 * values, which OfflineTransService picks from its only3g flag.
 */
package com.sytarex.android.service.trans;

public interface IVideoDefines {

    public static final String STATUS = "status";
    public static final String DEST_STATUS = "dest_status";
    public static final String NET_TYPE = "net_status";
    public static final String QUESTION_ID = "question_id";
    public static final String INTERVIEW_ID = "interview_id";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String FILE_SIZE = "file_size";
    public static final String CURRENT_SIZE = "current_size";
    public static final String CREATE_TIME = "create_time";
    public static final String ERROR_CODE = "error_code";
    public static final String TITLE = "title";
    
    public static final int STATUS_FINISH = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_WAITING= 2;
    public static final int STATUS_FAILED = 3;
    
    public static final int ERROR_FILE_NOT_EXIST = 1;
    public static final int ERROR_FILE_ERROR = 2;
    
    public static final int NET_TYPE_ALL = 1;
    public static final int NET_TYPE_WIFI = 0;
}
