/*
 * Fills in one backup-device row. populate sets a generic device icon at once and, for files that
 * carry a device name, starts a background fetch of storage info. When the fetch succeeds, the row
 * shows the backup size listed under the file's name and an icon chosen from its device type
 * property. A null, invalid or failed fetch cancels the task, so the row keeps the generic icon
 * and gets no size text.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.DeviceType;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.StorageInfo;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.domain.services.AccessClient;
import it.ixdevex.cloud.services.rest.AccessClientJSON;

final class ShowBackupDeviceInfo implements PopulateAdditionalInfo {

	private Context context;

	public ShowBackupDeviceInfo(Context context) {
		this.context = context;
	}
	
	@Override
	public void populate(File file, View row) {
		ImageView iconView = (ImageView)row.findViewById(R.id.Browse_Icon);
		iconView.setImageResource(R.drawable.ico_il_mio_dispositivo_64x64);
		if (file.properties().contains(TelecomProperties.deviceName())) {
			// Each matching row starts its own storage-info request.
			new FetchStorageInfo(row, file).execute();
		}
	}
	
	private final class FetchStorageInfo extends SupportAsyncTask<Void, Void, StorageInfo> {

		private final View view;
		private final File file;

		private FetchStorageInfo(View view, File file) {
			this.view = view;
			this.file = file;
		}
		
		@Override
		protected StorageInfo doInBackground(Void... params) {
			try {
				AccessClient accessClient = new AccessClientJSON(CloudSession.session().newServiceClient(), context);
				StorageInfo result = accessClient.storageInfo();
				if (result==null || !result.isValid()) {
					cancel(null);
				}
				return result;
			} catch (Exception e) {
				cancel(null);
				return null;
			}	
		}

		@Override
		protected void onPostExecuteCompat(StorageInfo result) {
			TextView storageSpaceView = (TextView)view.findViewById(R.id.Browse_DeviceSpace);
			if (storageSpaceView!=null && result!=null) {
				// Sizes are keyed by the device file's name; a device with no entry gets the fixed
				// text below instead of a formatted size.
				Long sizeForThisDevice = result.getBackupSizes().get(file.name());
				if (sizeForThisDevice != null) {
					String humanReadableSize = Formatter.formatFileSize(context, sizeForThisDevice.longValue());
					storageSpaceView.setText(Html.fromHtml(String.format( context.getString(R.string.browse_devices_disk_space),humanReadableSize)));
				} else {
					storageSpaceView.setText("Non disponibile");
				}
				
			}
			ImageView iconView = (ImageView)view.findViewById(R.id.Browse_Icon);
			try {
				// A missing property, or one whose text matches no DeviceType constant, throws
				// here, and the catch falls back to the PC icon.
				DeviceType deviceType = DeviceType.valueOf(file.getProperty(TelecomProperties.deviceType()).toString());
				iconView.setImageResource(deviceType.drawable());
			} catch (Exception e) {
				iconView.setImageResource(DeviceType.PC.drawable());
			}
		}
		
	}

}
