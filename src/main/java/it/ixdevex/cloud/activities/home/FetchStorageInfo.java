/*
 * This background task feeds the device list. On the worker thread it fetches storage figures from
 * the REST service and lists the backup root's device folders. It writes per-device sizes and
 * fallback icons into maps shared with the caller. On the main thread it appends the devices to
 * the adapter, so the maps are filled before the adapter sees any device.
 */
package it.ixdevex.cloud.activities.home;

import android.content.Context;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemAdapter;
import it.ixdevex.cloud.activities.fsbrowser.SupportAsyncTask;
import it.ixdevex.cloud.domain.DeviceType;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.StorageInfo;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.services.rest.AccessClientJSON;

import java.util.List;
import java.util.Map;

/**
 * Fetches the storage figures and the backup device folders in the background, then fills the
 * size and icon maps the rows read and adds the devices to the adapter.
 */
class FetchStorageInfo extends SupportAsyncTask<Void, Void, List<File>> {
	private final Map<File, Long> diskSpace;
	private final Map<File, Integer> icons;
	private final FileSystemAdapter adapter;
	private final Context context;

	FetchStorageInfo(Map<File, Long> diskSpace, Map<File, Integer> icons, FileSystemAdapter adapter, Context context) {
		this.diskSpace = diskSpace;
		this.icons = icons;
		this.adapter = adapter;
		this.context = context;
	}

	@Override
	protected List<File> doInBackground(Void... params) {
		try {
			// Both the storage figures and the folder listing go through the current CloudSession,
			// so a session must exist when this runs.
			StorageInfo storageInfo = new AccessClientJSON(CloudSession.session().newServiceClient(), context).storageInfo();
			Directory backupRoot = Directory.fromRelativePath(CloudSession.session().backupRootPath(),
					CloudSession.session().remoteFileSystem());
			// Only directories count as devices, and the root is excluded from its own listing.
			List<File> devices = backupRoot.ls(FileSystemPredicates.onlyDirectories(), FileSystemPredicates.exclude(backupRoot));
			for (File device : devices) {
				// Sizes are keyed by folder name. A device the figures do not mention gets no
				// entry in diskSpace.
				Long size = storageInfo.getBackupSizes().get(device.name());
				if (size != null) {
					diskSpace.put(device, size);
				}
				// Only folders without the device type property get the PC icon here. Typed
				// folders get no icon entry.
				if (!device.properties().contains(TelecomProperties.deviceType())) {
					icons.put(device, DeviceType.PC.drawable());
				}
			}
			return devices;
		} catch (Exception e) {
			// Any failure, whether in the network call or the listing, cancels the task and
			// returns null instead of a list.
			cancel(null);
			return null;
		}
	}

	@Override
	protected void onPostExecuteCompat(List<File> devices) {
		// The devices are added in listing order. Any sorting is left to the adapter.
		for (File device : devices) {
			adapter.add(device);
		}
	}
}
