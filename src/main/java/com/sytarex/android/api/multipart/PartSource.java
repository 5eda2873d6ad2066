package com.sytarex.android.api.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {

    /**
     * Gets the number of bytes contained in this source.
     *
     * @return a value >= 0
     */
    long getLength();
    
    /**
     * Gets the name of the file this source represents.
     *
     * @return the file name
     */
    String getFileName();
    
    /**
     * Creates a new InputStream for reading this source.  This method can be
     * called more than once and should therefore return a new stream every
     * time.
     *
     * @return The new InputStream.
     *
     * @throws IOException 
     *             if an IO problem occurs
     */
    InputStream createInputStream() throws IOException;
    
    /**
     * Tells whether createInputStream can be called again to get a fresh stream.
     * InputStreamPartSource answers false because it returns a single stream.
     */
    boolean isRepeatable();
    
}
