/*
 * Error dialog shown when restoring from trash fails; title and message come from string resource
 * ids, and the supplied Runnable runs when OK is pressed, before dismissal.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.content.DialogInterface;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;

public class RestoreFromTrashErrorDialog {
	private int title, message;
	private Context context;
	private Runnable action;

	public RestoreFromTrashErrorDialog(	Context context,
										int title,
										int message,
										Runnable restoreAction) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.action = restoreAction;
	}

	/**
	 * The dialog offers only this one button.
	 */
	public void show() {
		new CloudDialogBuilder(context)
				.setThirdButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								action.run();
								dialog.dismiss();
							}
						})
				.setTitle(context.getString(title))
				.setMessage(context.getString(message))
				.show();
	}
}
