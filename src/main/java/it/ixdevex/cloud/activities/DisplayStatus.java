package it.ixdevex.cloud.activities;

/**
 * Displays the status of a task. Conventionally T is the type of items
 * processed by the task, J represents the different steps into which the task
 * can be divided and N could be a notification object or anything which will be
 * pushed to the user.
 * 
 * @param <T> type of progressed item
 * @param <J> type of different steps
 * @param <N> Type of message to push through onStart/onEnd
 * @param <H> Type of the heading of the item
 * 
 */
public interface DisplayStatus<T, J, N, H> extends TaskProgress<T, H> {

	/**
	 * This should be called just before starting the background task
	 * 
	 * @return A representation of the state just started
	 */
	N onStart();

	/**
	 * This should be called after finish every step
	 * 
	 * @param step
	 *            The step passed in updateTotalSteps after when the task return
	 * @return A representation of the total task state
	 */
	N onEnd(J step);

	/**
	 * Counterpart of onEnd for a step that was cancelled. Returns the N state to push to the user.
	 */
	N onCancelled(J step);
}
