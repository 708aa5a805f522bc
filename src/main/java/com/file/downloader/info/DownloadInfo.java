package com.file.downloader.info;

import java.io.File;

// What is being downloaded: the url and the file it goes to
public final class DownloadInfo {

    public final String url;
    public final File file;

    public DownloadInfo(String url, File file) {
        this.url = url;
        this.file = file;
    }
}
