/*
 * Copies files in a background task, reports per-file and total progress, and returns a
 * CopyTaskResult. doInBackground first expands the requested FileTasks into regular files through
 * BuildFilesList and publishes that list, so onProgressUpdate can sum totalBytes on the main
 * thread. It then creates each destination through CreateDestinationFile, runs CreateTree on it,
 * and copies with a callback that checks for cancellation and reports bytes. Progress goes to
 * every registered TaskProgress, and the DisplayStatus also gets the start, end and cancel events,
 * whose outputs go on to the OnPostExecute listeners.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.activities.DisplayStatus;
import it.ixdevex.cloud.activities.TaskProgress;
import it.ixdevex.cloud.activities.fsbrowser.SupportAsyncTask;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class CopyTask extends SupportAsyncTask<FileTask, Object, CopyTaskResult> {


    /**
     * Indexes into the values array given to onProgressUpdate: 0 is the FileTask, 1 its status,
     * then the six numbers in the order publishProgressPercentage passes them.
     */
    public final static int PROGRESS_CURRENT_FILE_PERCENT = 2;
    public final static int PROGRESS_TOTAL_PERCENT = 3;
    public final static int PROGRESS_CURRENT_FILE_BYTES_WRITTEN = 4;
    public final static int PROGRESS_CURRENT_FILE_TOTAL_BYTES = 5;
    public final static int PROGRESS_TOTAL_TRANSFERRED_BYTES = 6;
    public final static int PROGRESS_TOTAL_BYTES = 7;

    private TaskProgressList taskProgressList = new TaskProgressList();
    private final OnPostExecuteList onPostexecute = new OnPostExecuteList();
    private final List<FileTask> allFiles = new ArrayList<FileTask>();
    /**
     * Summed on the main thread in notifyFileListCalculated from the published file list; used as
     * the denominator of the total percentage.
     */
    private long totalBytes = 0;
    private final CreateDestinationFile createDestinationFile;
    private final CreateTree createTree;
    private final BuildFilesList buildFilesList;

    /**
     * Total bytes at the last update actually published; used to throttle Running updates.
     */
    long lastPublishedProgress = 0;
    /**
     * Bytes of files already finished (completed, skipped or failed), not counting the file in
     * progress.
     */
    long totalProgress = 0;

    private DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> displayStatus;

    public CopyTask(CreateDestinationFile createDestinationFile,
        CreateTree createTree,
        BuildFilesList buildFilesList,
        DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> displayStatus) {
        this.createDestinationFile = createDestinationFile;
        this.createTree = createTree;
        this.buildFilesList = buildFilesList;
        this.displayStatus = displayStatus;
        // The DisplayStatus is the first receiver of every progress update.
        this.taskProgressList.add(displayStatus);
    }

    public void add(TaskProgress<Object, FileTask> taskProgress) {
        taskProgressList.add(taskProgress);
    }

    @Override
    protected CopyTaskResult doInBackground(FileTask... fileTasks) {
        final List<FileTask> allFiles;
        try {
            allFiles = calculateFilesList(fileTasks);
        } catch (FileSystemException e) {
            CloudLog.d(this, "Error calculating files list", e);
            cancel(null);
            return new CopyTaskResult(TaskStatus.Error);
        }
        // Publishing the list first lets onProgressUpdate set totalBytes and the step count before
        // any per-file update.
        publishProgress(allFiles);

        for (FileTask fileTask : allFiles) {
            long fileLength = fileTask.file().size();
            // Files already completed count fully toward the total and are skipped, so they are
            // not copied again.
            if (fileTask.status() == TaskStatus.Completed) {
                publishProgressPercentage(fileTask, TaskStatus.Completed, fileLength, fileLength);
                continue;
            }

            RegularFile remoteFile;
            try {
                // An entry that is not a regular file fails the whole task with Error.
                remoteFile = (RegularFile) fileTask.file();
            } catch (ClassCastException e) {
                publishProgressPercentage(fileTask, TaskStatus.Error, 0, fileLength);
                cancel(null);
                return new CopyTaskResult(TaskStatus.Error);
            }

            RegularFile destinationFile = null;
            try {
                destinationFile = createDestinationFile.create(remoteFile);

                CloudLog.d(this, "copying file " + fileTask.file().fullPath() + ", isCancelled=" + isCancelled());
                // Checked after the destination is created, so an abort here still deletes it in
                // the catch below.
                if (isCancelled()) {
                    throw new OperationAbortedException();
                }
                publishProgressPercentage(fileTask, TaskStatus.Running, 0, fileLength);


                createTree.createFor(destinationFile);
                    destinationFile.copyFrom(remoteFile, new CopyTaskFileTransferStatus(fileTask));

                    publishProgressPercentage(fileTask, TaskStatus.Completed, fileLength, fileLength);
            } catch (OperationAbortedException e) {
                // On abort, any partly written destination is removed and the task returns
                // Stopped; the remaining files are left untouched.
                fileTask.setStatus(TaskStatus.Stopped);
                if (destinationFile != null) {
                    try {
                        destinationFile.rm();
                    } catch (FileSystemException e1) {
                        CloudLog.d(this, "unable to delete partially downloaded file: ", e1);
                    }
                }
                return new CopyTaskResult(TaskStatus.Stopped);
            } catch (FileSystemException.QuotaExceededException e) {
                return errorFor(fileTask, fileLength, e, CopyTaskResult.Reason.QuotaExceeded);
            } catch (FileSystemException e) {
                return errorFor(fileTask, fileLength, e, CopyTaskResult.Reason.GenericError);
            }

        }
        return new CopyTaskResult(TaskStatus.Completed);
    }

    protected CopyTaskResult errorFor(FileTask fileTask, long totalSize, FileSystemException e, CopyTaskResult.Reason reason) {
        // e.transferred() reports how far this file got before the failure.
        publishProgressPercentage(fileTask, TaskStatus.Error, e.transferred(), totalSize);
        CopyTaskResult copyTaskResult = new CopyTaskResult(TaskStatus.Error).setReason(reason);
        cancel(copyTaskResult);
        return copyTaskResult;
    }

    private void publishProgressPercentage(FileTask fileTask,
        TaskStatus status,
        long fileAlreadyWritten,
        long fileLength) {

        // For example, with 300 KB of files finished, a Running call with 50 KB written publishes
        // 350 KB; a Completed or Error call for a 200 KB file adds the full 200 KB, so 500 KB is
        // published.
        long totalProgressToPublish = totalProgress + fileAlreadyWritten;
        if (status != TaskStatus.Running) {
            totalProgress += fileLength;
            totalProgressToPublish = totalProgress;
        }

        // A zero-byte file gives 0/0, which is NaN and casts to 0; a positive count over a zero
        // totalBytes gives Infinity, which casts to Integer.MAX_VALUE.
        int percentOfCurrentFile = (int) (((double) fileAlreadyWritten / (double) fileLength) * 100.0);
        int percentOfTotal = (int) (((double) totalProgressToPublish / (double) totalBytes) * 100.0);

        // while running, publish only after at least 100 KB more have been transferred
        boolean sendUpdate = status != TaskStatus.Running || totalProgressToPublish - lastPublishedProgress >= 102400L;
        // Statuses other than Running always publish, so completion and error updates are never
        // throttled away.
        if (sendUpdate) {
            lastPublishedProgress = totalProgressToPublish;

            fileTask.setCompletedPercentage(percentOfCurrentFile);
            fileTask.setTransferredBytes(fileAlreadyWritten);
            fileTask.setTotalBytes(fileLength);


            publishProgress(fileTask, status,
                percentOfCurrentFile,
                percentOfTotal,
                fileAlreadyWritten,
                fileLength,
                totalProgressToPublish,
                totalBytes);
        }
    }

    /**
     * Keeps the order of the input tasks; one failing filesFor call fails the whole list.
     */
    private List<FileTask> calculateFilesList(FileTask... fileTasks) throws FileSystemException {
        List<FileTask> allFiles = new ArrayList<FileTask>();

        for (FileTask fileTask : fileTasks) {
            allFiles.addAll(this.buildFilesList.filesFor(fileTask));
        }

        return allFiles;
    }

    @Override
    protected void onCancelled(CopyTaskResult result) {
        CloudLog.d(this, "onCancelled("+result+")");
        // The listeners get the result's status together with whatever the DisplayStatus returns
        // for the cancel.
        onPostexecute.onCancel(result.getStatus(), displayStatus.onCancelled(result));
    }

    @Override
    protected void onPostExecuteCompat(CopyTaskResult result) {
        onPostexecute.onPostExecute(displayStatus.onEnd(result));
    }

    public CopyTask addOnPostExecute(OnPostExecute onPostExecute) {
        this.onPostexecute.add(onPostExecute);
        return this;
    }

    /*
     * values[0] is either the list of all files to copy, or the current FileTask
     * followed by its status and the progress values at the PROGRESS_* indexes.
     */
    @Override
    protected void onProgressUpdate(Object... values) {

        // The file list is handled separately and is not forwarded to updateProgress.
        if (values[0] instanceof List<?>) {
            notifyFileListCalculated(values);
            return;
        } else {
            FileTask fileTask = (FileTask) values[0];
            TaskStatus taskStatus = (TaskStatus) values[1];
            // The status is set on the main thread, just before listeners read it.
            fileTask.setStatus(taskStatus);
        }

        this.taskProgressList.updateProgress(values);

    }

    private void notifyFileListCalculated(Object... values) {
        // Appends, then sums the size of every entry in allFiles, including any set earlier
        // through setAllFiles.
        allFiles.addAll((List<FileTask>) values[0]);
        for (FileTask task : allFiles) {
            totalBytes += task.file().size();
        }
        CloudLog.d(this, "Progress Update: allFiles=" + this.allFiles.size());
        this.taskProgressList.updateTotalSteps(allFiles);
    }

    public TaskNotification.CloudNotification runOn(FileTask... fileTasks) {

        TaskNotification.CloudNotification result = displayStatus.onStart();

        // isCompat selects plain execute; otherwise the task goes to AsyncTask's thread pool so
        // copies can run side by side.
        if (isCompat()) {
            this.execute(fileTasks);
        } else {
            this.executeOnExecutor(THREAD_POOL_EXECUTOR, fileTasks);
        }

        return result;
    }

    public long totalBytes() {
        return totalBytes;
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<FileTask> allFiles() {
        return allFiles;
    }

    public CopyTask setAllFiles(List<FileTask> fileTasks) {
        this.allFiles.clear();
        this.allFiles.addAll(fileTasks);
        return this;
    }

    public DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> getDisplayStatus() {
        return displayStatus;
    }

    public CreateDestinationFile getCreateDestinationFile() {
        return createDestinationFile;
    }

    private final class CopyTaskFileTransferStatus implements FileSystem.FileTransferStatus {
        private FileTask fileTask;

        public CopyTaskFileTransferStatus(FileTask fileTask) {
            this.fileTask = fileTask;
        }

        @Override
        public void checkAborted() throws OperationAbortedException {
            // Polled during the copy; after cancel it throws, which ends in the Stopped branch of
            // doInBackground.
            if (isCancelled()) {
                throw new OperationAbortedException();
            }
        }

        @Override
        public void onBytesWritten(long written, long total) {
            // Every byte callback passes through the 100 KB throttle in publishProgressPercentage.
            publishProgressPercentage(fileTask, TaskStatus.Running, written, total);
        }
    }
}
