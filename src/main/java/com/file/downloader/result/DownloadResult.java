/*
 * Wraps the value a successful download hands to onLoad.
 */
package com.file.downloader.result;

public class DownloadResult<T> {

    public final T value;

    public DownloadResult(T value) {
        this.value = value;
    }
}
