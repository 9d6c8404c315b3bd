/*
 * Fills a CloudDialogBuilder with a connection-error title and message and two buttons: retry in
 * the third slot and exit in the first.
 */
package it.ixdevex.cloud.dialogs;

import android.content.DialogInterface;

import it.ixdevex.cloud.R;

public final class ConnectionError implements ErrorMessage {
	
	private Runnable runOnRetry;
	
	public ConnectionError(Runnable runOnRetry) {
		this.runOnRetry = runOnRetry;
	}
	
	@Override
	public void setupDialog(CloudDialogBuilder builder,
			final CloseDialog closeDialog) {
		builder.setThirdButton(R.string.connection_error_retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry dismisses the dialog and removes its fragment before unlocking and
				// rerunning the action. Exit unlocks and then cancels, which reaches the cancel
				// listeners.
				dialog.dismiss();
				closeDialog.removeFragment();
				closeDialog.unlock();
				runOnRetry.run();
			}
		}).setFirstButton(R.string.connection_error_exit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeDialog.unlock();
				dialog.cancel();
			}
		}).setTitle(R.string.connection_error)
			.setMessage(R.string.connection_error_message);
	}

}
