/*
 * Starts and stops the offline map and routing update monitors and holds the shared stop flag that
 * download loops poll. On class load, it makes sure both updates folders exist under external
 * storage.
 */
package com.tms.smarttaxidriver.update;

import android.os.Environment;

import com.tms.smarttaxidriver.update.OfflineMap.OfflineMapUpdatesMonitor;
import com.tms.smarttaxidriver.update.OfflineRouting.OfflineRoutingUpdatesMonitor;

import java.io.File;

public class UpdateManager {

	/**
	 * Read by UpdatesDownloader's retry loops through isStopUpdate; true makes them return early.
	 */
	private static boolean stopUpdate;
	
	static
	{
		prepareUpdatesFolder("Android/data/com.tms.smarttaxi/files/map/updates");
		prepareUpdatesFolder("Android/data/com.tms.smarttaxi/files/routing/updates");
	}
	
	private static void prepareUpdatesFolder(String folder)
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + folder;
		
		File directory = new File(path);
		if (!directory.exists()) {
			// mkdir creates only the last folder level, so this succeeds only if the parent
			// folders already exist.
			directory.mkdir();
		}
	}
	
	public static boolean isStopUpdate() {
		return stopUpdate;
	}
	
	public static void Start()
	{
		stopUpdate = false;
		OfflineMapUpdatesMonitor.startMonitor();
		OfflineRoutingUpdatesMonitor.startMonitor();
	}
	
	public static void Stop()
	{
		// The flag is set before the monitors stop, so running download loops see it on their next
		// check.
		stopUpdate = true;
		OfflineMapUpdatesMonitor.stop();
		OfflineRoutingUpdatesMonitor.stop();
	}
}
