/*
 * Callback run when a task ends: onPostExecute gets the final notification, and onCancel also gets
 * the status at cancellation.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.activities.home.TaskNotification.CloudNotification;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

public interface OnPostExecute {

	void onPostExecute(CloudNotification notificationStatus);

	void onCancel(TaskStatus status,
			CloudNotification notificationStatus);

}
