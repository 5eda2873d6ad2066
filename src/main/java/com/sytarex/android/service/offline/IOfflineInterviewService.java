/*
 * Operations of the offline interview service; the calls that take a callback return an action id
 * that can later be passed to cancelAction.
 */
package com.sytarex.android.service.offline;

import com.sytarex.android.service.ICallback;

public interface IOfflineInterviewService {

    // Done with OfflineInterview obj result.
    public int getInterview(String inviteCode, ICallback callback);

    public int uploadVideo(String questionID, String videoID);

    public String getSavePath(String questionID);
    
    public int disableInterview(String inviteCode, ICallback callback);
    
    public boolean cancelAction(int actionId);

}
