/*
 * Downloads a version's update files into a per-version folder under the data folder, then unzips
 * them into place. downloadUpdates totals the expected sizes, tells listeners, and fetches each
 * file in byte ranges, retrying until its length and MD5 match or UpdateManager's stop flag is
 * set. Listeners get cumulative progress in kilobytes. Every file name and version name is checked
 * with canonical paths so that it resolves inside the updates root. initialize must be called
 * first, because every path is built from the helper's data folder.
 */
package com.tms.smarttaxidriver.update;

import com.tms.smarttaxidriver.data.FileUpdateDto;
import com.tms.smarttaxidriver.data.VersionInformationDto;
import com.tms.smarttaxidriver.network.ServerConnectionWrapper;
import com.tms.smarttaxidriver.utils.DelayProvider;
import com.tms.smarttaxidriver.utils.FileHelper;
import com.tms.smarttaxidriver.utils.GlobalSettings;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.OfflineData.IOfflineDataHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class UpdatesDownloader {

	private IOfflineDataHelper offlineDataHelper;
	
	private ArrayList<IDownloadManagerListener> _downloadsListeners = new ArrayList<IDownloadManagerListener>();
	
	/**
	 * Running byte total across notifications; downloadUpdates resets this field and fullSize.
	 */
	private long alreadyDownloadedFilesSize = 0;
	private long fullSize = 0;
	private String fullSizeStr;
	
	public void initialize(IOfflineDataHelper offlineDataHelper) {
		this.offlineDataHelper = offlineDataHelper;
	}
	
	public void addDownloadsListener(IDownloadManagerListener listener) {
		_downloadsListeners.add(listener);
	}

	public void removeDownloadsListener(IDownloadManagerListener listener) {
		_downloadsListeners.remove(listener);
	}
	
	private String getUpdatesFolderName(String versionName) {
		// Gives the separator, then the data folder, then the separator again, then versionName;
		// getFileFullName appends the file name to this.
		return ""
				+ getRootUpdatesFolder() + File.separator + versionName;
	}
	
	private String getRootUpdatesFolder()
	{
		return File.separator + offlineDataHelper.getDataFolder();
	}
	
	public boolean alreadyDownloaded(VersionInformationDto updates)
	{
		File dir = new File(getUpdatesFolderName(updates.version));
		// A missing folder, or a plain file in its place, means nothing is downloaded.
		if(!dir.exists() || !dir.isDirectory())
			return false;
		
		// a version without files does not count as downloaded
		boolean checked = false;
		for(FileUpdateDto update : updates.files)
		{
			// A name that escapes the version folder counts as not downloaded, and its MD5 is
			// never computed.
			if(!isInVersionFolder(updates.version, update.fileName))
				return false;
			String filePath = dir.getAbsolutePath() + File.separator + update.fileName;
			String md5 = fileToMD5(filePath);
			// fileToMD5 returns null if it cannot read the file, so an unreadable file fails this
			// check.
			if(!update.md5.equals(md5))
				return false;
			checked = true;
		}
		
		return checked;
	}
	
	private void notifyListenersAboutDownloadStarted()
	{
		for (IDownloadManagerListener callback : _downloadsListeners) 
		{
			callback.StartDownloadFiles(fullSizeStr);
		}
	}
	
	private void notifyListenersAboutFilePartDownloaded(long size)
	{
		alreadyDownloadedFilesSize += size;
		
		// Integer division to kilobytes, e.g. 1536 bytes gives 1 and 1023 gives 0.
		int fullSizeKb = (int)(this.fullSize / 1024);
		int downloadedKb = (int)(alreadyDownloadedFilesSize / 1024);
		
		for (IDownloadManagerListener callback : _downloadsListeners) 
		{
			callback.FilePartDownloaded(fullSizeKb, downloadedKb);
		}
	}
	
	public boolean downloadUpdates(VersionInformationDto updates, String versionName)
	{
		// Sums every file first so the start notification carries the total size.
		fullSize = 0;
		alreadyDownloadedFilesSize = 0;
		for(FileUpdateDto update : updates.files)
		{
			fullSize += update.length;
		}
		
		fullSizeStr = FileHelper.fileSizeToString(fullSize);
		notifyListenersAboutDownloadStarted();
		
		boolean downloaded = true;
		for(FileUpdateDto file : updates.files)
		{
			downloaded &= downloadFile(versionName, file);
		}
		
		// True only if every file arrived and checked; a skipped file or a stop gives false.
		return downloaded;
	}
	
	private boolean downloadFile(String versionName, FileUpdateDto file)
	{
		if(!isInVersionFolder(versionName, file.fileName))
		{
			Logger.Write("File %s for version %s does not resolve inside the updates folder, skipping it", file.fileName, versionName);
			return false;
		}
		
		// If the file is already present or the version is installed, its length still counts
		// toward progress, so the bar reaches the total.
		if(fileAlreadyDownloaded(versionName, file))
		{
			notifyListenersAboutFilePartDownloaded(file.length);
			Logger.Write("INF32: File %s has already been downloaded", file.fileName);
			return true;
		}
		
		// Retries until the file verifies or a stop is requested; each failed attempt deletes the
		// partial file, so the next attempt starts from offset 0.
		while(!UpdateManager.isStopUpdate())
		{
			try
			{
				Logger.Write("INF29: Downloading file %s for version %s", file.toString(), versionName);
				
				String filePath = getFileFullName(versionName, file.fileName);
				
				downloadFilePartByPart(versionName, file.fileName, filePath, file);
				
				if(UpdateManager.isStopUpdate())
					return false;
				
				File loadedFile = new File(filePath);
				
				// The length is checked first, so the costly MD5 is computed only on a complete
				// file.
				if(loadedFile.length() != file.length)
				{
					Logger.Write("INF27: Length (%d) of the file we have gotten differs from the length being expected (%d), "
							+ "the file will not be stored and we will have another attempt to get this file from server", loadedFile.length(), file.length);
				}
				else
				{
					String fileMd5 = fileToMD5(filePath);
					if(!file.md5.equals(fileMd5))
						Logger.Write("INF28: MD5 (%s) of the file we have gotten differs from the md5 being expected (%s), "
								+ "the file will not be stored and we will have another attempt to get this file from server", fileMd5, file.md5);
					else
					{
						try
						{
							Logger.Write("INF31: We have downloaded file successfully. Saving it to hdd");
							return true;
						}
						catch(Exception e)
						{
							Logger.Write("INF30: Failed to save downloaded file \n%s", e);
						}
					}
				}
				
				// Runs only after a failed length or MD5 check, and after the catch below.
				if(loadedFile.exists())
				{
					Logger.Write("INF1554: Deleting the file %s", filePath);
					alreadyDownloadedFilesSize -= loadedFile.length();
					loadedFile.delete();
				}
			}
			catch(Exception e)
			{
				// The loop goes straight to the next attempt.
				Logger.Write("INF26: Exception while downloading the file %s with version %s", file, versionName);
			}
		}
		return false;
	}
	
	private void downloadFilePartByPart(String versionName, String fileName, String filePath, FileUpdateDto updateDto) {
		File file;
		file = new File(filePath);
		long currSize = 0;
		// A partial file from an earlier run is resumed from its current length.
		if (!file.exists()) {
			currSize = 0;
		} else
			currSize = file.length();
		
		long fileSize = updateDto.length;
		
		if(currSize > 0)
			notifyListenersAboutFilePartDownloaded(currSize);
		
		// For a 2500-byte file with a 1000-byte part size, the requests are 0–1000, 1000–2000,
		// then 2000–2500, because sizeTo is clamped to the file length.
		while (!UpdateManager.isStopUpdate() && currSize < fileSize) {
			try {
				long currPartSize = offlineDataHelper.getUpdaterPartSizeBytes();
				long sizeTo = currSize + currPartSize;
				if (sizeTo > fileSize)
					sizeTo = fileSize;

				byte[] partBytes = ServerConnectionWrapper
						.getInstance()
						.getOfflineDataFilePart(
								offlineDataHelper.getDownloadPartitionCommand(), versionName, currSize, sizeTo);

				appendBytesToFile(filePath, partBytes);
				
				// Progress grows by the number of bytes the file gained.
				notifyListenersAboutFilePartDownloaded(new File(filePath).length() - currSize);

			} catch (Exception e) {
				Logger.Write(
						"Exception while getting the part of file, possible connection problem\n%s",
						e.getMessage());
			}

			// The offset is read again from disk, so the next request follows what was actually
			// appended, even after a failed fetch.
			file = new File(filePath);
			if (!file.exists()) {
				currSize = 0;
			} else
				currSize = file.length();

			if (UpdateManager.isStopUpdate() || currSize >= fileSize)
				break;

			// Waits 10 seconds after every part that does not finish the file, not only after
			// errors.
			DelayProvider.delay(GlobalSettings.OfflineDataTimeOutBeforeNextPartRequestSeconds * 1000); // waiting before the next attempt.
		}
	}
	
	private String getFileFullName(String versionName, String fileName)
	{
		return getUpdatesFolderName(versionName)
				+ File.separator + fileName;
	}
	
	private boolean isInVersionFolder(String versionName, String fileName)
	{
		// Both the version folder and the file must resolve inside their parents, so names such as
		// ".." or absolute paths are rejected.
		String versionFolder = getUpdatesFolderName(versionName);
		return isWithin(getRootUpdatesFolder(), versionFolder)
				&& isWithin(versionFolder, getFileFullName(versionName, fileName));
	}
	
	private static boolean isWithin(String basePath, String path)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as "updates2" from matching the base
			// "updates".
			if(!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		}
		catch(IOException e)
		{
			// If a canonical path cannot be resolved, the path counts as outside the base.
			return false;
		}
	}

	private boolean fileAlreadyDownloaded(String versionName, FileUpdateDto file) {
		
		// we already have this version installed.
		if (offlineDataHelper.isInstalled(versionName))
			return true;
		
		String filePath = getFileFullName(versionName, file.fileName);
		
		File loadedFile = new File(filePath);
		if(loadedFile.exists())
		{
			Logger.Write("INF33: File %s already exists, checking it's md5", file.fileName);
			
			String fileMd5 = fileToMD5(filePath);
			if(file.md5.equals(fileMd5))
			{
				Logger.Write("INF34: File %s has the same md5 as expected, so we suppose that it has been already downloaded", file.fileName);
				return true;
			}
			else
			{
				Logger.Write("INF35: File %s has different md5 as expected, so we suppose to download it again", file.fileName);
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the file in 1024-byte chunks and returns a lowercase hex digest; returns null on any
	 * error, including a missing file.
	 */
	public static String fileToMD5(String filePath) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while (numRead != -1) {
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					digest.update(buffer, 0, numRead);
			}
			byte[] md5Bytes = digest.digest();
			return convertHashToString(md5Bytes);
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static String convertHashToString(byte[] md5Bytes) {
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++) {
			// Adding 0x100 forces three hex digits, and the leading digit is dropped, so byte 0x0a
			// gives "10a" and then "0a", and byte 0xff gives "1ff" and then "ff".
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		return returnVal;
	}

	private void appendBytesToFile(String filePath, byte[] bytes) {

		File file = new File(filePath);

		File folder = file.getParentFile();
		// Creates missing parent folders so the first part can be written into a new version
		// folder.
		if (!folder.exists() && !folder.isDirectory())
			folder.mkdirs();

		try {
			// Append mode: each part is added to the end, so parts must arrive in order.
			FileOutputStream writer = new FileOutputStream(filePath, true);
			writer.write(bytes);
			writer.close();
		} catch (Exception ex) {
			// Write errors are only printed; the caller then sees the file length unchanged and
			// requests the same range again.
			ex.printStackTrace();
		}
	}

	public boolean applyUpdates(String versionName)
	{
		String updatesFolder = getUpdatesFolderName(versionName);
		if(!isWithin(getRootUpdatesFolder(), updatesFolder))
			return false;
		
		String[] files = new File(updatesFolder).list();
		// A missing or empty version folder means there is nothing to apply.
		if(files == null || files.length == 0)
			return false;
		
		// Only the first listed entry is unzipped; the folder is treated as holding a single
		// archive.
		String zipFileName = files[0];
		
		// unzip updates
		boolean unzipped = FileHelper.unzipFile(updatesFolder + File.separator + zipFileName, offlineDataHelper.getDataFolder(), offlineDataHelper.getDataFullPath());
		
		// Both deletions run even if unzipping failed; the result is true only if all three steps
		// succeeded.
		boolean deletedUpdatesFolder = FileHelper.deleteFolderWithFiles(offlineDataHelper.getUpdatesFolder());
		
		boolean deleteSuccess = FileHelper.deleteFolderWithFiles(updatesFolder);
		return unzipped && deletedUpdatesFolder && deleteSuccess;
	}
}
