/*
 * Contract for queueing a local video file for upload.
 */
package com.sytarex.android.service.trans;

public interface IOfflineTransService {
    public boolean uploadItem(boolean only3g, String qID, String iID, String path,String title);
}
