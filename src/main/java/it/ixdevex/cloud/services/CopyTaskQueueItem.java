/*
 * Pairs a copy task with the files the user selected and tracks its queue state: status, check
 * mark, and the last reported byte and percentage totals. toJson and from convert an item to and
 * from a JSON object holding those values plus the task's destination factory, full file list and
 * display status, so a whole queue can be stored and rebuilt. A restored task gets new
 * directory-tree and regular-files-only list steps, and its saved file list is set directly.
 * TaskStatus supplies the label and colour resources used by the queue rows.
 */
package it.ixdevex.cloud.services;

import android.content.Context;

import it.ixdevex.cloud.FileSystemFactory;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.DisplayStatus;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CopyTaskResult;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.DisplayStatusFromJSON;
import it.ixdevex.cloud.domain.FileTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyTaskQueueItem {

    /**
     * The user's selection; the task's own file list can be longer. isMultiple, the group title
     * and the preview all read this list.
     */
    private final List<FileTask> initialFiles;


    // stored in json
    public final CopyTask task;
    /**
     * Starts as Pending; CopyTaskQueue.changeStatus sets Running, and CloudService sets the final
     * status.
     */
    private TaskStatus status;
    private long totalBytes = 0L;
    private int totalProgress = 0;
    private boolean isChecked = false;
    private long transferredBytes = 0L;

    public CopyTaskQueueItem(CopyTask task, List<FileTask> initialFiles) {
        this.task = task;
        this.initialFiles = initialFiles;
        this.status = TaskStatus.Pending;
    }

    /**
     * Keys must match those read back by from. Status is stored by enum constant name, so renaming
     * a constant stops saved files from restoring.
     */
    public JSONObject toJson(FileSystemFactory fileSystemFactory) throws JSONException {
        JSONObject taskQueueItemJsonObject = new JSONObject();

        JSONArray initialFilesJsonArray = toFileTasksJSON(this.initialFiles, fileSystemFactory);
        JSONArray taskFilesJsonArray = toFileTasksJSON(task.allFiles(), fileSystemFactory);
        taskQueueItemJsonObject.put("createDestinationFile",
                task.getCreateDestinationFile().toJSON(fileSystemFactory));
        taskQueueItemJsonObject.put("initialFiles", initialFilesJsonArray);
        taskQueueItemJsonObject.put("taskFiles", taskFilesJsonArray);
        taskQueueItemJsonObject.put("isChecked", isChecked);
        taskQueueItemJsonObject.put("status", status.name());
        taskQueueItemJsonObject.put("totalBytes", totalBytes);
        taskQueueItemJsonObject.put("totalProgress", totalProgress);
        taskQueueItemJsonObject.put("transferredBytes", transferredBytes);

        DisplayStatusFromJSON<Object, TaskStatus, TaskNotification.CloudNotification, FileTask>
                displayStatusFromJson = new DisplayStatusFromJSON<Object, TaskStatus,
                TaskNotification.CloudNotification, FileTask>();
        taskQueueItemJsonObject.put("displayStatus",
                displayStatusFromJson.toJSON(task.getDisplayStatus()));
        return taskQueueItemJsonObject;
    }

    private static JSONArray toFileTasksJSON(List<FileTask> fileTasks,
            FileSystemFactory fileSystemFactory) throws JSONException {
        JSONArray fileTasksJSON = new JSONArray();
        for (FileTask fileTask: fileTasks) {
            fileTasksJSON.put(fileTask.toJSON(fileSystemFactory));
        }
        return fileTasksJSON;
    }

    /**
     * Every key written by toJson is required: a missing one makes its getter throw JSONException,
     * which the exporter logs.
     */
    public static CopyTaskQueueItem from(JSONObject jsonObject,
            FileSystemFactory fileSystemFactory, Context context) throws JSONException {
        List<FileTask> initialFiles = fileTasksFromJSON(jsonObject, fileSystemFactory,
                "initialFiles");
        List<FileTask> taskFiles = fileTasksFromJSON(jsonObject, fileSystemFactory, "taskFiles");
        CreateDestinationFile createDestinationFile = CreateDestinationFile.FromJSON
            .from(jsonObject.getJSONObject("createDestinationFile"), fileSystemFactory);

        DisplayStatusFromJSON<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask>
            displayStatusFromJSON = new DisplayStatusFromJSON<>();
        DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> displayStatus =
            displayStatusFromJSON.from(jsonObject.getJSONObject("displayStatus"), context);

        // The directory-tree and file-list steps are not stored in JSON, so each restored task
        // gets new instances; setAllFiles puts back the saved file list.
        CopyTask task = new CopyTask(
                createDestinationFile,
                new CreateDirectoryTree(),
                BuildFilesList.buildRegularFilesOnlyList(),
                displayStatus
        ).setAllFiles(taskFiles);

        CopyTaskQueueItem item = new CopyTaskQueueItem(task, initialFiles);
        item.isChecked = jsonObject.getBoolean("isChecked");
        item.status = TaskStatus.valueOf(jsonObject.getString("status"));
        item.totalBytes = jsonObject.getLong("totalBytes");
        item.totalProgress = jsonObject.getInt("totalProgress");
        item.transferredBytes = jsonObject.getLong("transferredBytes");
        return item;
    }

    private static List<FileTask> fileTasksFromJSON(JSONObject jsonObject,
                    FileSystemFactory fileSystemFactory, String fileTaskArrayName)
            throws JSONException {
        List<FileTask> fileTasks = new ArrayList<FileTask>();
        JSONArray fileTasksJsonArray = jsonObject.getJSONArray(fileTaskArrayName);
        for (int i = 0; i < fileTasksJsonArray.length(); i++) {
            JSONObject fileTaskJsonObject = fileTasksJsonArray.getJSONObject(i);
            FileTask fileTask = FileTask.from(fileTaskJsonObject, fileSystemFactory);
            fileTasks.add(fileTask);
        }
        return fileTasks;
    }

    public List<FileTask> getInitialFiles() {
        return initialFiles;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * True for more than one selected file or for a single directory. For example, one plain file
     * gives false, and so does an empty selection.
     */
    public boolean isMultiple() {
        if (initialFiles.size() > 1) return true;
        for (FileTask child : initialFiles) {
            if (child.file() instanceof Directory) return true;
        }
        return false;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public CopyTaskQueueItem setStatus(TaskStatus status) {
        this.status = status;
        return this;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    /**
     * Enum constants are shared, so a reason set through setReason applies to every item with that
     * status at once.
     */
    public enum TaskStatus {
        Completed(R.string.history_task_completed_label, android.R.color.holo_green_dark),
        Error(R.string.history_task_error_label, android.R.color.holo_red_dark),
        Pending(R.string.history_task_pending_label, android.R.color.holo_blue_dark),
        Running(R.string.history_task_running_label, android.R.color.black),
        Stopped(R.string.history_task_suspended_label, android.R.color.holo_orange_dark);

        private final int descriptionResource;
        private final int color;
        private String reason = "";

        TaskStatus(int descriptionResource, int color) {
            this.descriptionResource = descriptionResource;
            this.color = color;
        }

        public int color() {
            return color;
        }

        public int descriptionResource() {
            return descriptionResource;
        }

        public void setReason(String value) {
            reason = value;
        }

        public String getReason() {
            return reason;
        }
    }
}
