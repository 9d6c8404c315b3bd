/*
 * Runs queued copy tasks one at a time inside a started Android service that stays in the
 * foreground while a task runs. Callers use start to put a task into the shared run queue and send
 * a COPY_TASK intent, and onStartCommand then runs the queue head if nothing is running yet. When
 * a task finishes or is cancelled, its item moves from the run queue to the stopped history and
 * the next head starts. Once the run queue is empty, the history is saved for the signed-in user
 * and the service stops itself. The isRunningTask flag keeps later intents from starting a second
 * chain or leaving the foreground mid-chain.
 */
package it.ixdevex.cloud.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.domain.OnPostExecute;

import java.util.List;

public class CloudService extends Service
{
    public static final String COPY_TASK = "copyTask";
    public static final String TASK_ID = "TASK_ID";
    /**
     * Intent extra read by the STOP_FOREGROUND branch; when it is absent, the notification is
     * removed, since the default is true.
     */
    private static final String REMOVE_NOTIFICATION = "removeNotification";
    public static final String STOP_FOREGROUND = "stopForeground";

    @Override
    public IBinder onBind(Intent intent) { return null; }


    /**
     * Set when a chain of tasks starts and cleared only when the run queue drains. While it is
     * set, a COPY_TASK intent does nothing beyond the enqueue already done by start, and
     * STOP_FOREGROUND is ignored.
     */
    boolean isRunningTask = false;


    /**
     * Enqueues before starting the service, so the queue is not empty when onStartCommand reads
     * its head with next().
     */
    public static void start(CopyTask task, List<FileTask> initialFiles, Context context)
    {
        Intent intent = new Intent(context, CloudService.class);
        intent.setAction(COPY_TASK);
        CopyTaskQueue.queue(context).put(task, initialFiles);
        context.startService(intent);
    }


    public static void stopForeground(Context context)
    {
        Intent intent = new Intent(context, CloudService.class);
        intent.setAction(STOP_FOREGROUND);
        context.startService(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        CloudLog.d(this, "onStartCommand: " + intent + ", " + flags + ", " + startId);
        // Both branches test for null because START_STICKY lets the system restart the service
        // with a null intent, which must do nothing.
        if (intent != null && COPY_TASK.equals(intent.getAction()))
        {
            if (! isRunningTask)
            {
                startTask(CopyTaskQueue.queue(this).next());
            }
        }
        else if (intent != null && STOP_FOREGROUND.equals(intent.getAction()))
        {
            if (! isRunningTask)
            {
                stopForeground(intent.getBooleanExtra(REMOVE_NOTIFICATION, true));
                stopSelf();
            }
        }
        return START_STICKY;
    }


    /**
     * Marks the item Running and registers the completion callback before runOn starts the work,
     * so the callback is in place however fast the task ends. The service is then promoted to the
     * foreground with the notification that runOn returns.
     */
    private synchronized void startTask(final CopyTaskQueueItem current)
    {
        isRunningTask = true;
        final CopyTaskQueue queue = CopyTaskQueue.queue(this);
        queue.changeStatus(current, CopyTaskQueueItem.TaskStatus.Running);
        current.task.addOnPostExecute(new OnPostExecute()
        {
            @SuppressWarnings("rawtypes")
            public void onPostExecute(TaskNotification.CloudNotification cloudNotification)
            {
                setStatusAndQueueNext(CopyTaskQueueItem.TaskStatus.Completed);
                // Completed tasks also fire a change on the shared notifyCompleted instance, but
                // only when the notification's ticker text contains this fixed substring.
                if(cloudNotification.notification.tickerText.toString().contains("su")){
                    CopyTaskQueue.notifyCompleted(getApplicationContext()).notifyDataSetChanged();
                }

            }

            public void onCancel(CopyTaskQueueItem.TaskStatus status, TaskNotification.CloudNotification cloudNotification)
            {
                setStatusAndQueueNext(status);
            }


            // Removes the item while it still has Running status, because remove finds the bucket
            // from the current status; setting the new status first would leave a stale entry in
            // the Running list. Only then is the item appended to the stopped history.
            private void setStatusAndQueueNext(CopyTaskQueueItem.TaskStatus status)
            {
                queue.remove(current);
                current.setStatus(status);
                stopForeground(true);
                CopyTaskQueue.stopped(getApplicationContext()).add(current);

                // Starts the next head while isRunningTask stays true, so intents arriving during
                // the hand-over cannot start a parallel task.
                if (queue.hasNext()) startTask(queue.next());
                else {
                    isRunningTask = false;
                    // Saving needs a logged-in session, because the history file name is keyed by
                    // the account username.
                    String username = CloudSession.session().getLoginUser().getAccount().getUsername();
                    new CopyTaskQueueExporter(username, CloudService.this).
                            save(CopyTaskQueue.STOPPED, CopyTaskQueue.stopped(CloudService.this), CloudSession.session());

                    stopSelf();
                }
            }

        });

        // runOn receives the initial selection as an array and returns the notification whose id
        // and content back the foreground state.
        TaskNotification.CloudNotification cloudNotification = current.task.runOn(current.getInitialFiles().toArray(new FileTask[0]));
        startForeground(cloudNotification.id, cloudNotification.notification);
    }

}
