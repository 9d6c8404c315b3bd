/*
 * Drives the status bar notification of a multi-file copy task through the DisplayStatus
 * callbacks. onStart builds an ongoing, indeterminate notification, and updateProgress reposts it
 * with a percentage and the current file name. onEnd or onCancelled removes it and posts a
 * separate, dismissable summary. Texts come from the string resources of the Operation constant,
 * and every notification opens CloudTelecom on the History tab. Ids come from a static counter
 * shared by all instances.
 */
package it.ixdevex.cloud.activities.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.DisplayStatus;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CopyTaskResult;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.services.CopyTaskQueueItem;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaskNotification implements DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> {

	/**
	 * Pairs a built notification with the id it is posted under.
	 */
	public class CloudNotification {

		public final Notification notification;
		public final int id;

		public CloudNotification(Notification notification, int id) {
			this.notification = notification;
			this.id = id;
		}
	}

	public static final int PROGRESS_INDETERMINATE = -1;
	/**
	 * Keys that writeTo uses in the JSON object.
	 */
	public static final String OPERATION_TYPE = "operationType";
	public static final String NUMBER_OF_FILES = "numberOfFiles";

	private final Context context;
	private NotificationCompat.Builder notificationBuilder;
	private int numberOfFiles;
	private Operation operationType;
	private int notificationId = 0;
	/**
	 * Shared by every instance and incremented each time a notification takes an id, so two tasks
	 * never reuse an id in the same process.
	 */
	private static int globalNotificationId = 255;

	public TaskNotification(int numberOfFiles, Operation operationType, Context context) {
		this.numberOfFiles = numberOfFiles;
		this.operationType = operationType;
		this.context = context;
	}

	@Override
	public void updateTotalSteps(List<FileTask> fileTasks) {
		// Replaces the constructor's count with the real number of tasks, which the end and cancel
		// texts report.
		this.numberOfFiles = fileTasks.size();
	}

	@Override
	public CloudNotification onCancelled(CopyTaskResult result) {
		CloudNotification cloudNotification;
		// An Error status gets the message of its reason (a fixed one when the reason has none).
		// Any other cancellation reports the number of files.
		if (result.getStatus() == CopyTaskQueueItem.TaskStatus.Error){
			int reasonMessage = result.getReason().errorMessage();
			String text = reasonMessage != 0 ? context.getString(reasonMessage) : "Si e' verificato un errore durante la copia dei files";
			String contentTitle = "Errore";
			cloudNotification = endOngoingNotificationAndNotify(text, contentTitle);
		} else {
			String text = String.format(context.getString(R.string.taskNotification__canceledMessage), numberOfFiles);
			String contentTitle = context.getString(R.string.taskNotification__canceledTitle);
			cloudNotification = endOngoingNotificationAndNotify(text, contentTitle);
		}
		return cloudNotification;
	}

	@Override
	public CloudNotification onEnd(CopyTaskResult result) {
		// The completion template is formatted with the file count.
		String text = String.format(operationType.getCompletedTemplate(context), numberOfFiles);
		String contentTitle = operationType.getContentTitle(context);
		return endOngoingNotificationAndNotify(text, contentTitle);
	}

	private CloudNotification endOngoingNotificationAndNotify(String text, String contentTitle) {
		NotificationManager notificationManager = notificationService();
		// Removes the ongoing progress notification; the summary then takes a fresh id and appears
		// as a new entry.
		notificationManager.cancel(notificationId);
		notificationId = globalNotificationId++;

		// Auto-cancel and non-ongoing, so the summary disappears when tapped and can be swiped
		// away.
		Notification completedNotification = new NotificationCompat.Builder(context)
				.setContentTitle(contentTitle).setSmallIcon(R.drawable.icona_notifica)
				.setContentText(text).setTicker(text)
				.setContentIntent(pendingIntent()).setAutoCancel(true).setOngoing(false)
				.setWhen(Calendar.getInstance().getTimeInMillis()).build();

		notificationManager.notify(notificationId, completedNotification);

		return new CloudNotification(completedNotification, notificationId);
	}

	private PendingIntent pendingIntent(ModifyIntent modifyIntent) {
		Intent intent = new Intent(context, CloudTelecom.class);
		// The "tab" extra carries the History position, 3.
		intent.putExtra("tab", Tabs.indexOf(Tabs.History));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		modifyIntent.modify(intent);
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	private PendingIntent pendingIntent() {
		return pendingIntent(new ModifyIntent() {
			@Override
			public void modify(Intent intent) {
				// leaves the intent unchanged
			}
		});
	}

	@Override
	public CloudNotification onStart() {
		// onStart does not post; the caller posts the returned notification under this id, which
		// updateProgress and endOngoingNotificationAndNotify then reuse.
		notificationId=globalNotificationId++;
		CloudLog.d(this, "Starting notification with tag=" + operationType.name() + " and id=" + notificationId);
		// The builder is kept for updateProgress, so onStart must run first; the bar stays
		// indeterminate until the first progress update.
		notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(operationType.getContentTitle(context))
				.setProgress(100, 0, true).setSmallIcon(R.drawable.icona_notifica)
				.setContentText(operationType.getTicker(context)).setTicker(operationType.getTicker(context))
				.setAutoCancel(false).setOngoing(true).setContentIntent(pendingIntent());

		return new CloudNotification(notificationBuilder.build(), notificationId);
	}

	@Override
	public void updateProgress(Object... v) {
		// Expects v[0] to be the FileTask and v[PROGRESS_TOTAL_PERCENT] an Integer percentage from 0 to 100.
		FileTask whichTask = (FileTask) v[0];
		File currentFile = whichTask.file();
		// Casting Object to int unboxes an Integer; any other type throws ClassCastException.
		int progressInPercent = (int) v[CopyTask.PROGRESS_TOTAL_PERCENT];
		// A value of 40 fills the bar to 40 of 100, and the message template is filled with the
		// current file's name.
		notificationBuilder.setProgress(100, progressInPercent, false).
				setContentText(String.format(this.operationType.getMessageTemplate(context), currentFile.name()));
		notificationService().notify(notificationId, notificationBuilder.build());
	}

	private NotificationManager notificationService() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Stores the file count and the operation name under the keys above.
	 */
	public void writeTo(JSONObject jsonObject) throws JSONException {
		jsonObject.put(NUMBER_OF_FILES, numberOfFiles);
		jsonObject.put(OPERATION_TYPE, operationType.name());
	}

	/**
	 * Each constant holds four string resource ids: title, per-file progress template, ticker and
	 * completion template.
	 */
	public enum Operation {
		Backup(R.string.taskNotification__backup_contentTitle,
				R.string.taskNotification__backup_messageTemplate,
				R.string.taskNotification__backup_ticker,
				R.string.taskNotification__backup_completedTemplate),

		Restore(R.string.taskNotification__restore_contentTitle,
				R.string.taskNotification__restore_messageTemplate,
				R.string.taskNotification__restore_ticker,
				R.string.taskNotification__restore_completedTemplate),

		CopyToCloud(R.string.taskNotification__toCloud_contentTitle,
				R.string.taskNotification__toCloud_messageTemplate,
				R.string.taskNotification__toCloud_ticker,
				R.string.taskNotification__toCloud_completedTemplate),

		CopyFromCloud(R.string.taskNotification__fromCloud_contentTitle,
				R.string.taskNotification__fromCloud_messageTemplate,
				R.string.taskNotification__fromCloud_ticker,
				R.string.taskNotification__fromCloud_completedTemplate);

		private final int contentTitle;
		private final int messageTemplate;
		private final int ticker;
		private final int completedTemplate;

		Operation(int contentTitle, int messageTemplate, int ticker, int completedTemplate) {
			this.contentTitle = contentTitle;
			this.messageTemplate = messageTemplate;
			this.ticker = ticker;
			this.completedTemplate = completedTemplate;
		}

		public String getCompletedTemplate(Context context) {
			return context.getString(this.completedTemplate);
		}

		public String getContentTitle(Context context) {
			return context.getString(this.contentTitle);
		}

		public String getMessageTemplate(Context context) {
			return context.getString(this.messageTemplate);
		}

		public String getTicker(Context context) {
			return context.getString(this.ticker);
		}
	}

	/**
	 * Lets a caller change the intent before it is wrapped; the no-argument pendingIntent passes
	 * one that changes nothing.
	 */
	public interface ModifyIntent {
		void modify(Intent intent);
	}


}
