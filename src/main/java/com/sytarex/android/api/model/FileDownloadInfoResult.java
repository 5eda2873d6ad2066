/*
 * Puts a FileDownloadInfo in data, beside ResponseResult's code and message.
 */
package com.sytarex.android.api.model;

public class FileDownloadInfoResult extends ResponseResult {
	public FileDownloadInfo data;
}
