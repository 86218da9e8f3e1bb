/*
 * Copies a stream to its end in 4096-byte chunks; neither stream is closed here, so the caller
 * owns both.
 */
package com.ixdanex.finger.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    public static void streamCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    public static ByteArrayOutputStream readToEnd(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        streamCopy(in, out);
        // An empty input gives an empty buffer; the result holds the whole stream in memory.
        return out;
    }
}
