/*
 * An InputFilter that drops the listed characters from each inserted chunk and keeps the rest in
 * order.
 */
package it.ixdevex.cloud.dialogs;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps out of file and folder names the characters a path or a file name cannot carry, and those
 * the DAV listing treats as special ('%', '#', '!').
 */
public class DisableSpecialCharacters implements InputFilter {
	private static final String SPECIAL_CHARACTERS = "/\\:*?\"<>|%#!";

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder allowed = new StringBuilder();
		// Only the inserted range from start to end is scanned. Text already in dest is not
		// checked.
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			// For example, typing a/b yields ab. A chunk with no listed character keeps its full
			// length and takes the null return below.
			if (SPECIAL_CHARACTERS.indexOf(c) < 0) {
				allowed.append(c);
			}
		}
		// null keeps the input unchanged.
		return allowed.length() == end - start ? null : allowed;
	}
}
