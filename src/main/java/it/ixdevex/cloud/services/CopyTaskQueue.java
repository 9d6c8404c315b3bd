/*
 * Holds copy-task items and exposes them as an expandable list adapter: each item is a group, and
 * an item with a multiple selection also shows one child row per file of its task. Three lazily
 * created static instances serve separate roles: the run queue fed by CloudService, the stopped
 * history restored from the per-user file on first access, and a notifyCompleted instance that
 * CloudService only uses to fire change notifications. Items are kept both in insertion order and
 * in per-status buckets; add, changeStatus and remove update both together and then notify
 * observers. Each added item gets a progress listener that copies its task's totals into the item
 * and redraws.
 */
package it.ixdevex.cloud.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.TaskProgress;
import it.ixdevex.cloud.activities.fsbrowser.BrowserLayout;
import it.ixdevex.cloud.activities.fsbrowser.Previewer;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a list of copy tasks to execute.
 */
public class CopyTaskQueue extends BaseExpandableListAdapter
{
    /**
     * Run queue; its head is the task CloudService runs next, and that item stays in the list
     * while it runs.
     */
    private static CopyTaskQueue queue = null;
    /**
     * History of finished or cancelled items, loaded from disk once and then appended to by
     * CloudService.
     */
    private static CopyTaskQueue stopped = null;
    private static CopyTaskQueue notifyCompleted = null;
    /**
     * Suffix of the per-user history file name, shared with CopyTaskQueueExporter.
     */
    final static String STOPPED = "stopped";
    private Context context;

    /**
     * The context passed on the first call is kept by the instance for inflating views and string
     * lookups; the argument of later calls is ignored.
     */
    public static CopyTaskQueue queue(Context context)
    {
        if (queue == null) queue = new CopyTaskQueue(context);
        return queue;
    }

    /**
     * On first access, this restores the saved history of the current session user into the new
     * instance. The exporter deletes the file after a successful read, so the history then lives
     * only in memory until CloudService saves it again.
     */
    public static CopyTaskQueue stopped(Context context)
    {
        if (stopped == null)
        {
            stopped = new CopyTaskQueue(context);
            String username = CloudSession.session().getLoginUser().getAccount().getUsername();
            new CopyTaskQueueExporter(username, context).restore(STOPPED, stopped, CloudSession.session());
        }
        return stopped;
    }

    public static CopyTaskQueue notifyCompleted(Context context)
    {
        if (notifyCompleted == null) notifyCompleted = new CopyTaskQueue(context);
        return notifyCompleted;
    }

    /**
     * Replaces the run queue with an empty one and drops the stopped one, so that its next access
     * restores the signed-in user's saved history; notifyCompleted keeps its instance.
     */
    public static synchronized void resetAll(Context context)
    {
        stopped = null;
        queue = new CopyTaskQueue(context);
    }


    /**
     * Insertion order: index 0 is the head returned by next(), and this is also the group order
     * shown in the list.
     */
    private final List<CopyTaskQueueItem> items = new ArrayList<CopyTaskQueueItem>();
    /**
     * One list per TaskStatus, filled in for every enum value, so getByStatus never returns null
     * for a non-null status.
     */
    private final Map<TaskStatus, List<CopyTaskQueueItem>> itemsByStatus = new HashMap<TaskStatus, List<CopyTaskQueueItem>>()
    {{
        for (TaskStatus status : TaskStatus.values()) this.put(status, new ArrayList<CopyTaskQueueItem>());
    }};

    private final Previewer previewer;
    private final List<OnItemCheckedListener> onItemCheckedListeners = new ArrayList<OnItemCheckedListener>();

    public CopyTaskQueue(Context context)
    {
        this.context = context;
        this.previewer = new Previewer(context);
    }

    /**
     * Files the item under its current status, so restored items land in their saved bucket. Every
     * add attaches another UpdateTotalProgress to the task, so an item added to both the run queue
     * and the history carries one listener from each.
     */
    public synchronized void add(final CopyTaskQueueItem item)
    {
        items.add(item);
        item.task.add(new UpdateTotalProgress(item));
        TaskStatus status = item.getStatus();
        getByStatus(status).add(item);
        notifyDataSetChanged();
    }

    public void addOnItemCheckedListener(OnItemCheckedListener listener)
    {
        onItemCheckedListeners.add(listener);
    }

