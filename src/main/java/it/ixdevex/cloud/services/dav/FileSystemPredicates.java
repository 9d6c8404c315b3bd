/*
 * Builds File predicates that test name, full path, kind, or hidden names and path segments. Each
 * factory returns a new anonymous Predicate that captures its argument. exclude is the negation of
 * filepathEquals, built through Predicates.not.
 */
package it.ixdevex.cloud.services.dav;

import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.utils.Predicate;
import it.ixdevex.cloud.utils.Predicates;

public class FileSystemPredicates {
	
	/**
	 * Filtra i file che non contengono una certa stringa nel nome
	 * @param string
	 * @return
	 */
	public static Predicate<File> filenameContains(final String string) {
		return new Predicate<File>() {
			@Override
			public boolean matches(File file) {
				// Case-sensitive substring test on name() only, not on the path.
				return file.name().contains(string);
			}
		};
	}

	/**
	 * Filtra i file che non hanno un certo nome
	 * @param string
	 * @return
	 */
	public static Predicate<File> filenameEquals(final String string) {
		return new Predicate<File>() {
			@Override
			public boolean matches(File file) {
				return file.name().equals(string);
			}
		};
	}

	/**
	 * Filtra i file che non hanno un certo path
	 * @param string
	 * @return
	 */
	public static Predicate<File> filepathEquals(final String string) {
		return new Predicate<File>() {
			@Override
			public boolean matches(File file) {
				String fullPath = file.fullPath();
				// Exact comparison, so "/cloud/docs" and "/cloud/docs/" are different paths.
				return fullPath.equals(string);
			}
		};
	}

	public static Predicate<File> exclude(File file) {
		// Matches every file whose full path differs from the given file's; that path is read
		// once, when the predicate is built.
		return Predicates.not(filepathEquals(file.fullPath()));
	}

	public static Predicate<File>  onlyFiles() {
		return new Predicate<File>() {
			@Override
			public boolean matches(File object) {
				// Subtypes are tested separately, so a File that is neither RegularFile nor
				// Directory fails both onlyFiles and onlyDirectories.
				return object instanceof RegularFile;
			}
		};
	};

	public static Predicate<File>  onlyDirectories() {
		return new Predicate<File>() {
			@Override
			public boolean matches(File object) {
				return object instanceof Directory;
			}
		};
	}

	public static Predicate<File>  excludeHiddenFiles() {
		return new Predicate<File>() {
			@Override
			public boolean matches(File object) {
				// Checks only the file's own name, ignoring case, so ".Trash" is rejected; files
				// inside such folders are handled by excludeHiddenPath.
				return !(object.name().equalsIgnoreCase(".trash") || object.name().equalsIgnoreCase(".preview") || object.name().equalsIgnoreCase(".version"));
			}
		};
	};

	public static Predicate<File>  excludeHiddenPath() {
		return new Predicate<File>() {
			@Override
			public boolean matches(File object) {
				// Any segment starting with '.' rejects the file, e.g. "/cloud/.preview/img.jpg";
				// the empty segment produced by a leading slash does not.
				String[] splittedPath = object.fullPath().split("/");
				for (String folder : splittedPath) {
					if (folder.startsWith(".")) return false;
				}
				return true;
			}
		};
	};	
}
