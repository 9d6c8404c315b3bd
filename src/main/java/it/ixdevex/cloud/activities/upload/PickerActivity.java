/*
 * Hosts a file or directory picker whose browsing is done by a fragment tagged "pickFragment". The
 * activity itself only defines the launch extras, sets up the action bar and routes the back key.
 * Callers build the launching intent with createIntent, which stores the targets, a title
 * resource, the root directory and the browse mode under the key constants below.
 */
package it.ixdevex.cloud.activities.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.BrowseBack;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;

import java.util.ArrayList;

public class PickerActivity extends SherlockFragmentActivity {

	public static final String BROWSE_FS_TITLE = "BROWSE_FS_TITLE";
	public static final String TARGET_FILES = "target file";
	public static final String FILE_SYSTEM_ROOT_DIRECTORY = "filesystem root directory";
	public static final String BROWSER_MODE = "browser mode";

	/**
	 * The mode is stored by name, so a reader turns it back into the enum with
	 * PickerBrowserMode.valueOf. The targets go in as a parcelable list.
	 */
	public static Intent createIntent(ArrayList<? extends File> target,
			int browseTitle, Directory filesystemRootDirectory,
			PickerBrowserMode mode, Context context) {
		Intent intent = new Intent(context, PickerActivity.class);
		intent.putParcelableArrayListExtra(TARGET_FILES, target);
		intent.putExtra(BROWSE_FS_TITLE, browseTitle);
		intent.putExtra(FILE_SYSTEM_ROOT_DIRECTORY, filesystemRootDirectory);
		intent.putExtra(BROWSER_MODE, mode.name());

		return intent;
	}

	/**
	 * Wraps one target in a one-element list and delegates, so TARGET_FILES always holds a list.
	 */
	public static Intent createIntent(File oneTarget, int browseTitle,
			Directory filesystemRootDirectory, PickerBrowserMode mode,
			Context context) {
		ArrayList<File> single = new ArrayList<File>();
		single.add(oneTarget);
		return createIntent(single, browseTitle, filesystemRootDirectory, mode,
				context);
	}

	public static final int RESULT_DIRECTORY_CHOSEN = 11;
	public static final String FILE_CHOSEN = "FILE_CHOSEN";
	public static final int RESULT_FILE_CHOSEN = 10;

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.picker_activity);
		ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.logo_telecom);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home arrow closes the whole picker rather than stepping up one directory.
		case android.R.id.home: {
			finish();
			result = true;
		}
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {

		// Needs an attached fragment tagged "pickFragment" that implements BrowseBack, or the
		// lookup and cast fail. That fragment handles back first. Only when it consumes nothing
		// does the default handling finish the activity.
		FragmentManager fm = getSupportFragmentManager();

		BrowseBack browseBack = (BrowseBack) fm.findFragmentByTag("pickFragment");
		boolean consumed = browseBack.navigateBack();

		if (!consumed) {
			super.onBackPressed();
		}
	}

}
