/*
 * Receives one download's outcome, through onLoad with its result or onError with the failure.
 */
package com.file.downloader.callback;

import com.file.downloader.info.DownloadInfo;
import com.file.downloader.result.DownloadResult;

public interface DownloadCallback<T> {

    void onLoad(DownloadInfo downloadInfo, DownloadResult<T> downloadResult);

    void onError(DownloadInfo downloadInfo, Throwable throwable);
}
