/*
 * Name-value pair carrying an already-open InputStream with a filename and length, for stream
 * uploads among form parameters. getValue returns the filename. getPartSource wraps the stream in
 * an InputStreamPartSource. equals and hashCode use the name, the filename and the stream, but not
 * the length.
 */
package com.sytarex.android.api.multipart;

import android.text.TextUtils;

import java.io.InputStream;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

public class InputStreamValuePair implements NameValuePair,Cloneable{
    /** The name. */
    private final String name;

    /** The filename. */
    private final String filename;

    /** The input stream */
    private final InputStream data;

    /** The file length */
    private final long length;

     public InputStreamValuePair(final String name, final String filename, final InputStream data, 
             final long length) {
        super();
         this.name = name;
         this.filename = filename;
         this.data = data;
         this.length = length;
    }

     public String getName() {
        return this.name;
    }

    public String getValue() {
        return filename;
    }
    
    public PartSource getPartSource() {
        // Each call builds a new source, but all of them share the one stream, so only the first
        // reader sees it from the start.
        return new InputStreamPartSource(filename, data, length);
    }
   
    public String toString() {
        // A null name throws NullPointerException in the StringBuilder constructor.
        StringBuilder buffer = new StringBuilder(name);
                
        // The file part is added only when both filename and data are set. For name "video" and
        // filename "a.mp4" the result is "video=File[name=a.mp4, data=" plus the stream's own
        // toString plus "]".
        if (filename != null && data != null) {
            buffer.append("=File[name=");
            buffer.append(filename);
            buffer.append(", data=");
            buffer.append(data);
            buffer.append("]");
        }
        return buffer.toString();
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (this == object) return true;
        if (object instanceof InputStreamValuePair) {
            InputStreamValuePair that = (InputStreamValuePair) object;
            return TextUtils.equals(this.name, that.name)
              && TextUtils.equals(this.filename, that.filename)
              && LangUtils.equals(this.data, that.data);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, this.name);
        hash = LangUtils.hashCode(hash, this.filename);
        hash = LangUtils.hashCode(hash, this.data);
        return hash;
    }
    
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same stream object.
        return super.clone();
    }

}
