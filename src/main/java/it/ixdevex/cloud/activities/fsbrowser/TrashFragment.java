/*
 * Shows the cloud trash as a flat icon grid of files that carry a restore path, and lets the user
 * restore, delete or empty them. The browser view built by the parent fragment is wrapped in a
 * ViewFlipper together with an empty-state view. After each listing, afterDirectoryChanged
 * switches between the two views and relabels items with their original names. Every change runs
 * through RunTaskAndReloadDirectory with an operation whose returned directory is the one to
 * reload. Each change also gets a retry runnable that calls the same method again with the same
 * argument.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.utils.FileUtils;
import it.ixdevex.cloud.utils.Predicate;

import java.util.List;

public class TrashFragment extends FileSystemBrowserFragment {

	private ViewFlipper viewFlipper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because it becomes the flipper's second child below.
		View empty = inflater.inflate(R.layout.trash_empty, null);
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		((TextView)mainView.findViewById(R.id.browse_titleView)).setText(R.string.tab_longLabel_trash);
		// Backup, upload, new-folder and OK actions are hidden; the trash offers only emptying
		// here, plus restore and delete from the context menu.
		mainView.findViewById(R.id.browsing_action_backup).setVisibility(View.GONE);
		mainView.findViewById(R.id.browsing_action_uploadToCloud).setVisibility(View.GONE);
		mainView.findViewById(R.id.browsing_action_createDirectory).setVisibility(View.GONE);
		mainView.findViewById(R.id.browsing_action_Ok).setVisibility(View.GONE);
		mainView.findViewById(R.id.browsing_action_emptyTrash).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emptyTrash();
			}
		});
		// Child order matters: afterDirectoryChanged selects index 0 for the listing and index 1
		// for the empty view.
		viewFlipper = new ViewFlipper(getSherlockActivity());
		viewFlipper.addView(mainView);
		viewFlipper.addView(empty);
		return viewFlipper;
	}

	private void emptyTrash() {
		// Retrying re-enters emptyTrash, which builds a new task and a new confirmation dialog
		// each time.
		final Runnable runOnRetry = new Runnable() {
			@Override
			public void run() {
				emptyTrash();
			}
		};
		final ErrorAlertDialog connectionErrorAlertDialog = new ErrorAlertDialog(getSherlockActivity());
		RunTaskAndReloadDirectory.TaskOperation<Directory> operation = new RunTaskAndReloadDirectory.TaskOperation<Directory>() {
			@Override
			public Directory run(Directory... params) throws OperationAbortedException, FileSystemException {
				Directory root = params[0];
				// Every entry returned for the trash root with this filter is removed one by one;
				// an exception from rm leaves the loop, so later entries stay in place.
				List<File> subFiles = root.ls(FileSystemPredicates.exclude(root));
				for (File file : subFiles) {
					file.rm();
				}
				// Returns the trash root as the directory for the task to reload.
				return root;
			}
		};
		RunTaskAndReloadDirectory<Directory> task = new RunTaskAndReloadDirectory<Directory>(connectionErrorAlertDialog, browserFragment, operation, runOnRetry);
		// The confirmation is shown for the trash root, the directory that the operation reads as
		// params[0] and empties.
		new DeleteAlertDialog<Directory>(task, getSherlockActivity())
			.setTitle(R.string.browsing_action_empty_trash)
			.setPositiveButtonText(R.string.empty_trash_confirmation_okbutton)
			.setMessage(R.string.empty_trash_confirmation_message)
			.show(fileSystemBrowserConfig.rootDirectory());
	}

	@Override
	protected FileSystemBrowserConfig createFileSystemBrowsingConfig() {
		FileSystem remoteFileSystem = CloudSession.session().remoteFileSystem();
		Directory mainDirectory = Directory.fromRelativePath(CloudSession.session().trashRootPath(), remoteFileSystem);
		final FileSystemBrowserConfig fileSystemBrowserConfig = FileSystemBrowserConfig.remote(filesystemConfigName(), mainDirectory, context()).setLayout(BrowserLayout.Icons);
		fileSystemBrowserConfig.disableDirectoriesBrowsing();
		// Only entries with a restore path are listed; restore and TrashFileInfo both read that
		// property from the listed files.
		fileSystemBrowserConfig.addFilters(new Predicate<File>() {
			@Override
			public boolean matches(File object) {
				return object.properties().contains(TelecomProperties.restorepath());
			}
		});
		fileSystemBrowserConfig.add(new OnChangingDirectory() {

					@Override
					public void onDirectoryChanging(Directory newDirectory) {

					}

					@Override
					public void beforeChanging(Directory previousDirectory, Directory newDirectory, BrowseTask task) {

					}

					@Override
					public void afterDirectoryChanged(Directory mainDirectory) {
						// Runs after each listing: a non-empty adapter gets relabelled items and a
						// fresh TrashFileInfo populator, while an empty one flips to the
						// empty-state view.
						if (!adapter().isEmpty()) {
							for (int i = 0; i < adapter().getCount(); i++) {
								File currentFile = adapter().getItem(i);
								if (currentFile.properties().contains(TelecomProperties.restorepath())) {
									String restorePath = (String) currentFile.getProperty(TelecomProperties.restorepath());
									// A throwaway RegularFile with size 0 and no file system is
									// built only to take a name from the restore path, so the
									// entry is labelled with that decoded name instead of its own
									// trash name.
									RegularFile original = RegularFile.file(restorePath, 0, null);
									currentFile.setLabel(FileUtils.safeUrlDecode(original.name(), this));
								}
							}
							viewFlipper.setDisplayedChild(0);
							FileAdditionalInfo populateAdditionalInfo = new FileAdditionalInfo(getSherlockActivity());
							adapter().setPopulateAdditionalInfo(new TrashFileInfo(populateAdditionalInfo));
						} else {
							viewFlipper.setDisplayedChild(1);
						}
					}
				});
		return fileSystemBrowserConfig;
	}

	@Override
	protected void onCreateContextMenuForRegularFile(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		inflateContextMenu(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
	}

	private void inflateContextMenu(ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.trash_context_menu, menu);
	}
	
	@Override
	protected void onCreateContextMenuForDirectory(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		inflateContextMenu(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// Context menu selections are offered to every fragment of the activity, so only the
		// visible fragment handles them; the others return false and let the item pass on.
		if (getUserVisibleHint()) {
			if (item.getItemId() == R.id.trash_restore) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				File file = adapter().getItem(info.position);
				restore(file);
				result = true;
			} else if (item.getItemId() == R.id.trash_delete) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				File file = adapter().getItem(info.position);
				delete(file);
				result = true;
			} else {
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}

	private void delete(final File file) {
		final Runnable runOnRetry = new Runnable() {
			@Override
			public void run() {
				delete(file);
			}
		};
		final ErrorAlertDialog connectionErrorAlertDialog = new ErrorAlertDialog(getSherlockActivity());
		RunTaskAndReloadDirectory.TaskOperation<File> taskOperation = new RunTaskAndReloadDirectory.TaskOperation<File>() {
			@Override
			public Directory run(File... params) throws OperationAbortedException, FileSystemException {
				// Removes each file given, though delete passes only one, and returns the first
				// file's parent so that the trash listing is reloaded.
				for (File file : params) {
					file.rm();
				}
				return params[0].parentDirectory();
			}
		};
		RunTaskAndReloadDirectory<File> task = new RunTaskAndReloadDirectory<File>(connectionErrorAlertDialog, browserFragment, taskOperation, runOnRetry);
		new DeleteAlertDialog<File>(task, getSherlockActivity()).show(file);
	}

	private void restore(final File file) {
		String restorePath = (String) file.getProperty(TelecomProperties.restorepath());
		// The restore path is relative to the file system's base URL path and is decoded after
		// joining; with base path "/dav/user" and restore path "cloud/docs/a%20b.txt" the
		// destination is "/dav/user/cloud/docs/a b.txt".
		restorePath = FileUtils.safeUrlDecode(file.fileSystem().getBaseUrl().getPath() + "/" + restorePath, this);
		final RegularFile destination = RegularFile.file(restorePath, file.size(), file.fileSystem());
		final Runnable runOnRetry = new Runnable() {
			@Override
			public void run() {
				restore(file);
			}
		};
		// An empty retry, so a failed trash reload is not retried.
		final Runnable runOnReloadTrashFailed = new Runnable() {
			@Override
			public void run() {
			}
		};
		final ErrorAlertDialog connectionErrorAlertDialog = new ErrorAlertDialog(getSherlockActivity());
		RestoreFileOperation operation = new RestoreFileOperation(false);
		// The first attempt runs with overwrite off; an existing destination leads to a
		// confirmation and then a second run with overwrite on.
		new RunTaskAndReloadDirectory<File>(connectionErrorAlertDialog, browserFragment, operation, runOnRetry).setOnDestinationExistingListener(new Runnable() {
			@Override
			public void run() {

				final Runnable overwriteAction = new Runnable() {
					@Override
					public void run() {
						new RunTaskAndReloadDirectory<File>(connectionErrorAlertDialog, browserFragment, new RestoreFileOperation(true), runOnRetry).execute(file, destination);
					}
				};
				new OverwriteConfirmationDialog(getSherlockActivity(), R.string.restore_file_error_title, R.string.restore_file_error_message, overwriteAction).show();

			}
		}).setOnNotFoundListener(new Runnable() {
			@Override
			public void run() {
				// When the restore reports the file as not found, the user is told, and the trash
				// is then reloaded through ReloadTrashOperation.
				final Runnable action = new Runnable() {
					@Override
					public void run() {
						new RunTaskAndReloadDirectory<File>(connectionErrorAlertDialog, browserFragment, new ReloadTrashOperation(fileSystemBrowserConfig.rootDirectory()), runOnReloadTrashFailed).execute();
					}
				};
				new RestoreFromTrashErrorDialog(getSherlockActivity(), R.string.restore_from_trash_error_title, R.string.restore_from_trash_error_message, action).show();
			}
		}).execute(file, destination);
	}
	
	@Override
	protected int getFragmentContainerViewId() {
		return R.id.CloudMainMenuContainer;
	}

	/**
	 * Does no work and returns the trash root, so running it through RunTaskAndReloadDirectory
	 * only refreshes the listing.
	 */
	private final class ReloadTrashOperation implements RunTaskAndReloadDirectory.TaskOperation<File> {
		private final Directory root;

		public ReloadTrashOperation(Directory root) {
			this.root = root;
		}


		@Override
		public Directory run(File... params) throws OperationAbortedException, FileSystemException {
			return root;
		}
	}

	/**
	 * Moves params[0], the trashed file, to params[1], the destination built by restore.
	 */
	private final class RestoreFileOperation implements RunTaskAndReloadDirectory.TaskOperation<File> {
		private final boolean overwrite;
	
		public RestoreFileOperation(boolean overwrite) {
			this.overwrite = overwrite;
		}
	
		@Override
		public Directory run(File... params) throws OperationAbortedException, FileSystemException {
			// CreateDirectoryTree runs for the destination before the move, so its folders exist
			// when move is called.
			new CreateDirectoryTree().createFor(params[1]);
			FileSystem fileSystem = params[0].fileSystem();
			fileSystem.move(params[0], params[1], overwrite);
			// Returning the trashed file's parent reloads the trash, not the destination folder.
			return params[0].parentDirectory();
		}
	}

}
