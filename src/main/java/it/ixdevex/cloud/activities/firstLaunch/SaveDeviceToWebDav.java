/*
 * Background task that makes sure this device's folder exists on the remote file system and writes
 * the device name and type as properties on it. The parameters are the name, the device id and,
 * optionally, FORCE_OVERWRITE. It first looks in the parent folder for an entry whose name
 * contains the id. If that listing fails, it tries to create the parent, the cloud area and the
 * trash area. It then creates the device folder if none was found and sets the properties. Any
 * FileSystemException is kept and reported to the OnFinish callback on the UI thread.
 */
package it.ixdevex.cloud.activities.firstLaunch;

import android.content.Context;
import android.os.AsyncTask;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.DeviceType;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Async task that creates the device directory on the remote webdav server
 * and stores the device name and type on it
 */
public class SaveDeviceToWebDav extends
		AsyncTask<String, Void, Void> {

	/**
	 * Passed as the third task parameter to replace a device name already stored on the server.
	 */
	public static final String FORCE_OVERWRITE = "forceOverwrite";

	public interface OnFinish {
		void finish();

		void failed();
	}

	private OnFinish onFinish;
	private Directory deviceDirectory;
	private FileSystem fileSystem;
	private Context context;
	/**
	 * Written in doInBackground and read in onPostExecute; a non-null value selects failed()
	 * instead of finish().
	 */
	private FileSystemException failure;

	public SaveDeviceToWebDav(final OnFinish onFinish, 
			final Directory deviceDirectory, final FileSystem fileSystem, Context context) {
		this.onFinish = onFinish;
		this.deviceDirectory = deviceDirectory;
		this.context = context;
		// The file system used for listing and writing is the directory's own, taken from
		// deviceDirectory.
		this.fileSystem = deviceDirectory.fileSystem();
	}

	@Override
	protected Void doInBackground(String... params) {
		final String deviceName = params[0];
		String id = params[1];
		// Both params[0] and params[1] are required; for example ("Phone", "abc",
		// "forceOverwrite") sets forceOverwrite to true, while ("Phone", "abc") sets it to false.
		boolean forceOverwrite = params.length >= 3 && params[2].equals(FORCE_OVERWRITE);
		List<File> files = new ArrayList<File>();
		

		try {
			// If this listing throws, files stays empty, so the folder is created below.
			files = this.deviceDirectory.parentDirectory().ls(FileSystemPredicates.filenameContains(id));
		} catch (FileSystemException e) {
			try {
				// The cloud and trash paths add "cloud" and ".trash" to the grandparent's full
				// path with no separator in between; errors here are only logged.
				new CreateDirectoryTree().createFor(deviceDirectory.parentDirectory());
				//Create cloud directory
				Directory cloudRoot = Directory.fromFullPath(
						deviceDirectory.parentDirectory().parentDirectory().fullPath()+"cloud", 
						deviceDirectory.fileSystem());
				new CreateDirectoryTree().createFor(cloudRoot);
				//Create trash area 
				Directory trashRoot = Directory.fromFullPath(
						deviceDirectory.parentDirectory().parentDirectory().fullPath()+".trash", 
						deviceDirectory.fileSystem());
				new CreateDirectoryTree().createFor(trashRoot);
			} catch (FileSystemException e1) {
				CloudLog.d(this, "Unable to create root directory: ", e1);
			}
		}

		try {
			if (files.isEmpty()) {
				deviceDirectory.mkdir();
			}
			// Uses the first entry returned by listing the device folder as the folder itself, so
			// its properties come from the server.
			deviceDirectory = (Directory) fileSystem.ls(deviceDirectory).get(0);

			// Properties are written only when no device name is stored yet, or when an overwrite
			// is forced.
			if (!deviceDirectory.properties().contains(TelecomProperties.deviceName()) 	|| forceOverwrite) {
				// The isTablet resource selects ANDROID_TABLET or ANDROID as the stored type.
				final boolean isTablet = this.context.getResources().getBoolean(R.bool.isTablet);
				fileSystem.setProperties(deviceDirectory, new HashMap<PropertyName, Object>() {{
					put(TelecomProperties.deviceName(), deviceName);
					put(TelecomProperties.deviceType(), isTablet?DeviceType.ANDROID_TABLET.name():DeviceType.ANDROID.name());						
				}});
			}
		} catch (FileSystemException e) {
			failure = e;
		}
		// onPostExecute always runs, so the UI is never left waiting; a failure is reported there.
		return null;
	}


	@Override
	protected void onPostExecute(Void result) {
		if (failure != null) {
			CloudLog.d(this, "Unable to save the device: ", failure);
			this.onFinish.failed();
		} else {
			this.onFinish.finish();
		}
	}

}