    public void removeOnItemCheckedListener(OnItemCheckedListener listener)
    {
        onItemCheckedListeners.remove(listener);
    }


    /**
     * Moves the item between buckets before updating its own status, because the source bucket is
     * found from the old status.
     */
    public synchronized void changeStatus(CopyTaskQueueItem item, TaskStatus status)
    {
        TaskStatus fromStatus = item.getStatus();
        getByStatus(fromStatus).remove(item);
        getByStatus(status).add(item);
        item.setStatus(status);
        notifyDataSetChanged();
    }

    /**
     * Scans in insertion order; the checked flag lives on the item and is set by the group row's
     * checkbox.
     */
    public List<CopyTaskQueueItem> checkedItems()
    {
        ArrayList<CopyTaskQueueItem> checked = new ArrayList<CopyTaskQueueItem>();
        for (CopyTaskQueueItem item : items) if (item.isChecked()) checked.add(item);
        return checked;
    }

    public List<CopyTaskQueueItem> getByStatus(TaskStatus status)
    {
        return itemsByStatus.get(status);
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        CopyTaskQueueItem copyTaskQueueItem = items.get(groupPosition);
        FileTask fileTask = copyTaskQueueItem.task.allFiles().get(childPosition);
        return null;
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    /**
     * Only multiple items expand. For example, one plain file gives 0 children, while one
     * directory or two files give as many children as task.allFiles() holds.
     */
    public int getChildrenCount(int groupPosition)
    {
        CopyTaskQueueItem copyTaskQueueItem = items.get(groupPosition);

        return copyTaskQueueItem.isMultiple() ? copyTaskQueueItem.task.allFiles().size() : 0;
    }

    public CopyTaskQueueItem getGroup(int groupPosition)
    {
        return items.get(groupPosition);
    }

    public int getGroupCount()
    {
        return items.size();
    }

    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    /**
     * Builds a new view on every call without using convertView, and needs at least one initial
     * file because its head names the group. For a multiple item with 3 task files, the plural
     * title gets the count 3 and the head label; with an empty task file list, the pending-files
     * title is used instead.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final CopyTaskQueueItem item = items.get(groupPosition);
        FileTask head = item.getInitialFiles().get(0);

        int filesCount = item.task.allFiles().size();
        String label = head.file().label();
        if (item.isMultiple())
        {
        	if (filesCount == 0)
        		label  = context.getString(R.string.history_task_title_pending_files_list, label);
        	else 
        		label  = context.getResources().getQuantityString(R.plurals.history_task_title, filesCount, filesCount, label);
				
        }
        TaskStatus status = item.getStatus();
        View view = createView(label, status, item.getTransferredBytes(), item.getTotalBytes());

        ImageView preview = (ImageView) view.findViewById(R.id.queueAdapterPreview);
        if (item.isMultiple()) preview.setImageResource(R.drawable.ico_folder_vista_lista_48x48);
        else this.previewer.setPreviewOn(preview, head.file(), BrowserLayout.List, false, shouldPreview());

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.queueAdapterProgressbar);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.queueAdapterCheckbox);
        checkBox.setChecked(item.isChecked());
        // The listener is attached after setChecked, so restoring the saved value does not notify
        // the listeners.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                item.setChecked(isChecked);
                for (OnItemCheckedListener listener : onItemCheckedListeners)
                {
                    listener.onItemChecked(item, isChecked);
                }
            }
        });

        // With a total size of 0, the bar is left as inflated; otherwise it shows a percentage out
        // of PERCENTAGE_MAX.
        if (item.task.totalBytes() > 0)
        {
            progressBar.setMax(PERCENTAGE_MAX);
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(item.getTotalProgress());

        return view;
    }


    /**
     * Scale of every progress bar; item and file-task percentages are shown against it.
     */
    public static final int PERCENTAGE_MAX = 100;

    /**
     * Child rows reuse the row layout with the checkbox hidden, since checking applies to whole
     * items; label, status, bytes and percentage come from the file task itself.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        CopyTaskQueueItem copyTaskQueueItem = items.get(groupPosition);
        List<FileTask> allFiles = copyTaskQueueItem.task.allFiles();
        FileTask fileTask = allFiles.get(childPosition);
        String label = fileTask.file().label();
        View view = createView(label, fileTask.status(), fileTask.transferredBytes(), fileTask.totalBytes());
        view.findViewById(R.id.queueAdapterCheckbox).setVisibility(View.GONE);

        ImageView preview = (ImageView) view.findViewById(R.id.queueAdapterPreview);
        this.previewer.setPreviewOn(preview, fileTask.file(), BrowserLayout.List, false, shouldPreview());

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.queueAdapterProgressbar);
        progressBar.setMax(PERCENTAGE_MAX);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(fileTask.getCompletedPercentage());

        return view;
    }





    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * True whenever any item is present, including the item CloudService is currently running,
     * which stays in the list until it is removed.
     */
    public boolean hasNext()
    {
        return items.size() > 0;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Returns the head without removing it and throws IndexOutOfBoundsException when the list is
     * empty, so callers check hasNext first or have just enqueued an item.
     */
    public CopyTaskQueueItem next()
    {
        return items.get(0);
    }

    public synchronized void put(CopyTask task, List<FileTask> initialFiles)
    {
        add(new CopyTaskQueueItem(task, initialFiles));
    }

    /**
     * Must be called while the item still has the status it was filed under; otherwise its old
     * bucket keeps it.
     */
    public synchronized void remove(CopyTaskQueueItem item)
    {
        items.remove(item);
        getByStatus(item.getStatus()).remove(item);
        notifyDataSetChanged();
    }



    private Previewer.CheckViewVisibility shouldPreview()
    {
        return new Previewer.CheckViewVisibility()
        {
            public boolean check() { return true; }
        };
    }

    /**
     * Running rows show the progress bar and a 0% to 100% scale. Other statuses hide the bar and
     * show the status label instead. The text colour comes from the status in both cases.
     */
    private View createView(String label, TaskStatus status, long transferredBytes, long totalBytes)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.queue_task_layout, null);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.queueAdapterProgressbar);
        TextView textView = (TextView) view.findViewById(R.id.queueAdapterStatus);
        TextView txtEndScale = (TextView) view.findViewById(R.id.queueEndScale);
        TextView titleView = (TextView) view.findViewById(R.id.queueAdapterTitle);

