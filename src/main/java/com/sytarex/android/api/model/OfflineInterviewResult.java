/*
 * Response whose data wraps a single OfflineInterview under interview, beside the inherited code
 * and message.
 */
package com.sytarex.android.api.model;

import com.sytarex.android.model.OfflineInterview;

public class OfflineInterviewResult extends ResponseResult {
    public Data data;
    
    public class Data {
        public OfflineInterview interview;
    }
}
