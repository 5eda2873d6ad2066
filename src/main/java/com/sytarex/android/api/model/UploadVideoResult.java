/*
 * Upload response whose data holds an OfflineInterview; data and its type are package-private,
 * with no accessor.
 */
package com.sytarex.android.api.model;

import com.sytarex.android.model.OfflineInterview;

public class UploadVideoResult  extends ResponseResult {
   
    Data data;
    
    class Data {
        OfflineInterview interview;
    }
}
