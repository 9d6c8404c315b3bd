/*
 * Composite OnPostExecute that passes each callback to its registered listeners, in the order they
 * were added.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.activities.home.TaskNotification.CloudNotification;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class OnPostExecuteList implements OnPostExecute {

	private final List<OnPostExecute> list = new ArrayList<OnPostExecute>();
	
	@Override
	public void onPostExecute(CloudNotification notificationStatus) {
		for (OnPostExecute onPostExecute : list) 
			onPostExecute.onPostExecute(notificationStatus);
	}

	@Override
	public void onCancel(TaskStatus status,
			CloudNotification notificationStatus) {
		for (OnPostExecute onPostExecute : list) 
			onPostExecute.onCancel(status, notificationStatus);
	}
	
	/**
	 * Appends without removing duplicates, so a listener added twice is called twice.
	 */
	public void add(OnPostExecute... onPostExecutes) {
		for (OnPostExecute onPostExecute : onPostExecutes) 
			list.add(onPostExecute);
	}

}
