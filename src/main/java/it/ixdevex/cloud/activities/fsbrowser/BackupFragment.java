/*
 * Browses the backup area of the remote filesystem, rooted at the session's backup root, where the
 * first level lists devices. A directory-change callback toggles the backup button and switches
 * sort order and layout between the device list at the root and ordinary folder views below it.
 * Context-menu items are shown or hidden depending on whether the current directory lies inside
 * this device's own backup. Picker results come back through onActivityResult: a chosen local file
 * is backed up after a free-space check, and chosen backup files are copied into a cloud
 * directory. Backup, restore and copy each build a CopyTask and hand it to CloudService or
 * CheckExistingFilesTask.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.home.HomeFragment;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.activities.openfile.OpenPictureActivity;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.activities.upload.PickerActivityActions;
import it.ixdevex.cloud.activities.upload.PickerBrowserMode;
import it.ixdevex.cloud.dialogs.CheckExistingFilesTask;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDestinationFileForBackup;
import it.ixdevex.cloud.domain.CreateDestinationFileForCopyFromBackupToCloud;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.CreateTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileCommon;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.CloudService;
import it.ixdevex.cloud.services.CopyTaskQueueItem;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BackupFragment extends FileSystemBrowserFragment {

	/**
	 * Builds the remote browsing config with the backup root as root and Devices as the starting
	 * layout; the callback and click listener registered below share the final rootDirectory and
	 * config captured here.
	 */
	@Override
	protected FileSystemBrowserConfig createFileSystemBrowsingConfig() {
		FileSystem mainFilesystem = CloudSession.session().remoteFileSystem();
		final Directory rootDirectory = Directory.fromRelativePath(
				CloudSession.session().backupRootPath(), mainFilesystem);
		final FileSystemBrowserConfig filesystemBrowserConfig = FileSystemBrowserConfig.remote(
				filesystemConfigName(), rootDirectory, context()).setLayout(BrowserLayout.Devices);
		
		OnChangingDirectory onChangingDirectory = new OnChangingDirectory() {
			@Override
			public void beforeChanging(Directory previousDirectory,
					Directory newDirectory, BrowseTask task) {
				
				// The backup action is offered only when the target directory is inside this
				// device's own backup; it runs in beforeChanging so the button already matches
				// while the listing loads.
				getView().findViewById(R.id.browsing_action_backup).setVisibility(
						isInMyBackup(newDirectory) ? View.VISIBLE : View.GONE);
				
				// At the root the entries are device folders, so this device's folder is forced to
				// the top; deeper levels use natural order.
				if (newDirectory.fullPath().equals(rootDirectory.fullPath())) {
					filesystemBrowserConfig.setSortBy(new SortWithMyDeviceAsFirst());
				} else {
					filesystemBrowserConfig.setSortBy(new NaturalSort());
				}
					
				
			}
			
			@Override
			public void onDirectoryChanging(Directory directory) {
				
				
			}
			
			@Override
			public void afterDirectoryChanged(Directory newDirectory) {
				BrowserLayout layout;
				// The root keeps the Devices layout with device-info rows. Below the root, a
				// config still set to Devices falls back to defaultViewOption() and any other
				// layout is kept; e.g. entering a device folder from the root switches from
				// Devices to the default view.
				if (newDirectory.fullPath().equals(rootDirectory.fullPath())) {
					layout = BrowserLayout.Devices;
					adapter().setPopulateAdditionalInfo(new ShowBackupDeviceInfo(getSherlockActivity()));
				} else {
					layout = filesystemBrowserConfig.layout() == BrowserLayout.Devices ? 
							defaultViewOption() : filesystemBrowserConfig.layout();
					adapter().setPopulateAdditionalInfo(new FileAdditionalInfo(getSherlockActivity()));
				}
				setLayout(layout);
			}
		};
		filesystemBrowserConfig.add(onChangingDirectory);
			
		filesystemBrowserConfig.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				File file = (File) adapter().getItem(position);
				// Images supported for preview open in OpenPictureActivity, which is told whether
				// the picture is in this device's backup; other regular files are downloaded and
				// opened, and directories match neither branch here.
				if (FileCommon.isSupportedImage(file)) {
					Intent openPictureActivityIntent = OpenPictureActivity.createIntent((RegularFile)file, 
							isInMyBackup(file.parentDirectory()),
							getSherlockActivity(), getCurrentDeviceLabel(), getCurrentDevicePath());
					getSherlockActivity().startActivityForResult(openPictureActivityIntent, 0xFFFF);
				} else if (file instanceof RegularFile){
					downloadAndOpen((RegularFile)file);
				}
			}
		});
		return filesystemBrowserConfig;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((TextView)view.findViewById(R.id.browse_titleView)).setText(R.string.tab_longLabel_devices);
		
		// This browser keeps only the backup action; upload, create directory, empty trash and OK
		// are hidden for every directory.
		view.findViewById(R.id.browsing_action_uploadToCloud).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_createDirectory).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_emptyTrash).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_Ok).setVisibility(View.GONE);
		view.findViewById(R.id.browsing_action_backup).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a file picker over the local filesystem root, passing the current remote
				// directory; the chosen file returns through onActivityResult under the Backup
				// request.
				Intent intent = PickerActivity.createIntent(adapter().currentDirectory(),
						R.string.browser_backup_file, 
						CloudSession.session().localFileSystemRootDirectory(), 
						PickerBrowserMode.PickFile,
						getSherlockActivity());
				PickerActivityActions.Backup.startActivityForResult(BackupFragment.this, intent);
			}
		});
		return view;
	}

	/**
	 * Copies one local file into this device's backup area: the destination is built against
	 * myBackupRootPath on the remote filesystem, and the file is queued as a single Pending item
	 * with a backup notification.
	 */
	private void runBackup(File file) {

		CreateDestinationFile createDestination = new CreateDestinationFileForBackup(
				CloudSession.session().remoteFileSystem(), CloudSession.session().myBackupRootPath());

        TaskNotification backupNotification = new TaskNotification(
                1, TaskNotification.Operation.Backup, context().getApplicationContext());
		CopyTask backupTask = new CopyTask(createDestination, new CreateDirectoryTree(), 
				BuildFilesList.buildRegularFilesOnlyList(), backupNotification);
		CloudService.start(backupTask, FileTask.from(Arrays.asList(file), CopyTaskQueueItem.TaskStatus.Pending), 
				getSherlockActivity());
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No options menu while the config is not yet built or while the device list (Devices
		// layout) is showing.
		if (fileSystemBrowserConfig == null || fileSystemBrowserConfig.layout() == BrowserLayout.Devices) {
			return;
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start resets the rows to device info, matching the root listing;
		// afterDirectoryChanged switches to file info once a deeper directory loads.
		adapter().setPopulateAdditionalInfo(new ShowBackupDeviceInfo(getSherlockActivity()));
	}
	
	
	/**
	 * Builds the same menu as for files, then hides download, share and restore for directories;
	 * the null checks cover the root, where createContextMenu adds nothing.
	 */
	@Override
	protected void onCreateContextMenuForDirectory(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		createContextMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.browser_download);
		if (menuItem != null) {
			menuItem.setEnabled(false);
			menuItem.setVisible(false);
		}
		MenuItem share = menu.findItem(R.id.browser_share);
		if (share!= null) {
			share.setEnabled(false);
			share.setVisible(false);
		}
		MenuItem restore = menu.findItem(R.id.browser_restore_file);
		if (restore!= null) {
			restore.setEnabled(false);
			restore.setVisible(false);
		}
	}
	
    @Override
    protected void onCreateContextMenuForRegularFile(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	createContextMenu(menu);
    }
    
    /**
     * Inflates the backup-area menu only below the root. Inside this device's backup, restore and
     * delete are shown and download is hidden; in another device's backup the reverse holds. Copy
     * to cloud is enabled only when the user can write.
     */
    private void createContextMenu(ContextMenu menu) {
		FileSystemAdapter adapter = fileSystemBrowserConfig.filesystemAdapter();
		Directory currentDirectory = adapter.currentDirectory();
		
		if (!currentDirectory.fullPath().equals(fileSystemBrowserConfig.rootDirectory().fullPath())) {
			getMenuInflater().inflate(R.menu.my_backup_area_longclick, menu);
			menu.findItem(R.id.browser_copy2cloud).setEnabled(userCanWrite());
			menu.findItem(R.id.browser_download).setEnabled(!isInMyBackup(currentDirectory));
			menu.findItem(R.id.browser_download).setVisible(!isInMyBackup(currentDirectory));
			menu.findItem(R.id.browser_restore_file).setEnabled(isInMyBackup(currentDirectory));
			menu.findItem(R.id.browser_restore_file).setVisible(isInMyBackup(currentDirectory));
			menu.findItem(R.id.browser_delete).setEnabled(isInMyBackup(currentDirectory));
			menu.findItem(R.id.browser_delete).setVisible(isInMyBackup(currentDirectory));
			
			MenuItem oldShare = menu.findItem(R.id.browser_share);
			if (oldShare != null) {
				oldShare.setEnabled(false);
				oldShare.setVisible(false);
			}
		}

    }

	/**
	 * A plain string-prefix test on full paths, recomputed from the session on each call: the own
	 * backup root itself and every path beginning with it count as inside.
	 */
	private boolean isInMyBackup(Directory currentDirectory) {
		String myBackupFullPath = Directory.fromRelativePath(
				CloudSession.session().myBackupRootPath(), 
				CloudSession.session().remoteFileSystem()).fullPath();
		return currentDirectory.fullPath().startsWith(myBackupFullPath);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item){
    	boolean handled = true;
		// Returning false from a fragment that is not visible lets the selection pass on to other
		// fragments.
		if (getUserVisibleHint()){ //if the fragment is visible:
	    	if (item.getItemId() == R.id.browser_restore_file){
	    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		File file = fileSystemBrowserConfig.filesystemAdapter().getItem(info.position);
	    		restore(file);
	    	} else if (item.getItemId() == R.id.browser_download) {
	    		download(item);
	    	} else {
	    		// Copy to cloud opens a directory picker over the cloud area root with the
	    		// long-pressed file; like any other item, it then also goes to the superclass
	    		// handler.
	    		if (item.getItemId() == R.id.browser_copy2cloud) {
	    			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    			File file = fileSystemBrowserConfig.filesystemAdapter().getItem(info.position);

	    			Intent intent = PickerActivity.createIntent(file, 
	    					R.string.pick_directory_dialog_title,
	    					CloudSession.session().cloudAreaRootDirectory(), 
	    					PickerBrowserMode.PickDirectory,
	    					getActivity());
	    			PickerActivityActions.CopyFromBackupToCloud.startActivityForResult(BackupFragment.this, intent);
	    		}
	    		handled = super.onContextItemSelected(item);
	    	}
		} else {
			handled = false;
		}
		return handled;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//If returning from the file chooser for backup
		if (PickerActivityActions.Backup.matches(requestCode) && resultCode == PickerActivity.RESULT_FILE_CHOSEN){
			RegularFile file = data.getParcelableExtra("FILE_CHOSEN");
			CloudLog.d(this, "File: " + file);
			// The backup runs only if the file fits in the last known free space, with equality
			// allowed: 500 bytes with 500 free proceeds, while 501 shows the no-space dialog.
			if(file.size() <= HomeFragment.getLastAvailableSpace()){
			runBackup(file);
			}else{
				CloudDialogBuilder errorDialogBuilder =  new CloudDialogBuilder(this.context());
				 errorDialogBuilder.setSecondButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();						
						}
				 }).
				 setTitle(R.string.taskNotification__errorTitle).
				 setMessage(R.string.noSpaceLeft).
				 show();
			}
		}
		
		//If return from Copy From Backup to Cloud
		if (PickerActivityActions.CopyFromBackupToCloud.matches(requestCode) && resultCode == PickerActivity.RESULT_DIRECTORY_CHOSEN) {

			// The picker returns the files under "target file" and the destination under
			// FILE_CHOSEN; the list must be non-empty because its first element seeds the
			// destination mapping.
			List<RegularFile> files = data.getParcelableArrayListExtra("target file");
			Directory directory = data.getParcelableExtra("FILE_CHOSEN");
			CloudLog.d(this, "Copying " + files + " to " + directory);

			
			CreateDestinationFile createDestination = new CreateDestinationFileForCopyFromBackupToCloud(files.get(0), directory);
			CreateTree createTree = new CreateDirectoryTree();
			TaskNotification notification = new TaskNotification(
					1, TaskNotification.Operation.CopyToCloud,
					getSherlockActivity());
			CopyTask copyTask = new CopyTask(createDestination, createTree,
					BuildFilesList.buildRegularFilesOnlyList(), notification);
			// Instead of starting CloudService here, the prepared task and the file list are
			// passed to CheckExistingFilesTask, which is executed at once.
			new CheckExistingFilesTask(copyTask, files, getActivity()).execute();
		}
		
	}

	
	/**
	 * Restores a backup entry to the local path stored in its originalPath property. If nothing
	 * exists there, the copy starts at once; otherwise it waits for overwrite confirmation. The
	 * property must hold a String path, because a null would make the java.io.File constructor
	 * throw.
	 */
	private void restore(File file) {
		TaskNotification notification = new TaskNotification(
				-1, TaskNotification.Operation.Restore, context());
		String originalPath = (String)file.getProperty(TelecomProperties.originalPath());
		java.io.File localFile = new java.io.File(originalPath);
		if (!localFile.exists()) {
			doRestore(file, notification);
		} else {
			new OverwriteConfirmationDialog(context(), R.string.restore_file_error_title, 
					R.string.restore_file_error_message, 
					new Runnable() {
				@Override
				public void run() {
					doRestore(file, notification);
				}
			}).show();
		}
	}

	/**
	 * Queues the restore as a single Pending item, with CreateDestinationFileForRestore building
	 * the local target.
	 */
	public void doRestore(File file, TaskNotification notification) {
		CreateDestinationFile buildLocalFile = new CreateDestinationFileForRestore();
		CopyTask copyTask = new CopyTask(buildLocalFile, 
				new CreateDirectoryTree(),
				BuildFilesList.buildRegularFilesOnlyList(), notification);
		CloudService.start(copyTask, FileTask.from(Arrays.asList(file), CopyTaskQueueItem.TaskStatus.Pending), 
				getSherlockActivity());
	}

	public static final class SortWithMyDeviceAsFirst implements Comparator<File> {
    	private final Comparator<File> naturalSort = new NaturalSort();
    	@Override
		public int compare(File lhs, File rhs) {
    		// An entry named like the session's deviceId sorts before the other; any other pair
    		// falls back to NaturalSort. E.g. with deviceId "d2", the list d1, d2, d3 becomes d2,
    		// d1, d3.
    		return lhs.name().equals(CloudSession.session().deviceId()) ? -1 :
    			rhs.name().equals(CloudSession.session().deviceId()) ? 1 : naturalSort.compare(lhs, rhs);
		}
	}

	@Override
	protected int getFragmentContainerViewId() {
		return 65522;
	}
}
