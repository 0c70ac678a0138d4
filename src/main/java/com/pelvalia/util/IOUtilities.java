package com.pelvalia.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Stream helpers.
 */
public class IOUtilities {

    /**
     * 8 KiB per copy.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    /**
     * Copies until end of stream; neither stream is flushed or closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static String readString(InputStream in) throws IOException {
        return Util.getInputString(in);
    }

    /**
     * A channel over a network stream may return fewer bytes than asked for, so this reads until
     * the buffer is full or the stream ends.
     */
    public static void readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        // Stops when the buffer is full or read returns -1 at end of stream; in the second case
        // the caller sees hasRemaining() still true.
        while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
        }
    }
}
