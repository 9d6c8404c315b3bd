/*
 * Builds one list page over a CopyTaskQueue, with the queue itself serving as the
 * ExpandableListView adapter; tapping a row toggles its checkbox to select it. Selection changes
 * decide which action buttons appear, and the delete, cancel and resume buttons act on every
 * checked item and then refresh the buttons. A queue observer switches between the list and an
 * empty message, using the subclass's viewItemsPresent and emptyText. createView registers both
 * listeners on the queue, and destroyView removes them, so it must come after createView.
 */
package it.ixdevex.cloud.activities.history;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.DisplayStatus;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CopyTaskResult;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.services.CloudService;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueue.OnItemCheckedListener;
import it.ixdevex.cloud.services.CopyTaskQueueItem;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HistoryView {

    protected Context context;
    protected CopyTaskQueue queue;
    protected ExpandableListView listView;
    /**
     * Kept so destroyView can unregister the same instances that createView registered.
     */
    private DataSetObserver observer;
    private OnItemCheckedListener onItemChecked;

    public HistoryView(Context context, CopyTaskQueue queue) {
        this.context = context;
        this.queue = queue;
    }

    public View createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.history_list_layout, null);
        listView = (ExpandableListView) view.findViewById(R.id.history_listview);
        final TextView emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(emptyText());

        listView.setAdapter(queue);
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ((CheckBox) v.findViewById(R.id.queueAdapterCheckbox)).toggle();
                // Returning true consumes the click, so tapping a group toggles its checkbox
                // instead of expanding or collapsing it.
                return true;
            }
        });

        // Show relevant empty screen/full queue
        observer = new DataSetObserver() {

            @Override
            public void onChanged() {
                toggleListView(emptyView);
            }
        };
        queue.registerDataSetObserver(observer);

        final View cancelButton = view.findViewById(R.id.history_cancel);
        final View deleteButton = view.findViewById(R.id.history_delete);
        final View resumeButton = view.findViewById(R.id.history_resume);

        // Set the initial button and list state from whatever is already checked or queued.
        setActionButtonsVisibility(view);
        toggleListView(emptyView);
        onItemChecked = new OnItemCheckedListener() {

            @Override
            public void onItemChecked(CopyTaskQueueItem item, boolean isChecked) {
                setActionButtonsVisibility(view);
            }
        };
        queue.addOnItemCheckedListener(onItemChecked);

        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each item is unchecked before removal so it no longer counts toward the
                // selection.
                for (CopyTaskQueueItem checked : queue.checkedItems()) {
                    checked.setChecked(false);
                    queue.remove(checked);
                }
                clearSelection(view);
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pending items are dropped from the queue; running ones are cancelled with a
                // Stopped result and stay in the queue; checked items of any other status are only
                // unchecked.
                for (CopyTaskQueueItem checked : queue.checkedItems()) {
                    checked.setChecked(false);

                    if (checked.getStatus() == TaskStatus.Pending) {
                        queue.remove(checked);
                    } else if (checked.getStatus() == TaskStatus.Running) {
                        checked.task.cancel(new CopyTaskResult(TaskStatus.Stopped));
                    }
                }

                clearSelection(view);
            }
        });

        resumeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each selected task is replaced by a new CopyTask that reuses its destination and
                // display status, with a fresh directory tree and a regular-files-only list, and
                // is started again over the same files through CloudService.
                for (CopyTaskQueueItem checked : queue.checkedItems()) {
                    checked.setChecked(false);
                    List<FileTask> allFiles = checked.task.allFiles();
                    queue.remove(checked);
                    DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> displayStatus = checked.task.getDisplayStatus();
                    CreateDestinationFile createDestinationFile = checked.task.getCreateDestinationFile();
                    CopyTask task = new CopyTask(createDestinationFile, new CreateDirectoryTree(), BuildFilesList.buildRegularFilesOnlyList(), displayStatus);

                    CloudService.start(task, allFiles, context);
                }

                clearSelection(view);
            }
        });

        return view;
    }

    /**
     * The queue outlives the page: when the page's view is destroyed it stops following the queue.
     */
    public void destroyView() {
        queue.unregisterDataSetObserver(observer);
        queue.removeOnItemCheckedListener(onItemChecked);
    }

    private void clearSelection(final View view) {
        // Redraws the rows so unchecked checkboxes show, then recomputes the buttons, which hides
        // the action bar once nothing is checked.
        listView.invalidate();
        setActionButtonsVisibility(view);
    }

    /**
     * Counts checked items per status and shows each button only when some checked item can take
     * that action; with one Running and one Error checked, all three show: delete and resume for
     * the Error, cancel for the Running.
     */
    private void setActionButtonsVisibility(final View view) {
        View cancelButton = view.findViewById(R.id.history_cancel);
        View deleteButton = view.findViewById(R.id.history_delete);
        View resumeButton = view.findViewById(R.id.history_resume);
        List<CopyTaskQueueItem> checkedItems = queue.checkedItems();
        View historyActionsLayout = view.findViewById(R.id.history_actions_layout);
        historyActionsLayout.setVisibility(checkedItems.size() == 0 ? View.GONE : View.VISIBLE);

        Map<TaskStatus, Integer> byStatuses = new HashMap<TaskStatus, Integer>();
        // Every status starts at zero so the unboxing get calls below never meet a null.
        for (TaskStatus taskStatus : TaskStatus.values())
            byStatuses.put(taskStatus, 0);

        for (CopyTaskQueueItem item : checkedItems) {
            TaskStatus status = item.getStatus();
            byStatuses.put(status, byStatuses.get(status) + 1);
        }

        int completedOrStopped = byStatuses.get(TaskStatus.Completed) + byStatuses.get(TaskStatus.Stopped);
        deleteButton.setVisibility(completedOrStopped + byStatuses.get(TaskStatus.Error) > 0 ? View.VISIBLE : View.GONE);
        resumeButton.setVisibility(byStatuses.get(TaskStatus.Stopped) + byStatuses.get(TaskStatus.Error) > 0 ? View.VISIBLE : View.GONE);
        // Cancellation only applies to running or pending tasks
        cancelButton.setVisibility(byStatuses.get(TaskStatus.Pending) + byStatuses.get(TaskStatus.Running) > 0 ? View.VISIBLE : View.GONE);
    }

    private void doToggleListView(View emptyView, boolean itemsPresent) {
        listView.setVisibility(itemsPresent ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(itemsPresent ? View.GONE : View.VISIBLE);
    }

    private void toggleListView(View emptyView) {
        doToggleListView(emptyView, viewItemsPresent());
    }

    /**
     * Message shown in place of the list whenever viewItemsPresent returns false.
     */
    protected abstract String emptyText();

    /**
     * Whether the queue holds any items of the statuses this page lists; checked on creation and
     * on each queue change.
     */
    protected abstract boolean viewItemsPresent();
}
