/*
 * Download details for one file; only the url field is exposed, through getDownloadUrl.
 */
package com.sytarex.android.api.model;

public class FileDownloadInfo {
	String filename;
	String fid;
	String url;
	public String getDownloadUrl() {
		return url;
	}
}
