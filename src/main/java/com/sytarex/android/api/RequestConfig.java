/*
 * Collects app and device details as HTTP headers once, in the constructor, and copies them onto
 * outgoing requests in setupRequest. Each value comes from ConstInfo.getValue for the given
 * context. updateUid can add the user id header later. Headers sit in a map keyed by name, so
 * adding a header under an existing name replaces the old one. HashMap iteration order decides the
 * order they are applied, not insertion order.
 */
package com.sytarex.android.api;

import android.content.Context;

import com.sytarex.utils.ConstInfo;
import com.sytarex.utils.ConstInfo.ConstKey;

import java.util.Collection;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class RequestConfig
{
    public static final String KEY_OS = "iv-os";
    public static final String KEY_OS_VERSION = "iv-ov";
    public static final String KEY_APP_VERSION = "iv-av";
    public static final String KEY_CHANNEL = "iv-ch";
    public static final String KEY_DEVICE_ID = "iv-did";
    public static final String KEY_DEVICE_NAME = "iv-dname";
    public static final String KEY_APP_ID = "iv-aid";
    public static final String KEY_LANGUAGE = "iv-lg";
    public static final String KEY_PLATFORM = "iv-p";
    public static final String KEY_USER_ID = "iv-uid";

    /**
     * Carries the same app version value as KEY_APP_VERSION, under a second header name.
     */
    public static final String KEY_OLD_APP_VERSION = "AppVersion";

    public static final String KEY_UA = "U-A";

    private static final String VALUE_OS = "android";

    /**
     * Keyed by header name, so at most one header per name is kept and sent.
     */
    private final HashMap<String, Header> mHeaders = new HashMap<String, Header>();

    public RequestConfig(Context context)
    {
        addHeader(new BasicHeader(KEY_OS, VALUE_OS));

        addHeader(new BasicHeader(KEY_APP_VERSION, ConstInfo.getValue(context,
                ConstKey.APP_VERSION)));
        addHeader(new BasicHeader(KEY_OS_VERSION, ConstInfo.getValue(context,
                ConstKey.SDK_VERSION)));
        // Same ConstKey.APP_VERSION lookup as above; both header names carry one value.
        addHeader(new BasicHeader(KEY_OLD_APP_VERSION, ConstInfo.getValue(context,
                ConstKey.APP_VERSION)));

        addHeader(new BasicHeader(KEY_CHANNEL, ConstInfo.getValue(context,
                ConstKey.CHANNEL)));
        addHeader(new BasicHeader(KEY_DEVICE_ID, ConstInfo.getValue(context,
                ConstKey.DEVICE_ID)));

        addHeader(new BasicHeader(KEY_DEVICE_NAME, ConstInfo.getValue(context,
                ConstKey.DEVICE_MODEL)));
        addHeader(new BasicHeader(KEY_APP_ID, ConstInfo.getValue(context,
                ConstKey.APP_PACKAGE)));

        addHeader(new BasicHeader(KEY_LANGUAGE, ConstInfo.getValue(context,
                ConstKey.PHONE_LANGUAGE)));
    }

    private void addHeader(Header header)
    {
        // Null headers are skipped rather than stored under a null key.
        if (null != header)
            mHeaders.put(header.getName(), header);
    }

    /**
     * Calling this again replaces the previous user id header, because the name KEY_USER_ID is the
     * map key.
     */
    public void updateUid(String uid)
    {
        addHeader(new BasicHeader(KEY_USER_ID, uid));
    }

    /**
     * Call after the constructor and after any updateUid call, since only the headers present at
     * that moment are copied.
     */
    public void setupRequest(HttpClient httpClient, HttpUriRequest httpUriRequest)
    {
        Collection<Header> headers = mHeaders.values();
        for (Header defHeader : headers)
        {
            // HttpUriRequest.addHeader appends rather than replaces, so running setupRequest twice
            // on one request sends each header twice.
            httpUriRequest.addHeader(defHeader);
        }
    }
}
