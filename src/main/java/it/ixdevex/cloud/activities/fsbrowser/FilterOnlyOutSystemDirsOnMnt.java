package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.utils.Predicate;

public class FilterOnlyOutSystemDirsOnMnt implements Predicate<File> {

	@Override
	public boolean matches(File candidate) {
		// Exact string match: only "/mnt/asec/" with the trailing slash is rejected. "/mnt/asec"
		// and its children pass.
		return !candidate.fullPath().equals("/mnt/asec/");
	}
}
