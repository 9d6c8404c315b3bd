/*
 * Runs a cache download task for one file behind a progress dialog and passes the result to a
 * callback, while letting the task outlive a configuration change. The running task is held in a
 * static field. A DownloadFile built by a recreated activity finds it, attaches new callbacks and
 * shows its own dialog instead of starting a second download. Success, error and cancel each clear
 * that field, and an error offers a retry that builds a new DownloadFile from the same arguments.
 * The owning activity calls saveInstanceState before it is destroyed, which dismisses the dialog
 * and flags it in the bundle.
 */
package it.ixdevex.cloud.activities.openfile;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.activities.fsbrowser.DownloadInputStreamToCache;
import it.ixdevex.cloud.activities.fsbrowser.InputStreamProvider;
import it.ixdevex.cloud.dialogs.ConnectionError;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;

public class DownloadFile<Result> implements Runnable {

    // Instance variables

    private InputStreamProvider inputStreamProvider;
    private DownloadInputStreamToCache.RunOnSuccessfulLoad<Result> onResult;
    private Runnable runOnCancel;
    private DownloadInputStreamToCache.DownloadInputStreamToCacheFactory<Result> downloadTaskFactory;
    private FileDownloadProgressDialogBuilder progressDialog;
    private SherlockFragmentActivity activity;

    // Instance variables saved to be used after a configuration change

    private static DownloadInputStreamToCache<?> savedTask = null;

    // Key set into bundle

    static final String PROGRESS_DIALOG_OPENED = "PROGRESS_DIALOG_OPENED";

    // Public API

    public DownloadFile(DownloadInputStreamToCache.DownloadInputStreamToCacheFactory<Result> downloadTaskFactory,
            InputStreamProvider inputStreamProvider, DownloadInputStreamToCache.RunOnSuccessfulLoad<Result> onResult, Runnable runOnCancel, SherlockFragmentActivity activity) {
        this.downloadTaskFactory = downloadTaskFactory;
        this.inputStreamProvider = inputStreamProvider;
        this.onResult = onResult;
        this.runOnCancel = runOnCancel;
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean reusingSavedTask = true;
        @SuppressWarnings("unchecked")
        DownloadInputStreamToCache<Result> downloadTask = (DownloadInputStreamToCache<Result>) savedTask;
        // A new dialog is built on every run because saveInstanceState drops the previous one
        // along with the old activity's window.
        createProgressDialog();
        if (downloadTask == null) {
            downloadTask = downloadTaskFactory.build();
            savedTask = downloadTask;
            reusingSavedTask = false;
        } else {
            // The task is already running and execute is not called again below, so the dialog
            // must be shown here rather than from the before-loading callback.
            progressDialog.show();
        }
        // Dialog handling is skipped only for a newly built task on a local file. A reused task
        // always counts as remote, so the dialog shown above is also dismissed on completion.
        final boolean fileIsLocal = inputStreamProvider.isLocal() && !reusingSavedTask;
        downloadTask.
                setRunBeforeLoading(new Runnable() {
                    @Override
                    public void run()  {
                        if (!fileIsLocal) {
                            progressDialog.show();
                        }
                    }
                }).
                setRunOnSuccessfulLoading(new DownloadInputStreamToCache.RunOnSuccessfulLoad<Result>() {
                    @Override
                    public void run(Result result) {
                        onResult.run(result);
                        if (!fileIsLocal && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Clearing the static slot makes the next run build and execute a new
                        // task.
                        savedTask = null;
                    }
                }).
                setRunOnErrorLoading(new Runnable() {
                    @Override
                    public void run() {
                        if (!fileIsLocal && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        savedTask = null;

                        // The retry repeats the whole flow with the same factory, provider,
                        // callbacks and activity.
                        new ErrorAlertDialog(activity).show(
                                new ConnectionError(createRetryTask()));
                    }
                    @SuppressWarnings("unused")
					protected DownloadFile<Result> createRetryTask() {
                        return new DownloadFile<Result>(
                                downloadTaskFactory,
                                inputStreamProvider,
                                onResult,
                                runOnCancel,
                                activity);
                    }
                });
        // Callbacks are attached before execute is called. A reused task is already running and is
        // not executed a second time.
        if (!reusingSavedTask) {
            downloadTask.execute(inputStreamProvider);
        }
    }

    public void saveInstanceState(Bundle outState) {
        CloudLog.d(this, "onSaveInstanceState: progressDialog is " + 
                (progressDialog == null ? "NULL" : "running"));
        // A null dialog means success or error has already dismissed it, so nothing is flagged.
        if (progressDialog != null) {
            outState.putBoolean(PROGRESS_DIALOG_OPENED, true);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Private part

    private void createProgressDialog() {
        progressDialog = new FileDownloadProgressDialogBuilder(activity).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The next run starts its own task instead of taking over the cancelled one.
                        savedTask = null;
                        runOnCancel.run();
                    }
                });
    }
}
