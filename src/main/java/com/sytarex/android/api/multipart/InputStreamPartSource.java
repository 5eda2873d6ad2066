/*
 * PartSource backed by one already-open stream, with a name and length supplied by the caller. The
 * length is reported as given and never measured.
 */
package com.sytarex.android.api.multipart;

import java.io.InputStream;

public class InputStreamPartSource implements PartSource {

    private String fileName;
    private long length;
    private InputStream data;
    
    /**
     * 
     * @param fileName The file name
     * @param data The File data
     * @param length The File length
     */
    public InputStreamPartSource(final String fileName, final InputStream data, final long length) {
        super();
        this.fileName = fileName;
        this.data = data;
        this.length = length;
    }


    public long getLength() {
        return this.length;
    }


    public String getFileName() {
        return this.fileName;
    }


    public InputStream createInputStream() {
        // Returns the same stream on every call, so bytes read by one consumer are gone for the
        // next. That is why isRepeatable reports false.
        return this.data;
    }


    @Override
    public boolean isRepeatable() {
        return false;
    }

}
