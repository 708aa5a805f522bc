/*
 * Resolves the target file on the calling thread, then starts one new thread. That thread fetches
 * the URL with HttpURLConnection, with retries, and skips the fetch when the file may be reused.
 * It then posts onLoad or onError to the main looper.
 */
package com.file.downloader.request;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.file.downloader.callback.DownloadCallback;
import com.file.downloader.info.DownloadInfo;
import com.file.downloader.result.DownloadResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Downloads {@link #uri} into {@link #folder} under external storage (the cache folder when no
 * folder is set) on a worker thread. The file keeps the URL's last path segment as its name,
 * still percent-encoded. Callbacks run on the main thread.
 */
public class DownloadRequest {

    /**
     * When false, an existing file at the target path is reported through onLoad without any
     * network access.
     */
    public boolean overwrite;
    public String uri;
    public String folder;
    /**
     * Extra attempts after the first; 0 or a negative value means a single attempt.
     */
    public int retryCount;

    private final Context context;

    public DownloadRequest(Context context) {
        this.context = context;
    }

    public void download(final DownloadCallback<File> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        File dir = folder == null ? context.getCacheDir() : new File(Environment.getExternalStorageDirectory(), folder);
        String path = Uri.parse(uri).getEncodedPath();
        final File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        final DownloadInfo info = new DownloadInfo();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overwrite || !file.exists()) {
                        // The first try plus up to retryCount retries
                        for (int attempt = 0; ; attempt++) {
                            try {
                                fetch(file);
                                break;
                            } catch (IOException e) {
                                // Only IOException is retried; any other exception leaves the loop
                                // at once.
                                if (attempt >= retryCount) {
                                    throw e;
                                }
                            }
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoad(info, new DownloadResult<>(file));
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(info, e);
                        }
                    });
                }
            }
        }).start();
    }

    private void fetch(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            int code = connection.getResponseCode();
            // Statuses outside 2xx become IOException, so they are retried like network errors.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            // Creates the missing folders and closes the stream
            FileUtils.copyInputStreamToFile(connection.getInputStream(), file);
        } finally {
            connection.disconnect();
        }
    }
}
