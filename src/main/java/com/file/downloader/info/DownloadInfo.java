package com.file.downloader.info;

// Handed to the callbacks beside each result; the app reads nothing from it
public final class DownloadInfo {
}
