/*
 * Static helpers over the app's default SharedPreferences, with typed getters, setters, removal
 * and clearing. The preferences and the Context are looked up on first use and cached in static
 * fields, so SytarexApplication.getInstance must return a usable context before the first call.
 * Setters skip and log a null or empty key and write with apply. apply updates the in-memory
 * instance at once and saves to disk later, so reads through getPrefs see the new value
 * immediately.
 */
package com.sytarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sytarex.android.SytarexApplication;

import java.util.ArrayList;

public class SharedPrefsUtils {

  private static final String TAG = SharedPrefsUtils.class.getSimpleName();

  private static SharedPreferences mPrefs;
  private static Context mContext;

  /**
   * Default returned by getString(key) when the key is absent.
   */
  public static final String EMPTY_STRING = "";

  /**
   * Keys under which the signed-in user's profile fields are stored.
   */
  public static final String USER_ID = "id";
  public static final String USER_TOKEN = "token";
  public static final String USER_NAME = "name";
  public static final String USER_EMAIL = "email";
  public static final String USER_PASS = "pass";

  public static final String USER_CREATE_TIME = "create_time";

  public static final String USER_LOCATION = "location";

  public static final String USER_PID = "pid";

  public static final String USER_COMPANY = "company";

  public static final String USER_MYSPACE_ID = "myspace_id";
  public static final String USER_MYSPACE_PIN = "myspace_pin";

  public static final String USER_PICTURE = "picture";

  public static final String USER_PLATFORM = "platform";

  /**
   * Get Methods
   */
  public static String getString(String key) {
    return getString(key, EMPTY_STRING);
  }

  public static String getString(String key, String defVal) {
    return getPrefs().getString(key, defVal);
  }

  public static int getInt(String key) {
    // A missing key yields -1, which cannot be told apart from a stored -1; use contains to check.
    return getInt(key, -1);
  }

  public static int getInt(String key, int defVal) {
    return getPrefs().getInt(key, defVal);
  }

  public static long getLong(String key, long defVal) {
    return getPrefs().getLong(key, defVal);
  }

  public static boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(String key, boolean defVal) {
    return getPrefs().getBoolean(key, defVal);
  }

  /**
   * VALIDATION METHODS
   */
  private static boolean isKeyNonNull(String key) {
    // Rejects both null and "", so an empty key never reaches the editor.
    return (key != null && !(key.isEmpty()));
  }

  /**
   * Set Methods
   */

  public static void putInt(String key, int value) {
    if (isKeyNonNull(key)) {
      getPrefs().edit()
              .putInt(key, value)
              .apply();
    } else {
      Log.e(TAG, "putInt - Key is Null or Empty. Will not add value:" + value);
    }
  }

  public static void putLong(String key, long value) {
    if (isKeyNonNull(key)) {
      getPrefs().edit()
              .putLong(key, value)
              .apply();
    } else {
      Log.e(TAG, "putLong - Key is Null or Empty. Will not add value:" + value);
    }
  }

  public static void putString(String key, String value) {
    if (isKeyNonNull(key)) {
      getPrefs().edit()
              .putString(key, value)
              .apply();
    } else {
      Log.e(TAG, "putString - Key is Null or Empty. Will not add value:" + value);
    }
  }

  public static void putBoolean(String key, boolean value) {
    if (isKeyNonNull(key)) {
      getPrefs().edit()
              .putBoolean(key, value)
              .apply();
    } else {
      Log.e(TAG, "putBoolean - Key is Null or Empty. Will not add value:" + value);
    }
  }

  /**
   *
   * @param key
   *      Value of Key to delete
   */
  public static void remove(String key) {
    // Unlike the put methods, this applies no key check.
    getPrefs().edit()
            .remove(key)
            .apply();
  }

  /**
   *
   * @param keys
   *      Values of Keys to delete
   */
  public static void remove(ArrayList<String> keys) {
    // A null list is ignored, and all removals share one editor and are applied together.
    if (keys != null) {
      SharedPreferences.Editor editor = getPrefs().edit();
      for (String key : keys) {
        editor.remove(key);
      }
      editor.apply();
    }
  }

  public static void clearAll() {
    // Wipes every key in the default preferences, including keys not named in this class.
    getPrefs().edit().clear().apply();
  }

  /**
   *
   * @param key The Key to find
   * @return True if exists
   */
  public static boolean contains(String key) {
    return getPrefs().contains(key);
  }

  public static SharedPreferences getPrefs() {
    // The first call creates the preferences from getContext, and later calls return the cached
    // instance.
    if (mPrefs == null) {
      mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }
    return mPrefs;
  }

  public static Context getContext() {
    if (mContext == null) {
      // Caches whatever SytarexApplication.getInstance returns at the first access.
      mContext = SytarexApplication.getInstance();
    }
    return mContext;
  }
}
