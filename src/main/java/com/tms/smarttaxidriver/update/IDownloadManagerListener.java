/*
 * Callbacks for download progress: a size text at start, then cumulative kilobyte counts.
 */
package com.tms.smarttaxidriver.update;

public interface IDownloadManagerListener {
	void StartDownloadFiles(String fileSize);
	void FilePartDownloaded(int fullSize, int downloadedSize);
}
