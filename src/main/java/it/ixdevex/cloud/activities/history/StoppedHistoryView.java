/*
 * List page for the stopped queue; it counts as non-empty when the queue holds any Completed,
 * Error or Stopped task, and otherwise shows the stopped-history-empty message.
 */
package it.ixdevex.cloud.activities.history;

import android.content.Context;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

public class StoppedHistoryView extends HistoryView {

    public StoppedHistoryView(Context context, CopyTaskQueue queue) {
        super(context, queue);
    }

    @Override
    protected boolean viewItemsPresent() {
        // Other statuses are ignored, so a queue holding only a Pending item still sums to 0 and
        // shows the empty message.
        return queue.getByStatus(TaskStatus.Completed).size() + queue.getByStatus(TaskStatus.Error).size()
                + queue.getByStatus(TaskStatus.Stopped).size() > 0;
    }

    @Override
    protected String emptyText() {
        return context.getString(R.string.stopped_history_is_empty);
    }
}
