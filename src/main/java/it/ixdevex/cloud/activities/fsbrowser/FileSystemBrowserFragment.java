package it.ixdevex.cloud.activities.fsbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.BrowseBack;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.activities.openfile.CacheFullFile;
import it.ixdevex.cloud.activities.openfile.DownloadFile;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.activities.upload.PickerActivityActions;
import it.ixdevex.cloud.activities.upload.PickerBrowserMode;
import it.ixdevex.cloud.dialogs.CheckExistingFilesTask;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;
import it.ixdevex.cloud.dialogs.MkDirDialog;
import it.ixdevex.cloud.dialogs.RenameDialog;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base screen for browsing one file system. It hosts a BrowserFragment in a container view and
 * keeps a breadcrumb from the config's root directory to the current directory. It also offers the
 * shared context actions: rename, download, share, delete and open. Subclasses supply the config,
 * the container id and the context menus for each file type.
 */
public abstract class FileSystemBrowserFragment extends SherlockFragment implements BrowseBack {
	
	protected FileSystemBrowserConfig fileSystemBrowserConfig;
	protected BrowserFragment browserFragment;

	/**
	 * Keyed by directory full path. An entry is stored on first lookup and never removed, so a
	 * directory keeps its first label for as long as this retained fragment lives.
	 */
	private Map<String, String> labelsCache = new HashMap<String, String>();

