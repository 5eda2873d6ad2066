/*
 * User detail response whose data holds both a User and a Company, beside the inherited code and
 * message.
 */
package com.sytarex.android.api.model;

import com.sytarex.android.model.Company;
import com.sytarex.android.model.User;

public class UserInfoResult extends ResponseResult {
    public UserInfo data;
    
    public class UserInfo {
        public User user;
        public Company company;
    }
}
