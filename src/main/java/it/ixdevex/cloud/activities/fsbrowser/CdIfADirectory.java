/*
 * An item-click listener that looks up the clicked position in the adapter and hands any Directory
 * to the browse task factory. The position comes straight from the click, so the adapter must be
 * the one backing the clicked view.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.view.View;
import android.widget.AdapterView;

import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;

/**
 * Click handler that browses into the clicked entry when it is a directory. Other entries are
 * left to the config's own listener.
 */
class CdIfADirectory implements AdapterView.OnItemClickListener {
	private final FileSystemAdapter adapter;
	private final BrowseTask.Factory browseTaskFactory;

	CdIfADirectory(FileSystemAdapter adapter, BrowseTask.Factory browseTaskFactory) {
		this.adapter = adapter;
		this.browseTaskFactory = browseTaskFactory;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = adapter.getItem(position);
		// instanceof is false for null, so a null item is skipped the same way as a regular file.
		if (file instanceof Directory) {
			browseTaskFactory.browse((Directory) file);
		}
	}
}
