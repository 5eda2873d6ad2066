/*
 * Serializes any subclass instance, with all its fields, to JSON through Gson.
 */
package com.sytarex.android.apprtc.model;

import com.google.gson.Gson;

public class BaseModel {

    public String toJsonString(Gson gson) {
        return gson.toJson(this);
    }
}
