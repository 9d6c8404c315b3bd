package it.ixdevex.cloud.activities.firstLaunch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;

/**
 * OK handler. It stores the name locally, marks the result as OK, then saves to the server in the
 * background.
 */
public final class SaveNameAndExit implements View.OnClickListener {
	private final FirstLaunch.GetDeviceName getDeviceName;
	private final FileSystem filesystem;
	private Directory deviceDirectory;
	private final Activity activity;

	public SaveNameAndExit(FirstLaunch.GetDeviceName getDeviceName, FileSystem fileSystem, Directory deviceDirectory, Activity context) {
		this.getDeviceName = getDeviceName;
		this.filesystem = fileSystem;
		this.deviceDirectory = deviceDirectory;
		this.activity = context;
	}

	@Override
	public void onClick(View v) {
		String dialogMessage = activity.getString(R.string.firstLaunch__savingDeviceToCloudMessage);
		String dialogTitle = activity.getString(R.string.firstLaunch__savingDeviceToCloudTitle);
		// Retrieve the loading progress dialog
		final ProgressDialog progressDialog = ProgressDialog.show(activity, dialogTitle, dialogMessage, true, false);

		// Save the name
		AndroidConfiguration androidConfig = new AndroidConfiguration(activity);					
		// The local save happens before the remote one, so the name is kept even if the server
		// update fails.
		androidConfig.setDeviceName(getDeviceName.name());

		// Set result for parent activity
		activity.setResult(Activity.RESULT_OK);
		
		// The dialog is non-cancelable, so it stays up until this callback dismisses it and, once
		// saved, finishes the activity. FORCE_OVERWRITE is always sent, so the typed name replaces any
		// name already on the server.
		SaveDeviceToWebDav.OnFinish onFinish = new OnWebdavFinished(progressDialog, activity);
		// and send file.
		new SaveDeviceToWebDav(onFinish, deviceDirectory, filesystem, activity).execute(getDeviceName.name(),
						CloudSession.session().deviceId(),
						SaveDeviceToWebDav.FORCE_OVERWRITE);
	}
}
