/*
 * Asks for confirmation before running an AsyncFileTask on one or more files. Cancel closes the
 * dialog; confirm executes the task with all given files, then dismisses. The button and message
 * setters are fluent and only take effect if called before show(), which reads those fields when
 * it builds the buttons. setTitle, in contrast, goes straight to the builder.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.content.DialogInterface;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;
import it.ixdevex.cloud.domain.File;

public class DeleteAlertDialog<T extends File> {

	private Context context;
	private AsyncFileTask<T> deleteTask;
	private CloudDialogBuilder builder;
	/**
	 * Defaults: the platform's cancel text and the app's delete text; the message is a
	 * confirmation that takes a file label.
	 */
	private int negativeButtonResource = android.R.string.cancel;
	private int positiveButtonResource = R.string.browser_delete;
	private int messageResource = R.string.delete_file_confirmation_message;
	
	public DeleteAlertDialog(AsyncFileTask<T> deleteTask, Context context) {
		this.deleteTask = deleteTask;
		this.context = context;
		builder = new CloudDialogBuilder(context)
			.setTitle(R.string.browser_delete)
			.setCancelable(true);	
	}
	
	/**
	 * While a message resource is set, files must hold at least one element: the text is formatted
	 * with the first file's label only, and index 0 on an empty array throws.
	 */
	public void show(final T ... files) {
		builder.setFirstButton(negativeButtonResource, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}
		})
		.setThirdButton(positiveButtonResource, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				deleteTask.execute(files);
				dialog.dismiss();
			}
		});
		// setMessage(0) drops the message entirely, which also skips reading files[0].
		if (messageResource != 0)
			builder.setMessage(context.getResources().getString(messageResource, files[0].label()));
		
		builder.show();		
	}
	
	public DeleteAlertDialog<T> setPositiveButtonText(int textResource)	{
		this.positiveButtonResource = textResource;
		return this;
	}
	
	public DeleteAlertDialog<T> setNegativeButtonText(int textResource)	{
		this.negativeButtonResource = textResource;
		return this;
	}
	
	
	public DeleteAlertDialog<T> setMessage(int messageResource)	{
		this.messageResource = messageResource;
		return this;
	}
	
	public DeleteAlertDialog<T> setTitle(int titleResource)	{
		builder.setTitle(titleResource);
		return this;
	}
}
