package com.sytarex.android.api.model;

import java.util.List;

public class FileListResult extends ResponseResult{
	public FileDetail data;
	
	/**
	 * Only lists is public; the paging counters have no accessors.
	 */
	public class FileDetail{
		public List<FileInfo> lists;
		
		/**
		 *    Current page of pagination
		 */
		int current_page;
		
		/**
		 * Full length of the result list
		 */
		int total;
		
		/**
		 * The last page of pagination
		 */
		int last_page;
	}
}
