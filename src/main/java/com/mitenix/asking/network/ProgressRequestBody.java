/*
 * Sends a file as a request body and reports progress to a listener on the main thread. writeTo
 * streams the file in chunks and posts a ProgressRung after each one. Each rung reports the
 * running byte count and calls onComplete once that count reaches the file length. With a null
 * listener the file still uploads, just without callbacks.
 */
package com.mitenix.asking.network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ProgressRequestBody extends RequestBody {

    private File file;
    private ProgressRequestBody.ProgressListener listener;
    private String mimeType;

    public interface ProgressListener {
        void onProgress(long bytesWritten, long totalBytes);
        void onComplete();
    }

    public ProgressRequestBody(final File file, final ProgressRequestBody.ProgressListener listener, String mimeType){
        this.file = file;
        this.listener = listener;
        this.mimeType = mimeType;
    }

    @Override
    public long contentLength() {
        // This must match the number of bytes writeTo sends; both are read from the same file.
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(this.mimeType);
    }

    @Override
    public void writeTo(okio.BufferedSink sink) throws IOException {
        long fileLength = file.length();
        // With 2048-byte chunks, a 5000-byte file is typically sent as 2048, 2048 and 904 bytes,
        // posting progress at 2048, 4096 and 5000.
        byte[] buffer = new byte[2048];
        long uploaded = 0;


        try (FileInputStream in = new FileInputStream(file)) {
            // writeTo runs on whatever thread sends the request, so the callbacks are posted to
            // the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            int read;
            // An empty file leaves the loop at once, so no progress or completion is ever posted
            // for it.
            while ((read = in.read(buffer)) != -1) {

                //update progress on UI thread
                uploaded += read;
                sink.write(buffer, 0, read);
                handler.post(new ProgressRung(uploaded, fileLength));
            }
        }
    }

    /**
     * Captures one progress snapshot, so each posted runnable reports the values from the moment
     * it was posted.
     */
    private class ProgressRung implements Runnable {

        private long bytesWritten;
        private long totalBytes;

        public ProgressRung(long bytesWritten, long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            if (listener != null) {
                // The percent is an integer: 4096 of 5000 gives 81, and 5000 of 5000 gives 100,
                // which triggers onComplete.
                long val = (100L * bytesWritten) / totalBytes;
                listener.onProgress(bytesWritten, totalBytes);
                if (val >= 100.0D) {
                    listener.onComplete();
                }
            }
        }
    }
}
