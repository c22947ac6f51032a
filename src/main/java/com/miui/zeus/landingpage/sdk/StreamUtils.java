/*
 * Reads a stream fully into a byte array and closes streams while ignoring close errors.
 */
package com.miui.zeus.landingpage.sdk;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Always closes the stream, even when a read throws, so the caller must not use it afterwards.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream. A return of 0 just loops again.
            while ((count = in.read(buffer)) != -1) {
                // Writes only count bytes, because the last read usually fills only part of the
                // buffer.
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            close(in);
        }
    }

    /**
     * Null is allowed. A failure while closing is ignored, so it never hides the exception from
     * readBytes.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
