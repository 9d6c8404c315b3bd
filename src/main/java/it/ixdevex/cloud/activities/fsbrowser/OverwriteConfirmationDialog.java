/*
 * Yes/no dialog asking before an overwrite: the caller gives string resource ids for title and
 * message and a Runnable that runs only when the yes button is pressed, while the no button just
 * dismisses.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.content.DialogInterface;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;

public class OverwriteConfirmationDialog {
	/**
	 * Resource ids, turned into text with getString only when show is called.
	 */
	private int title, message;
	private Context context;
	private Runnable action;

	public OverwriteConfirmationDialog(	Context context,
										int title,
										int message,
										Runnable overwriteAction) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.action = overwriteAction;
	}

	public void show() {
		new CloudDialogBuilder(context)
				.setFirstButton(R.string.dialog_confirmation_no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											final int which) {
										dialog.dismiss();
									}
								})
				.setThirdButton(R.string.dialog_confirmation_yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											final int which) {
										// The action runs inside the click handler before the
										// dialog is dismissed.
										action.run();
										dialog.dismiss();
									}
								}).setTitle(context.getString(title)).setMessage(context.getString(message)).show();
	}
}
