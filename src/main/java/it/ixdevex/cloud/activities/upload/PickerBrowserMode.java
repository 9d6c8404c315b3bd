/*
 * Defines the picker's two modes. PickFile adds no action ids and no filters. PickDirectory shows
 * the create-directory and OK actions and keeps only entries accepted by the only-directories
 * predicate. Each constant is a single shared instance, so its lists are shared by every use.
 */
package it.ixdevex.cloud.activities.upload;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.utils.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum PickerBrowserMode {
	PickFile(new ArrayList<Integer>(), new ArrayList<Predicate<File>>()), PickDirectory(
			Arrays.asList(R.id.browsing_action_createDirectory,
					R.id.browsing_action_Ok),
			Arrays.asList(FileSystemPredicates.onlyDirectories()));

	public final List<Predicate<File>> filters;
	public final List<Integer> visibleActions;

	private PickerBrowserMode(List<Integer> visibleActions,
			List<Predicate<File>> filters) {
		this.visibleActions = visibleActions;
		this.filters = filters;
	}
}
