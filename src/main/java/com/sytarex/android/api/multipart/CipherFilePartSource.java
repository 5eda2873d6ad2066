/*
 * FilePartSource that passes the file's bytes through a Cipher, so the stream yields transformed
 * content. When the cipher is null, a NullCipher passes bytes through unchanged. The transformed
 * size can differ from the file size, so getLength reads one whole transformed stream and caches
 * the byte count. That read opens its own stream through createInputStream, separate from the one
 * used to send the data.
 */
package com.sytarex.android.api.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NullCipher;

public class CipherFilePartSource extends FilePartSource {

    /**
     * -1 means not yet measured; any other value is the cached transformed length.
     */
    private long length = -1;
    private Cipher cipher;
    
    public CipherFilePartSource(File file, Cipher cipher) throws FileNotFoundException {
        super(file);
        this.cipher = cipher;
    }

    public CipherFilePartSource(final String fileName, 
            final File file, Cipher cipher) throws FileNotFoundException {
        super(fileName, file);
        this.cipher = cipher;
    }

    @Override
    public InputStream createInputStream() throws IOException {
        InputStream inputStream = super.createInputStream();
        if (cipher == null) {
            // Wrapping even without a cipher keeps the returned type a CipherInputStream in both
            // branches.
            return new CipherInputStream(inputStream, new NullCipher());
        }
        return new CipherInputStream(inputStream, cipher);
    }
    
    @Override
    public long getLength() {
        // The ciphered length is only known after reading the whole stream once
        if (this.length == -1) {
            byte[] buffer = new byte[1024];
            int total = 0;

            InputStream input = null;
            try {
                input = createInputStream();
                int current = input.read(buffer);
                // read returns -1 at end of stream, which ends the loop; a return of 0 adds
                // nothing to total.
                while (current >= 0) {
                    total += current;
                    current = input.read(buffer);
                }
                this.length = total;
            } catch (IOException ioe) {
                // A read failure caches nothing and gives -1, an unknown length; a later call
                // measures again.
                this.length = -1L;
            } finally {
                try {
                    // If createInputStream threw, input is still null here; the resulting
                    // NullPointerException is caught and ignored below.
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return length;
    }
}
