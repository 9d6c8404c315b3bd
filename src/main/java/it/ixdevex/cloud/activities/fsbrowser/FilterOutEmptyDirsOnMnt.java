/*
 * Filters browser entries by hiding directories directly under /mnt/ that list no visible entries;
 * regular files, other directories and directories whose listing fails are kept.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.utils.Predicate;

public class FilterOutEmptyDirsOnMnt implements Predicate<File> {

	@Override
	public boolean matches(final File object) {
		boolean keep = true;
		// Anything that is not a RegularFile is cast to Directory, so every other File passed in
		// must be a Directory.
		if (!(object instanceof RegularFile)) {
			final Directory directory = (Directory) object;
			if (directory.parentDirectory().fullPath().equals("/mnt/"))
				try {
					// The listing skips hidden files and the directory itself, so a size of 0
					// means nothing visible inside.
					keep = directory.ls(
							FileSystemPredicates.excludeHiddenFiles(),
							FileSystemPredicates.exclude(directory))
							.size() > 0;
				} catch (final FileSystemException e) {
					// directories that cannot be listed are kept
				}
		}
		return keep;
	}
}
