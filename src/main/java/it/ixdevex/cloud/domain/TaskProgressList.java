/*
 * Passes each progress call on to every registered listener in the order they were added, while
 * acting itself as a single TaskProgress. All three methods lock on the instance, so a listener
 * added during a broadcast waits until that broadcast ends.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.activities.TaskProgress;

import java.util.ArrayList;
import java.util.List;

final class TaskProgressList implements TaskProgress<Object, FileTask> {

	List<TaskProgress<Object, FileTask>> taskProgressList = new ArrayList<TaskProgress<Object, FileTask>>();
	
	@Override
	public synchronized void updateProgress(Object... progress) {
		for (TaskProgress<Object, FileTask> taskProgress : taskProgressList) {
			taskProgress.updateProgress(progress);
		}
	}

	@Override
	public synchronized void updateTotalSteps(List<FileTask> totalSteps) {
		for (TaskProgress<Object, FileTask> taskProgress : taskProgressList) {
			taskProgress.updateTotalSteps(totalSteps);
		}
	}
	
	public synchronized void add(final TaskProgress<Object, FileTask> taskProgress) {
		// A listener added twice is kept twice and receives each update twice.
		taskProgressList.add(taskProgress);
	}
	
}
