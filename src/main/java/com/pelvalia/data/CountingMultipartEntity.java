/*
 * Wraps the output stream during writeTo, so every byte written is counted and the running total
 * is passed, with the content length, to an optional listener.
 */
package com.pelvalia.data;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports to its listener how many of its bytes have been written.
 */
public class CountingMultipartEntity extends MultipartEntity {

    public interface UploadingProgressListener {
        void onTransferred(long transferred, long size);
    }

    private final UploadingProgressListener mListener;

    public CountingMultipartEntity(UploadingProgressListener listener) {
        mListener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // Read once before writing; each call to writeTo starts its own count at zero.
        final long size = getContentLength();
        super.writeTo(new FilterOutputStream(out) {
            private long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The bytes go to the wrapped stream in one call and then their whole count is
                // reported; e.g. a 4096-byte chunk after 8192 bytes reports 12288.
                out.write(b, off, len);
                report(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                report(1);
            }

            private void report(int count) {
                transferred += count;
                if (mListener != null) {
                    mListener.onTransferred(transferred, size);
                }
            }
        });
    }
}
