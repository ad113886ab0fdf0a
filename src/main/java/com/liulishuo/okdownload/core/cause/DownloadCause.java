package com.liulishuo.okdownload.core.cause;

/**
 * The app's own states of a download, one per DownloadNotification layout; OkDownload has none
 * such.
 */
public enum DownloadCause {
	PREPARE, CONNECTED, RUNNING, PAUSED, FAILED, COMPLETED, RETRY
}
