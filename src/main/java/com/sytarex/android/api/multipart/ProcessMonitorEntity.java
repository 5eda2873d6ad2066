package com.sytarex.android.api.multipart;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity and reports the bytes written (outgoing) or read (incoming) to the listener.
 * A null listener reports nothing.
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
        listener.start(getContentLength());
        super.writeTo(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                listener.sended(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.sended(1);
            }
        });
    }

    @Override
    public InputStream getContent() throws IOException {
        InputStream in = super.getContent();
        if (outgoing || listener == null || in == null) {
            return in;
        }
        listener.start(getContentLength());
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    listener.received(1);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    listener.received(n);
                }
                return n;
            }
        };
    }
}
