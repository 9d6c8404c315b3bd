/*
 * Static helpers that copy files into a list when they pass a set of predicates. They also check
 * that two files belong to the same file system, judged only by name.
 */
package it.ixdevex.cloud.domain.services;

import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.utils.Predicate;

import java.util.List;

public class FileSystemCommon {
	public static void addIfMatches(List<File> destination, List<File> source, Predicate<File>... predicates) {
		for (File file : source) {
			addIfMatches(destination, file, predicates);
		}
	}

	public static void addIfMatches(List<File> destination, File source, Predicate<File>... predicates) {
		boolean result = true;
		for (Predicate<File> predicate: predicates) {
			// The non-short-circuit &= makes every predicate run even after one has failed. With
			// no predicates, result stays true and the file is always added.
			result &= predicate.matches(source);
		}
		
		if (result) {
			destination.add(source);
		}
	}
	
	public static void checkSameFileSystem(File one, File other)
			throws FileSystemException.UnsupportedOperationForFilesystemException {
		if (!isSameFileSystem(one.fileSystem(), other.fileSystem())) {
			throw new FileSystemException.UnsupportedOperationForFilesystemException();
		}
	}
	
	public static boolean isSameFileSystem(FileSystem one, FileSystem other) {
		// Two distinct FileSystem objects with equal names count as the same. A null name on the
		// first one throws NullPointerException.
		return one.getName().equals(other.getName());
	}
}
