/*
 * List page for the running queue; it counts as non-empty only when a task is Running or Pending,
 * and otherwise shows the queue-empty message.
 */
package it.ixdevex.cloud.activities.history;

import android.content.Context;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

public class QueueHistoryView extends HistoryView {

    public QueueHistoryView(Context context, CopyTaskQueue queue) {
        super(context, queue);
    }

    @Override
    protected boolean viewItemsPresent() {
        // Items of any other status do not count toward showing the list.
        return queue.getByStatus(TaskStatus.Running).size() + queue.getByStatus(TaskStatus.Pending).size() > 0;
    }

    @Override
    protected String emptyText() {
        return context.getString(R.string.queue_history_is_empty);
    }
}
