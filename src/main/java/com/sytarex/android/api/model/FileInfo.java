/*
 * Serializable file record whose package-private fields are read through getters; status has no
 * getter.
 */
package com.sytarex.android.api.model;

import java.io.Serializable;

public class FileInfo implements Serializable {
	
	String fid;
	
	String filename;
	
	String time;
	
	String filelink;
	
	String status;

	public String getFid() {
		return fid;
	}

	public String getFileName() {
		return filename;
	}

	public String getTime() {
		return time;
	}

	public String getFilelink() {
		return filelink;
	}
}
