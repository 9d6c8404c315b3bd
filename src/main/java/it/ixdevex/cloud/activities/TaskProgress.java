package it.ixdevex.cloud.activities;

import java.util.List;

/**
 * The second parameter here is the step type; DisplayStatus binds it to its H parameter, not to J.
 */
public interface TaskProgress<T, J> {
	/**
	 * This should be called first, when the list of ALL items is received.
	 * 
	 * @param steps
	 *            List of items to process
	 */
	void updateTotalSteps(List<J> steps);

	/**
	 * Actualize current progress. You must send a list of T but T can be
	 * anything you want.
	 * 
	 * @param progress
	 *            The progress. You can insert a type of the current progress
	 *            and the result of the progress to this object.
	 */
	void updateProgress(T... progress);

}
