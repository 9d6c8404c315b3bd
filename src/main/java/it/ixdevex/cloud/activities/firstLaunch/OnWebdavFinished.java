package it.ixdevex.cloud.activities.firstLaunch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import it.ixdevex.cloud.R;

/**
 * Runs on the UI thread after the save task. The dialog is dismissed before the activity finishes;
 * after a failure the activity stays, with its OK button to try again.
 */
public final class OnWebdavFinished implements SaveDeviceToWebDav.OnFinish {
	private final ProgressDialog progressDialog;
	private final Activity activity;

	public OnWebdavFinished(ProgressDialog progressDialog, Activity activity) {
		this.progressDialog = progressDialog;
		this.activity = activity;
	}

	@Override
	public void finish() {
		this.progressDialog.dismiss();
		this.activity.finish();			
	}

	@Override
	public void failed() {
		this.progressDialog.dismiss();
		Toast.makeText(activity, R.string.connection_error_message, Toast.LENGTH_LONG).show();
	}
}
