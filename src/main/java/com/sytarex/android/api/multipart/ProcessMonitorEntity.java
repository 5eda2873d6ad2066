/*
 * When writing, swaps the stream handed to the wrapped entity for a counting one, so the wrapped
 * entity's own writeTo drives the listener.
 */
package com.sytarex.android.api.multipart;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an outgoing entity and reports the bytes written to the listener. An incoming entity, or
 * one without a listener, reports nothing: SytarexApi counts a download's bytes as it saves them.
 */
public class ProcessMonitorEntity extends HttpEntityWrapper {

    private final ITransferListener listener;
    private final boolean outgoing;

    public ProcessMonitorEntity(HttpEntity entity, ITransferListener listener, boolean outgoing) {
        super(entity);
        this.listener = listener;
        this.outgoing = outgoing;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (!outgoing || listener == null) {
            super.writeTo(out);
            return;
        }
        // Resets the listener's counts; total is -1 when the wrapped entity's length is unknown.
        listener.start(getContentLength());
        super.writeTo(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // out here is the FilterOutputStream's field, the stream passed in. Writing the
                // whole chunk to it avoids the byte-by-byte default and reports len once.
                out.write(b, off, len);
                listener.sent(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.sent(1);
            }
        });
    }
}
