/*
 * Gives each picker use a fixed request code from 16 to 19. A caller starts the picker through the
 * constant, then recognises the result in onActivityResult by calling matches with the returned
 * code.
 */
package it.ixdevex.cloud.activities.upload;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public enum PickerActivityActions {
	Backup(16), Download(17), UploadToCloud(18), CopyFromBackupToCloud(19);

	private PickerActivityActions(int code) {
		this.requestCode = code;
	}

	public final int requestCode;

	public void startActivityForResult(Fragment fragment, Intent intent) {
		fragment.startActivityForResult(intent, requestCode);
	}

	public void startActivityForResult(Activity activity, Intent intent) {
		activity.startActivityForResult(intent, requestCode);
	}

	public boolean matches(int requestCode) {
		return this.requestCode == requestCode;
	}
}
