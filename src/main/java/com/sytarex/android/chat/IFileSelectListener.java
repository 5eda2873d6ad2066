/*
 * Callback that receives the FileInfo of a file the user picked.
 */
package com.sytarex.android.chat;

import com.sytarex.android.api.model.FileInfo;

public interface IFileSelectListener {
    void onFileSelected(FileInfo info);
}
