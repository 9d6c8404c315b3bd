/*
 * Runs a TaskOperation in the background, then has the browser show the directory it returns.
 * Errors become cancellation: doInBackground records the kind of FileSystemException and cancels.
 * onCancelled then runs the destination-exists listener, else the not-found listener, else a
 * connection error dialog that offers runOnRetry. The listener setters return this and should be
 * called before the task runs.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.dialogs.ConnectionError;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;

@SuppressWarnings({ "rawtypes", "unchecked" })
final public class RunTaskAndReloadDirectory<T extends File> extends SupportAsyncTask<T, Void, Directory> implements AsyncFileTask<T> {

	private Runnable onDestinationExistingListener = null;
	private Runnable onNotFoundListener = null;

	private final ErrorAlertDialog connectionErrorAlertDialog;
	private TaskOperation<T> operation;
	private BrowserFragment browser;
	private Runnable runOnRetry;
	// Set on the background thread and read in onCancelled to pick the handler.
	private boolean destinationExisting = false;
	private boolean notFound = false;

	RunTaskAndReloadDirectory(	final ErrorAlertDialog connectionErrorAlertDialog,
								final BrowserFragment browser,
								final TaskOperation<T> operation,
								final Runnable runOnRetry) {
		this.connectionErrorAlertDialog = connectionErrorAlertDialog;
		this.operation = operation;
		this.browser = browser;
		this.runOnRetry = runOnRetry;
	}

	@Override
	protected void onPreExecute() {
	}

	RunTaskAndReloadDirectory<T> setOnDestinationExistingListener(final Runnable listener) {
		this.onDestinationExistingListener = listener;
		return this;
	}

	RunTaskAndReloadDirectory<T> setOnNotFoundListener(final Runnable listener) {
		this.onNotFoundListener = listener;
		return this;
	}

	@Override
	protected void onPostExecuteCompat(Directory result) {
		browser.browse(result);
	}

	@Override
	protected void onCancelled(Directory result) {
		// A flag without its listener falls through, so a not-found error with no listener still
		// shows the retry dialog.
		if (destinationExisting && onDestinationExistingListener != null)
			onDestinationExistingListener.run();
		else if (notFound && onNotFoundListener != null)
			onNotFoundListener.run();
		else
			connectionErrorAlertDialog.show(new ConnectionError(runOnRetry));
	}

	@Override
	protected Directory doInBackground(final T... params) {
		Directory directory = null;
		try {
			directory = operation.run(params);
		} catch (final FileSystemException.DestinationAlreadyExistsException e) {
			CloudLog.d(this, "Destination already existing exception: ", e);
			destinationExisting = true;
			cancel(null);
		} catch (final FileSystemException.NotFoundException e) {
			CloudLog.d(this, "Source not found: ", e);
			notFound = true;
			cancel(null);
		} catch (FileSystemException e) {
			CloudLog.d(this, "Connection error: ", e);
			this.cancel(null);
		} catch (OperationAbortedException e) {
			CloudLog.d(this, "Connection error: ", e);
			this.cancel(null);
		}
		return directory;
	}

	public interface TaskOperation<T extends File> {
		public abstract Directory run(final T... params) throws OperationAbortedException, FileSystemException;
	}
}
