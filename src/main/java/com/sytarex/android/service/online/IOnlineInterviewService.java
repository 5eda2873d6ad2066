/*
 * Declares the online interview operations: room lookup and authorization, account and
 * temporary-user login, temporary room creation, file listing and PDF download, each reporting
 * through a callback, plus cancel, logout and current-user access.
 */
package com.sytarex.android.service.online;

import com.sytarex.android.model.User;
import com.sytarex.android.service.ICallback;

public interface IOnlineInterviewService {
    public int getRoomInfo(String uname, String roomPsw, ICallback callback);

    public int checkRoomAuth(String roomName, String roomType, String password, ICallback callback);

    public int login(String email, String passwd, ICallback callback);

    public int loginTempUser(ICallback callback);

    public int createTempRoom(String type, ICallback callback);

    public int getRoomType(String roomID, ICallback callback);

    public int getFileList(ICallback callback);

    /**
     * Unlike the other callback operations it returns no id, so a download cannot be handed to
     * cancelAction.
     */
    public void downloadPDF(String fileId, ICallback callback);


    public boolean cancelAction(int id);

    public void logout();

    public User getUser();

}
