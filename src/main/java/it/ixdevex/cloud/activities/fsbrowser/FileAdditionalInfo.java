/*
 * Fills a browser row's date and size fields. For a regular file, one text view gets the
 * capitalized modification date plus the formatted size. For a directory, a FindSubFiles task
 * counts its children in the background and writes a files-and-folders summary into the size view.
 * Rows lacking either view, and files without a modification date, are left unchanged.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

@SuppressLint("SimpleDateFormat")
public class FileAdditionalInfo implements PopulateAdditionalInfo {

	private Context context;

	public FileAdditionalInfo(Context context) {
		this.context = context;
	}

	@Override
	public void populate(File file, View adapterView) {
		TextView lastModifiedContainer = (TextView) adapterView.findViewById(R.id.Browse_DateLastModified);
		TextView sizeInfoContainer = (TextView) adapterView.findViewById(R.id.Browse_Size);
		
		// Layouts that do not contain both views get no extra info.
		if (lastModifiedContainer == null || sizeInfoContainer == null)
			return;

		if (file.lastModified() == null)
			return;
		
		// Pattern gives day, abbreviated month, year and 24-hour time in the default locale;
		// WordUtils.capitalize then uppercases the first letter of each word, so a lowercase month
		// abbreviation becomes capitalized.
		String formattedDate = new SimpleDateFormat("dd MMM. yyyy HH:mm").format(file.lastModified().getTime());
		String detailsText = context.getString(R.string.file_last_modified, WordUtils.capitalize(formattedDate));

		// Any file that is not a RegularFile is cast to Directory in this branch.
		if (file instanceof RegularFile) {
			detailsText += " - " + Formatter.formatFileSize(context, file.size());
		} else {
			// A folder shows how many files and folders it holds, counted in the background.
			sizeInfoContainer.setVisibility(View.VISIBLE);
			new FindSubFiles(sizeInfoContainer).execute((Directory) file);
		}
		lastModifiedContainer.setText(detailsText);
		lastModifiedContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Inner class so it can reach the outer context for plural resources.
	 */
	private final class FindSubFiles extends SupportAsyncTask<Directory, Void, Integer[]> {

		private TextView sizeView;

		public FindSubFiles(TextView sizeView) {
			this.sizeView = sizeView;
		}
		
		@Override
		protected Integer[] doInBackground(Directory... params) {
			int numFiles = 0;
			int numDirectories = 0;

			try {
				// Children are counted after filtering with the predicate
				// FileSystemPredicates.exclude builds from this directory.
				List<File> ls = params[0].ls(FileSystemPredicates.exclude(params[0]));

				for (File each : ls) {
					if (each instanceof RegularFile) {
						numFiles++;
					} else {
						numDirectories++;
					}
				}
			} catch (FileSystemException e) {
				// If ls throws, both counts stay 0 and the row shows zero files and zero folders.
				CloudLog.d(this, "Error trying to do ls on " + params[0], e);
			}
			return new Integer[] { numFiles, numDirectories };
		}

		@Override
		protected void onPostExecuteCompat(Integer[] result) {
			// Each count is passed twice: once to pick the plural form (1 selects the singular)
			// and once as the value formatted into it.
			String format_files = context.getResources().getQuantityString(R.plurals.browse__directory_number_of_subfiles, result[0], result[0]);
			String format_directories = context.getResources().getQuantityString(R.plurals.browse__directory_number_of_subdirectories, result[1], result[1]);
			sizeView.setText(String.format("%s, %s", format_files, format_directories));
		}
	}

}
