/*
 * Adds a trashed file's former location below its row, after FileAdditionalInfo has filled in the
 * usual details. The restore path property is split at its first slash. A first segment of cloud
 * shows the cloud space label with the decoded parent folder. Other paths are read as backup paths
 * whose next segment is a device id, and a background task looks up that device's display name
 * before showing it with the decoded folder.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.view.View;
import android.widget.TextView;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.utils.FileUtils;

public class TrashFileInfo implements PopulateAdditionalInfo {
    
    private FileAdditionalInfo populateAdditionalInfo;

    public TrashFileInfo(FileAdditionalInfo populateAdditionalInfo) {
        this.populateAdditionalInfo = populateAdditionalInfo;
    }

    @Override
    public void populate(final File file, View row) {
        // The wrapped populator runs first, so the lines below add to its output rather than
        // replace it.
        populateAdditionalInfo.populate(file, row);
        if (file.properties().contains(TelecomProperties.restorepath())) {
            final TextView otherInfo = (TextView)row.findViewById(R.id.Browse_OtherInfo);
            if (otherInfo != null) {
            	otherInfo.setVisibility(View.VISIBLE);
            }
            String restorePath = file.getProperty(TelecomProperties.restorepath()).toString();
            String[] info = restorePath.split("/", 2);
            
            // Removes the last segment to leave the folder, so "docs/a.txt" gives "docs/" whether
            // the name is stored URL-encoded or not, and "a.txt/a.txt" gives "a.txt/".
            String cloudFolder = info[1].replaceFirst("[^/]+/?$", "");
			if (info[0].equals("cloud") && otherInfo != null) {
				otherInfo.setText(row.getContext().getString(R.string.home_my_cloud_space_label) + "\n" + FileUtils.safeUrlDecode(cloudFolder, this));
            } else {
            	String prefix = "";
            	if (restorePath.startsWith("cloud/")) {
            		prefix = "cloud/";
            	} else {
            		prefix = "backup/";
            	}
				String[] remaining = restorePath.replaceFirst(prefix,"").split("/", 2);
            	final String deviceId = remaining[0];
            	// For "backup/pc1/docs/a.txt" this gives deviceId "pc1" and originalPath "docs/";
            	// "backup/pc1/a.txt" gives an empty originalPath, and "backup/pc1" alone gives
            	// "/".
            	final String originalPath = remaining.length==2 ?  remaining[1].replaceFirst("[^/]+/?$", "") : "/";
				// The TextView is captured by this task, so its text is set when the lookup
				// finishes, after populate has already returned.
				new SupportAsyncTask<Void, Void, String>() {
					@Override
					protected void onPostExecuteCompat(String result) {
						if (otherInfo != null) {
							otherInfo.setText(result + "\n" + FileUtils.safeUrlDecode(originalPath, this));
						}
					};
					@Override
					protected String doInBackground(Void... params) {
						try {
							FileSystem fileSystem = file.fileSystem();
							String deviceRootPath = CloudSession.session().backupRootPath() + "/" + deviceId;
							Directory deviceRootDirectory = Directory.fromRelativePath(deviceRootPath, fileSystem);
							// The device name is read from the first entry listed under that
							// device's backup root; a folder without one is labelled by its name,
							// the device id.
							Directory backupDeviceDirectory = (Directory)fileSystem.ls(deviceRootDirectory).get(0);
							return backupDeviceDirectory.label();
						} catch (FileSystemException e) {
							CloudLog.d(this, "Exception recovering device name: ", e); 
							return deviceId;
						}
					}
				}.execute();
            }
        }
    }

}
