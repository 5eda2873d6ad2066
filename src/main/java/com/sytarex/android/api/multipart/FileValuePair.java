/*
 * Name-value pair whose value is a File, so a file can sit among ordinary form parameters.
 * getValue reports only the file's name, and getFile gives the File itself. equals and hashCode
 * both use the name and the File, which keeps them consistent.
 */
package com.sytarex.android.api.multipart;

import android.text.TextUtils;

import java.io.File;

import org.apache.http.NameValuePair;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.LangUtils;

public class FileValuePair implements NameValuePair,Cloneable{
    
    private final String name;
  

    private final File file;

     public FileValuePair(String name,File file) {
        super();
         this.name = name;
         this.file = file;
    }

     public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.file.getName();
    }
    
    public File getFile() {
        return this.file;
    }

    public String toString() {
        // Sizes the buffer to the exact output. For name "video" and path "/a/b.mp4" this is 5 + 8
        // + 12 = 25, where the 12 covers "=File[path=" (11) and "]" (1). The output is then
        // "video=File[path=/a/b.mp4]".
        int len = this.name.length();
        if (this.file != null) {
           len += this.file.getPath().length() + 12;      
           
        }
        CharArrayBuffer buffer = new CharArrayBuffer(len);
        
        buffer.append(this.name);
        if (this.file != null) {
            buffer.append("=File[path=");
            buffer.append(this.file.getPath());
            buffer.append("]");
        }
        return buffer.toString();
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (this == object) return true;
        if (object instanceof FileValuePair) {
            FileValuePair that = (FileValuePair) object;
            // Both helpers treat two nulls as equal; File equality compares paths.
            return TextUtils.equals(this.name, that.name)
              && LangUtils.equals(this.file, that.file);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Folds in the same two fields that equals compares, so equal pairs get equal hashes.
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, this.name);
   
        hash = LangUtils.hashCode(hash, this.file);
        return hash;
    }
    
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies shallowly, so the clone shares the same File.
        return super.clone();
    }

}
