/*
 * Composite listener that forwards each directory-change callback to every registered
 * OnChangingDirectory in the order they were added; add and addAll return this for chaining.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.Directory;

import java.util.ArrayList;
import java.util.List;

public class OnChangingDirectoryList implements OnChangingDirectory {

	/**
	 * Duplicates are allowed, so a listener added twice is called twice per event.
	 */
	private final List<OnChangingDirectory> list = new ArrayList<OnChangingDirectory>();

	public OnChangingDirectoryList() {
	}

	@Override
	public void beforeChanging(	Directory previousDirectory,
								Directory newDirectory,
								BrowseTask browseTask) {
		for (final OnChangingDirectory item : list)
			item.beforeChanging(previousDirectory, newDirectory, browseTask);
	}

	@Override
	public void afterDirectoryChanged(Directory currentDirectory) {
		for (final OnChangingDirectory item : list)
			item.afterDirectoryChanged(currentDirectory);
	}

	public OnChangingDirectoryList add(OnChangingDirectory onChangingDirectory) {
		list.add(onChangingDirectory);
		return this;
	}

	/**
	 * Appends the elements of otherList in its order; later changes to otherList do not affect
	 * this list.
	 */
	public OnChangingDirectoryList addAll(List<OnChangingDirectory> otherList) {
		list.addAll(otherList);
		return this;
	}

	@Override
	public void onDirectoryChanging(Directory directory) {
		for (final OnChangingDirectory current : list)
			current.onDirectoryChanging(directory);
	}

	public int count() {
		return list.size();
	}

	/**
	 * After clear, callbacks are still accepted but reach no listener.
	 */
	public void clear() {
		list.clear();
	}

}
