package it.ixdevex.cloud.activities.firstLaunch;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs on the UI thread after the save task. The dialog is dismissed before the activity finishes.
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
}
