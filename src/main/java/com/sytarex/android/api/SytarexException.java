/*
 * Checked exception carrying a numeric error code and message; isAuthExpired compares the code
 * with ERROR_AUTH_EXPIRED from IErrorCode.
 */
package com.sytarex.android.api;

public class SytarexException extends Exception implements IErrorCode
{
    private int    mErrorCode;
    private String mErrorMessage;

    public SytarexException(int code, String message)
    {
        mErrorCode = code;
        // The message is kept only here, not passed to Exception, so getMessage returns null; read
        // it through getErrorMessage.
        mErrorMessage = message;
    }

    public boolean isAuthExpired()
    {
        return mErrorCode == ERROR_AUTH_EXPIRED;
    }

    public int getErrorCode()
    {
        return this.mErrorCode;
    }

    public String getErrorMessage()
    {
        return this.mErrorMessage;
    }
}
