/*
 * Comparator that fixes the display order of File entries in browser listings.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.annotation.SuppressLint;

import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.RegularFile;

import java.util.Comparator;

@SuppressLint("DefaultLocale")
final class NaturalSort implements Comparator<File> {
	// directories come before regular files; otherwise files are compared
	// by their labels ignoring case

	@Override
	public int compare(final File lhs, final File rhs) {
		int result;
		if (lhs instanceof Directory && rhs instanceof RegularFile)
			result = -1;
		else if (rhs instanceof Directory && lhs instanceof RegularFile)
			result = +1;
		else
			result = lhs.label().toUpperCase()
						.compareTo(rhs.label().toUpperCase());
		return result;
	}
}
