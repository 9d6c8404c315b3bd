package it.ixdevex.cloud.activities.fsbrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.activities.upload.PickerBrowserMode;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.utils.Predicate;

/**
 * Suppresses the lint warning about the hardcoded "/mnt/sdcard/" path below.
 */
@SuppressLint("SdCardPath")
public class PickerFragment extends FileSystemBrowserFragment {

	@Override
	protected FileSystemBrowserConfig createFileSystemBrowsingConfig() {
		// The activity's intent may define an initial browse directory different
		// from the default one.
		final Directory rootDirectory = intent().getParcelableExtra("filesystem root directory");
		// rootDirectory is null when the intent has no such extra, and generic() receives it
		// unchanged.
		final FileSystemBrowserConfig fileSystemBrowserConfig = FileSystemBrowserConfig.generic(filesystemConfigName(), rootDirectory, context());
		fileSystemBrowserConfig.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final File file = adapter().getItem(position);
				// A click on an entry whose content type does not contain "directory" ends the
				// picker with RESULT_FILE_CHOSEN; directory clicks do nothing here.
				if (!file.contentType().contains("directory"))
					finishActivity(file, PickerActivity.RESULT_FILE_CHOSEN);

			}
		});
		// RenameSDCardDirectories never rejects a file; it only relabels. The mode-specific
		// filters are appended after these generic ones.
		fileSystemBrowserConfig.addFilters(FileSystemPredicates.excludeHiddenFiles(),//
											new FilterOutEmptyDirsOnMnt(),
											new FilterOnlyOutSystemDirsOnMnt(),
											renameSDCardFilter());
		for (final Predicate<File> filter : pickerMode().filters)
			fileSystemBrowserConfig.addFilters(filter);

		return fileSystemBrowserConfig;
	}

	protected RenameSDCardDirectories renameSDCardFilter() {
		return new RenameSDCardDirectories(CloudSession.session().isGalaxyS3());
	}

	/**
	 * resultCode is passed to setResult. The caller's "target file" list, if
	 * any, is copied back so it returns with the chosen file.
	 */
	protected void finishActivity(final File file, int resultCode) {
		final Intent resultIntent = new Intent();
		resultIntent.putExtra(	"FILE_CHOSEN",
								file);
		if (intent().hasExtra("target file"))
			resultIntent.putParcelableArrayListExtra("target file",//
														intent().getParcelableArrayListExtra("target file"));
		getSherlockActivity().setResult(resultCode, resultIntent);
		getSherlockActivity().finish();
	}

	@Override
	protected void onCreateContextMenuForRegularFile(	ContextMenu menu,
														View v,
														ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu in picker browser
	}

	@Override
	protected void onCreateContextMenuForDirectory(	ContextMenu menu,
													View v,
													ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu in picker browser
	}

	@Override
	protected int getFragmentContainerViewId() {
		return 65523;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.browsing_action_uploadToCloud).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_emptyTrash).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_createDirectory).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_backup).setVisibility(View.GONE);
		final View okButton = view.findViewById(R.id.browsing_action_Ok);
		// Hidden by default; it becomes visible only through the mode's visibleActions below.
		okButton.setVisibility(View.GONE);
		okButton.setClickable(true);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming picks the directory currently shown, with RESULT_DIRECTORY_CHOSEN,
				// distinct from the RESULT_FILE_CHOSEN used for a single file.
				finishActivity(	adapter().currentDirectory(),
								PickerActivity.RESULT_DIRECTORY_CHOSEN);
			}
		});

		// set action visibility according to the browse fragment mode passed with the activity intent
		// Each entry is a view id and must exist in this layout; otherwise findViewById returns
		// null and setVisibility throws.
		for (final int action : pickerMode().visibleActions)
			view.findViewById(action).setVisibility(View.VISIBLE);

		// set title according to the browse fragment mode passed with the activity intent
		final int title = intent().getIntExtra("BROWSE_FS_TITLE", 0);
		// 0 means the intent has no title extra, so the layout's own title stays.
		if (title != 0)
			((TextView) view.findViewById(R.id.browse_titleView)).setText(title);

		return view;
	}

	protected PickerBrowserMode pickerMode() {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when the extra is missing.
		return PickerBrowserMode.valueOf(intent().getStringExtra("browser mode"));
	}

	private Intent intent() {
		return getSherlockActivity().getIntent();
	}

	/**
	 * Always matches. When the flag is set, it relabels the two mount points by mutating the File
	 * itself.
	 */
	public class RenameSDCardDirectories implements Predicate<File> {

		private boolean hasSamsungGalaxySIII_ExtSDCard;

		public RenameSDCardDirectories(final boolean hasSamsungGalaxySIII_ExtSDCard) {
			this.hasSamsungGalaxySIII_ExtSDCard = hasSamsungGalaxySIII_ExtSDCard;
		}

		@Override
		public boolean matches(final File object) {
			if (hasSamsungGalaxySIII_ExtSDCard && object.fullPath().equals("/mnt/sdcard/"))
				object.setLabel(getString(R.string.localfs_internal_storage));
			if (hasSamsungGalaxySIII_ExtSDCard && object.fullPath().equals("/mnt/extSdCard/"))
				object.setLabel(getString(R.string.localfs_sdcard_storage));
			return true;
		}

	}
}
