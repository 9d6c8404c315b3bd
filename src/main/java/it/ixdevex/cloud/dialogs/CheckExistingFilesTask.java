/*
 * Before a copy starts, checks in the background whether any of the given files would land on an
 * existing destination. If none would, it starts the copy through CloudService at once; otherwise
 * it asks the user to confirm overwriting first. The copy task's CreateDestinationFile maps each
 * source to its destination. The same file list is queued as pending FileTasks either way.
 */
package it.ixdevex.cloud.dialogs;

import android.content.Context;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.fsbrowser.OverwriteConfirmationDialog;
import it.ixdevex.cloud.activities.fsbrowser.SupportAsyncTask;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.CloudService;
import it.ixdevex.cloud.services.CopyTaskQueueItem;

import java.util.List;

public class CheckExistingFilesTask extends
		SupportAsyncTask<Void, Void, Boolean> {

	private List<? extends File> files;
	private CopyTask copyTask;
	private Context context;

	public CheckExistingFilesTask(CopyTask copyTask, List<? extends File> files,
			Context context) {
		this.copyTask = copyTask;
		this.files = files;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean conflict = false;
		CreateDestinationFile createDestinationFile = copyTask.getCreateDestinationFile();
		// The loop stops at the first destination that already exists. A file that is not a
		// RegularFile, or whose check throws FileSystemException, is logged and skipped, so it
		// never counts as a conflict. Example: with three files, where the second cannot be
		// checked and the third exists, the result is true.
		for (File f : files) {
			try {
				CloudLog.d(this, "trying to cast file: " + f.fullPath());
				RegularFile dest = createDestinationFile.create((RegularFile)f);
				if (dest.exists()) {
					conflict = true;
					break;
				}
			} catch (ClassCastException e) {
				CloudLog.d(this, "Error while casting file to RegularFile: "
					+ f.getClass().getName() + " " + f.fullPath(), e);
			} catch (FileSystemException e) {
				CloudLog.d(this,
					"Error while checking for existing files (Current file: "
						+ f.toString() + ")", e);
			}
		}
		return conflict;
	}
	
	@Override
	protected void onPostExecuteCompat(Boolean result) {
		boolean conflict = result;
		Runnable copyAction = new Runnable() {
			
			@Override
			public void run() {
				CloudService.start(copyTask, FileTask.from(
						files,
						CopyTaskQueueItem.TaskStatus.Pending), context);
			}
		};
		
		if (!conflict) {
			copyAction.run();
		} else {
			int title = R.string.restore_file_error_title;
			int message = R.string.restore_file_error_message;
			(new OverwriteConfirmationDialog(context, title,
					message, copyAction)).show();
		}
	}

}
