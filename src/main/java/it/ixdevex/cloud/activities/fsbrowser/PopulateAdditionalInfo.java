/*
 * Hook that fills a file row's extra info view; DoNothing is the no-op implementation that leaves
 * the container untouched.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.view.View;

import it.ixdevex.cloud.domain.File;

public interface PopulateAdditionalInfo {

	void populate(File file, View fileInfoContainer);

	class DoNothing implements PopulateAdditionalInfo {
		@Override
		public void populate(final File file, View fileInfoContainer) {
		}
	}
}