	/**
	 * Both are set by rebuildBreadcrumb to the directory directly below the root on the current
	 * path. At the root the label becomes "" but the path keeps its previous value.
	 */
	private String currentDeviceLabel = "";
	private String currentDevicePath = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CloudLog.d(this,"onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_browse_filesystem, container, false);
		
		view.findViewById(R.id.fileSystemBrowserLayout).setId(getFragmentContainerViewId());
		FragmentTransaction childFragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		// The additional-info populator is installed with each new view, so it holds the current
		// activity, not one destroyed by a rotation.
		fileSystemBrowserConfig.filesystemAdapter().setPopulateAdditionalInfo(new FileAdditionalInfo(getSherlockActivity()));
		// Because of setRetainInstance(true), browserFragment survives a recreated view. It is
		// then reattached instead of added again. The tag lets onResume find it.
		if (browserFragment == null) {
			browserFragment = new BrowserFragment();
			browserFragment.addContextMenuListener(this);
			childFragmentTransaction.add(getFragmentContainerViewId(), browserFragment, filesystemConfigName());
			childFragmentTransaction.setTransition(12291);
		} else {
			childFragmentTransaction.attach(browserFragment);
		}
		childFragmentTransaction.commit();
		view.findViewById(R.id.browsing_action_switchToGalleryView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setLayout(BrowserLayout.Icons);
			}
		});
		view.findViewById(R.id.browsing_action_switchToListView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setLayout(BrowserLayout.Details);
			}
		});
		view.findViewById(R.id.browse_titleView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browse(fileSystemBrowserConfig.rootDirectory());
			}
		});
		view.findViewById(R.id.browsing_action_createDirectory).setClickable(true);
		view.findViewById(R.id.browsing_action_createDirectory).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new MkDirDialog(fileSystemBrowserConfig.filesystemAdapter(), getSherlockActivity()).show();
			}

		});

		// Write permission is read only when the view is built. A later change shows only after
		// the view is recreated.
		view.findViewById(R.id.browsing_action_backup).setEnabled(userCanWrite());
			view.findViewById(R.id.browsing_action_createDirectory).setEnabled(userCanWrite());
			view.findViewById(R.id.browsing_action_uploadToCloud).setEnabled(userCanWrite());
		return view;
	}

	protected boolean userCanWrite() {
		return CloudSession.session().userCanWrite();
	}
	
	@Override
	public void onAttach(Activity activity) {
	  CloudLog.d(this,"onAttach: reattaching on "+activity+" (current="+getSherlockActivity()+")");
	  super.onAttach(activity);
	}
	
	/**
	 * Goes up one level unless the current directory has the root's full path. Returns false at
	 * the root, and also when there is no current directory (onPause clears it), so the caller can
	 * handle back itself.
	 */
	@Override
	public boolean navigateBack() {
		boolean result = false;
		Directory current = adapter().currentDirectory();
		if (current!=null) {
		    if (!current.fullPath().equals(fileSystemBrowserConfig.rootDirectory().fullPath())) {
		      browse(current.parentDirectory());
		      result = true;
		    }
		}

		return result;
	}
	
	@Override
	public void onResume() {
		CloudLog.d(this, "onResume: " + this);
		super.onResume();

		// The retained config outlives the activity, so it gets the new context on every resume,
		// and so does the session's "pickDirectory" config if it exists.
		fileSystemBrowserConfig.setContext(getSherlockActivity());
		FileSystemBrowserConfig pickDirectoryConfig = CloudSession.session().configFor("pickDirectory");
		if (pickDirectoryConfig != null) {
			pickDirectoryConfig.setContext(getSherlockActivity());
		}
		FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
		Fragment browserFragment = fm.findFragmentByTag(filesystemConfigName());
		// Undoes the detach done in onPause.
		if (browserFragment != null && browserFragment.isDetached()) {
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.attach(browserFragment);
			fragmentTransaction.commit();
		}
		setChangeLayoutButtonsVisibility(fileSystemBrowserConfig.layout());
	}


	@Override
	public void onPause()  {
		super.onPause();
		// The adapter is emptied and the current directory reset, so the next resume starts
		// browsing afresh and navigateBack returns false until then.
		fileSystemBrowserConfig.filesystemAdapter().clear();
		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.detach(browserFragment);
		fragmentTransaction.commit();
		fileSystemBrowserConfig.filesystemAdapter().setCurrentDirectory(null);
		CloudLog.d(this, "onPause");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloudLog.d(this, "onCreate");

		// Retained across configuration changes: browserFragment, labelsCache and the config keep
		// their state while the activity is recreated.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		fileSystemBrowserConfig = createFileSystemBrowsingConfig();
		fileSystemBrowserConfig.addFilters(FileSystemPredicates.excludeHiddenFiles());
		fileSystemBrowserConfig.setLayout(defaultViewOption());

		fileSystemBrowserConfig.add(new OnChangingDirectory() {

			@Override
			public void beforeChanging(Directory previousDirectory, Directory nextDirectory, BrowseTask task) {
				// With no view or action bar there is nothing to update, so the browse is
				// cancelled. Otherwise the bar stays hidden and the spinner shown until
				// afterDirectoryChanged.
				if (getView() == null || getView().findViewById(R.id.browsing_actionbar) == null) {
					task.cancel(null);
				} else {
					getView().findViewById(R.id.browsing_actionbar).setVisibility(View.GONE);

					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

					// Going to the root rebuilds the breadcrumb at once rather than only after the
					// change.
					if (nextDirectory != null && fileSystemBrowserConfig != null && nextDirectory.hasSamePath(fileSystemBrowserConfig.rootDirectory())) {
						rebuildBreadcrumb(nextDirectory);
					}
				}
				
			}

			@Override
			public void onDirectoryChanging(Directory nextDirectory) {
			}

			@Override
			public void afterDirectoryChanged(Directory nextDirectory) {
				rebuildBreadcrumb(nextDirectory);

				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

				View view = getView();
				if (view != null) {
					View breadcrumbView = view.findViewById(R.id.browsing_actionbar);
					if (breadcrumbView != null) {
						breadcrumbView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Precondition: nextDirectory's parent chain must reach a directory whose full path equals the
	 * root's, or the loop never ends. Items are inserted at index 0, so the bar reads root first.
	 * Example: root "/" and next "/a/b" give items ["", a, b], current device label = label of
	 * "a", path = "a".
	 */
	private void rebuildBreadcrumb(Directory nextDirectory) {
		if (getView() != null) {
			LinearLayout breadcrumbView = (LinearLayout) getView().findViewById(R.id.browser_breadcrumb);
			HorizontalScrollView browser_breadcrumbScrollView = (HorizontalScrollView) getView().findViewById(R.id.browser_breadcrumbScrollView);
			breadcrumbView.removeAllViews();
			Directory directory = nextDirectory.closestDirectory();
			List<View> itemViews = new ArrayList<View>();
			currentDeviceLabel = "";
			while (!directory.fullPath().equals(fileSystemBrowserConfig.rootDirectory().fullPath())) {
				addBreadCrumbItem(directory, itemViews, getLabelFor(directory));
				currentDeviceLabel = getLabelFor(directory);
				currentDevicePath = directory.name();
				directory = directory.parentDirectory();
			}
			addBreadCrumbItem(directory, itemViews, "");
			for (View view : itemViews) {
				breadcrumbView.addView(view);
			}
			// One item means only the root is shown, so the bar is hidden.
			if (itemViews.size() < 2) {
				browser_breadcrumbScrollView.setVisibility(View.GONE);
			} else {
				browser_breadcrumbScrollView.setVisibility(View.VISIBLE);
			}
			breadcrumbView.invalidate();
			// After 200 ms the new items have been laid out, and scrolling to the measured width
			// shows the deepest level. The view is checked again because the fragment may have
			// lost it by then.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getView() != null && getView().findViewById(R.id.browser_breadcrumbScrollView) != null) {
						((HorizontalScrollView) getView().findViewById(R.id.browser_breadcrumbScrollView))
								.smoothScrollTo(getView().findViewById(R.id.browser_breadcrumbScrollView).getMeasuredWidth(), 0);
					}
					
				}
			}, 200);
		}
	}

	private void addBreadCrumbItem(Directory directory, List<View> itemViews, String label) {
		View itemView = getLayoutInflater(null).inflate(R.layout.breadcrumb_item, null);
		((TextView) itemView.findViewById(R.id.breadcrumb_pathname)).setText(label);
		itemView.setOnClickListener(new ChangeDirectoryOnBreadCrumbClick(directory));
		itemViews.add(0, itemView);
	}

	public String getCurrentDeviceLabel() {
		return currentDeviceLabel;
	}

	public String getCurrentDevicePath() {
		return currentDevicePath;
	}

	/**
	 * A missing entry is filled from directory.label(). A cached null label would be returned as
	 * null.
	 */
	private String getLabelFor(Directory directory) {
		String label;
		if (labelsCache.containsKey(directory.fullPath())) {
			label = labelsCache.get(directory.fullPath());
		} else {
			labelsCache.put(directory.fullPath(), directory.label());
			label = directory.label();
		}
		return label;
	}

	private final class ChangeDirectoryOnBreadCrumbClick implements View.OnClickListener {
		private Directory directory;

		public ChangeDirectoryOnBreadCrumbClick(Directory directory) {
			this.directory = directory;
		}

		@Override
		public void onClick(View v) {
			browse(directory);
		}
	}

	protected BrowserLayout defaultViewOption() {
		return BrowserLayout.Details;
	}

	protected MenuInflater getMenuInflater() {
		return getSherlockActivity().getMenuInflater();
	}

	/**
	 * The tag is unique per subclass. onCreateView adds the browser fragment under it and onResume
	 * looks it up by it.
	 */
	protected String filesystemConfigName() {
		return "browserFragment_" + this.getClass().getSimpleName();
	}
	
	/**
	 * The menu depends on the type of the long-pressed item. Any other File type gets only what
	 * super adds.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		File selectedFile = fileSystemBrowserConfig.filesystemAdapter().getItem(adapterContextMenuInfo.position);

		if (selectedFile instanceof RegularFile) {
			onCreateContextMenuForRegularFile(menu, v, menuInfo);
		}
		if (selectedFile instanceof Directory) {
			onCreateContextMenuForDirectory(menu, v, menuInfo);
		}
	}

	protected abstract void onCreateContextMenuForDirectory(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	
	protected abstract void onCreateContextMenuForRegularFile(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	
	protected Context context() {
		return getSherlockActivity();
	}
	
	/**
	 * Does nothing when the position is beyond the adapter's current count. After a rename the
	 * directory is reloaded.
	 */
	protected void rename(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (adapter().getCount() >= acMenuInfo.position + 1) {
			File file = adapter().getItem(acMenuInfo.position);
			new RenameDialog(file, getSherlockActivity(), new Runnable() {
				@Override
				public void run() {
					adapter().reload();
				}
			}).show();
		}
	}
	
	/**
	 * Opens a picker on the local root to choose a destination. The copy starts in
	 * onActivityResult.
	 */
	protected void download(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		CloudLog.d(this, "preparing download activity: adapter count: " + adapter().getCount() + " selected index: " + menuInfo.position);
		if (adapter().getCount() < menuInfo.position + 1) {
			CloudLog.d(this, "WARNING: download: index was out of bounds, adapter count:  selected index: " + menuInfo.position);
		} else {
			File selectedFile = adapter().getItem(menuInfo.position);
			Intent intent = PickerActivity.createIntent(selectedFile, R.string.pick_directory_title, CloudSession.session().localFileSystemRootDirectory(),
					PickerBrowserMode.PickDirectory, context());
			PickerActivityActions.Download.startActivityForResult(this, intent);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		CloudLog.d(this,  "onActivityResult: activity returned: requestCode="+requestCode+", resultCode="+resultCode+", intent="+data);
		// The copy runs only for a Download request with a chosen directory. The chosen directory
		// comes under "FILE_CHOSEN" and the files under "target file". The list must not be empty,
		// since the destination is built from its first element. Existing files are checked before
		// the copy starts.
		if (resultCode == PickerActivity.RESULT_DIRECTORY_CHOSEN && PickerActivityActions.Download.matches(requestCode)) {
			TaskNotification taskNotification = new TaskNotification(-1, TaskNotification.Operation.CopyFromCloud, context());
			Directory targetDirectory = data.getParcelableExtra("FILE_CHOSEN");
			ArrayList<RegularFile> fileToCopy = data.getParcelableArrayListExtra("target file");
			CreateDestinationFile destinationBuilder = new CreateDestinationFileForDownload(fileToCopy.get(0), targetDirectory);
			CopyTask copyTask = new CopyTask(destinationBuilder, new CreateDirectoryTree(), BuildFilesList.buildRegularFilesOnlyList(), taskNotification);
			new CheckExistingFilesTask( copyTask, fileToCopy, context() ).execute();
		}
	}

	protected void setLayout(BrowserLayout layout) {
		setChangeLayoutButtonsVisibility(layout);			
		browserFragment.setLayout(layout);
	}

	/**
	 * Each button offers the other layout: Details shows the gallery button and Icons shows the
	 * list button. Needs a non-null view.
	 */
	private void setChangeLayoutButtonsVisibility(BrowserLayout browserLayout) {
		getView().findViewById(R.id.browsing_action_switchToGalleryView).setVisibility(browserLayout == BrowserLayout.Details ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.browsing_action_switchToListView).setVisibility(browserLayout == BrowserLayout.Icons ? View.VISIBLE : View.GONE);
	}

	protected abstract FileSystemBrowserConfig createFileSystemBrowsingConfig();
	
	protected abstract int getFragmentContainerViewId();
	
	protected FileSystemAdapter adapter() {
		return fileSystemBrowserConfig.filesystemAdapter();
	}

	public FileSystemBrowserConfig getFileSystemBrowseConfig() {
		return fileSystemBrowserConfig;
	}

	/**
	 * Needs onCreateView to have run, since that creates browserFragment.
	 */
	public void browse(Directory nextDirectory) {
		browserFragment.browse(nextDirectory);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// Android gives context item callbacks to every fragment in the activity, so only the
		// visible one acts. Hidden ones return false.
		if (getUserVisibleHint()) {
			if (item.getItemId() == R.id.browser_share) {
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				File file = adapter().getItem(menuInfo.position);
				// The item is cast to RegularFile, so share must only be offered for regular
				// files.
				new ShareTask(getSherlockActivity()).execute((RegularFile)file);
				handled = true;
			} else if (item.getItemId() == R.id.browser_delete) {
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				try {
					delete(RemoveFile.create(adapter().currentDirectory()), adapter().getItem(menuInfo.position));
				} catch (IndexOutOfBoundsException e) {
					CloudLog.d(this, "Warning: index out of bounds: " + adapter().currentDirectory() + "item count: " + adapter().getCount() + " position: " + menuInfo.position);
				}
				handled = true;
			} else {
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Retry calls delete again with the same arguments, so the user confirms the deletion again.
	 * The task reloads the browser's directory after it runs.
	 */
	protected <T extends File> void delete(final RemoveFile<T> removeFile, final T... files) {
		Runnable runOnRetry = new Runnable() {
			@Override
			public void run() {
				delete(removeFile, files);
			}
		};
		ErrorAlertDialog errorDialog = new ErrorAlertDialog(getSherlockActivity());
		@SuppressWarnings("unchecked")
		RunTaskAndReloadDirectory<T> task = new RunTaskAndReloadDirectory<T>(errorDialog, browserFragment, 
				removeFile, 
				runOnRetry);
		new DeleteAlertDialog<T>(task, getSherlockActivity()).show(files);
	}

	protected Intent createOpenIntentFor(RegularFile remoteFile) {
		String fileLocation = "file://" + remoteFile.fullPath();
		Uri fileUri = Uri.parse(fileLocation);
		String mimeType = remoteFile.contentType();
		if (mimeType.isEmpty()) {
			mimeType = FileUtils.getMimeType(fileLocation);
		}
		CloudLog.d(this, "File mimetype " + mimeType);

		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		openIntent.setDataAndType(fileUri, mimeType);
		if (!canOpen(openIntent)) {
			openIntent = null;
		}
		return openIntent;
	}

	private boolean canOpen(Intent openIntent) {
		return context().getPackageManager().queryIntentActivities(openIntent, 0).size() > 0;
	}

	protected void downloadAndOpen(RegularFile remoteFile) {
		// Checks with the remote file's type first so nothing is downloaded that cannot be opened.
		// The cached local file is checked again before starting.
		if (createOpenIntentFor(remoteFile) == null) {
			CloudLog.d(this, "cannot open file with content type " + remoteFile.contentType());
		} else {
			final CacheManager cacheManager = new CacheManager(getSherlockActivity());
			final DownloadInputStreamToCache.DownloadInputStreamToCacheFactory<RegularFile> loaderFactory = new DownloadInputStreamToCache.DownloadInputStreamToCacheFactory<RegularFile>() {
				@Override
				public DownloadInputStreamToCache<RegularFile> build() {
					return new DownloadInputStreamToCache<RegularFile>(cacheManager) {
						@Override
						protected RegularFile loadFromCache(CacheManager cacheManager, InputStreamProvider.FileInfo fileInfo) {
							return cacheManager.get(fileInfo);
						}
					};
				}
			};
			FileInputStreamProvider inputStreamProvider = new FileInputStreamProvider(remoteFile);
			final CacheFullFile cacheFullFile = new CacheFullFile(inputStreamProvider, getSherlockActivity());
			DownloadInputStreamToCache.RunOnSuccessfulLoad<RegularFile> runOnSuccess = new DownloadInputStreamToCache.RunOnSuccessfulLoad<RegularFile>() {
				
				@Override
				public void run(RegularFile localFile) {
					Intent openFile = createOpenIntentFor(localFile);
					if (openFile != null) {
						CloudLog.d(this, "OpenIntent: " + openFile.getData() + ", " + openFile.getType());
						startActivity(openFile);
					}
				}
			};
			// Cancelling needs no cleanup here.
			Runnable runOnCancel = new Runnable() {
				@Override
				public void run() {
				}
			};
			new DownloadFile<RegularFile>(loaderFactory, cacheFullFile, runOnSuccess, runOnCancel, getSherlockActivity()).run();
		}
	}
	
}
