package com.file.downloader;

import com.file.downloader.info.DownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Downloader {

    // Each download and whether it has finished
    public static final Map<DownloadInfo, Boolean> downloads = new ConcurrentHashMap<>();
}
