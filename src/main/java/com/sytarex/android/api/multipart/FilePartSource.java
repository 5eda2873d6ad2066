/*
 * Checks the file when constructed, then serves its length, name and fresh streams to the
 * multipart body built around it.
 */
package com.sytarex.android.api.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Part source over a file on disk; each createInputStream opens it anew.
 */
public class FilePartSource implements PartSource {

    private final File file;
    private final String fileName;

    public FilePartSource(File file) throws FileNotFoundException {
        this(null, file);
    }

    /**
     * A null fileName sends the file's own name.
     */
    public FilePartSource(final String fileName, final File file) throws FileNotFoundException {
        // Checked here so that a missing, directory or unreadable path fails when the part is
        // built, not while the body is written.
        if (!file.isFile()) {
            throw new FileNotFoundException("File is not a normal file: " + file);
        }
        if (!file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        this.file = file;
        this.fileName = fileName != null ? fileName : file.getName();
    }

    public long getLength() {
        // Read from disk at each call, not fixed at construction.
        return file.length();
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream createInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