        titleView.setText(label);
        if (status == TaskStatus.Running) {
        	textView.setText("0%");
        	txtEndScale.setText(PERCENTAGE_MAX + "%");
        }
        else {
        	textView.setText(status.descriptionResource());
        }
        textView.setTextColor(context.getResources().getColor(status.color()));
        progressBar.setVisibility(status == TaskStatus.Running ? View.VISIBLE : View.GONE);


        return view;
    }


    /**
     * Progress listener attached to each item's task by add; it mirrors task-wide totals into the
     * item so the group row can show them after the redraw.
     */
    private final class UpdateTotalProgress implements TaskProgress<Object, FileTask>
    {

        private CopyTaskQueueItem copyTaskQueueItem;


        public UpdateTotalProgress(CopyTaskQueueItem copyTaskQueueItem)
        {
            this.copyTaskQueueItem = copyTaskQueueItem;
        }


        public void updateProgress(Object... results)
        {
            // Fixed positions in the progress array: an Integer percentage, then Long transferred
            // and total bytes. Other types throw ClassCastException.
            int totalPercentage = (Integer) results[CopyTask.PROGRESS_TOTAL_PERCENT];
            long totalTransferred = (Long) results[CopyTask.PROGRESS_TOTAL_TRANSFERRED_BYTES];
            long totalBytes = (Long) results[CopyTask.PROGRESS_TOTAL_BYTES];
            copyTaskQueueItem.setTotalProgress(totalPercentage);
            copyTaskQueueItem.setTransferredBytes(totalTransferred);
            copyTaskQueueItem.setTotalBytes(totalBytes);
            notifyDataSetChanged();
        }


        /**
         * Only a redraw is needed, because views read the task's file list when they are built.
         */
        public void updateTotalSteps(List<FileTask> fileTasks)
        {
            notifyDataSetChanged();
        }
    }


    /**
     * Called after the item's checked flag has been updated, once per listener in registration
     * order.
     */
    public interface OnItemCheckedListener
    {
        void onItemChecked(CopyTaskQueueItem item, boolean isChecked);
    }
}
