/*
 * Sets up the browser for the remote file system, rooted at the session's cloud area path, using
 * the icon layout. Clicking a supported image opens the picture viewer, and other regular files
 * are downloaded and opened. The upload button opens a picker. Its result starts a copy task
 * through CloudService when the file fits the last known free space, and shows an error dialog
 * otherwise. While resumed, the fragment listens for finished copy tasks to reload the listing,
 * and its context menus hide actions by item type and write permission.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.home.HomeFragment;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.activities.openfile.OpenPictureActivity;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.activities.upload.PickerActivityActions;
import it.ixdevex.cloud.activities.upload.PickerBrowserMode;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileCommon;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.CloudService;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueueItem;

import java.util.ArrayList;
import java.util.Arrays;

public class CloudFragment extends FileSystemBrowserFragment {
    
    /**
     * Created in each onResume and unregistered in onPause, so the two calls must stay paired.
     */
    private DataSetObserver observer;
    
    @Override
    protected FileSystemBrowserConfig createFileSystemBrowsingConfig() {
        
        FileSystem mainFilesystem = CloudSession.session().remoteFileSystem();
        Directory rootDirectory = Directory.fromRelativePath(CloudSession.session().cloudAreaRootPath(), mainFilesystem);
        FileSystemBrowserConfig toRet =
                FileSystemBrowserConfig.remote(filesystemConfigName(), rootDirectory, context()).setLayout(BrowserLayout.Icons);
        toRet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                File clicked = adapter().getItem(pos);
                // Items that are neither a supported image nor a RegularFile get no action here.
                if (FileCommon.isSupportedImage(clicked))
                    getSherlockActivity().startActivityForResult(
                            OpenPictureActivity.createIntent((RegularFile)clicked, false, getSherlockActivity()),
                            0xFFFF);
                else if (clicked instanceof RegularFile)
                    downloadAndOpen((RegularFile)clicked);
            }
        });
        
        return toRet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View toRet = super.onCreateView(inflater, container, savedInstanceState);
        
        TextView titleView = (TextView) toRet.findViewById(R.id.browse_titleView);
        titleView.setText(R.string.tab_longLabel_cloud);
        
        // Only the upload action is wired in this area; the other toolbar actions are hidden.
        toRet.findViewById(R.id.browsing_action_backup).setVisibility(View.GONE);
        toRet.findViewById(R.id.browsing_action_emptyTrash).setVisibility(View.GONE);
        toRet.findViewById(R.id.browsing_action_Ok).setVisibility(View.GONE);
        
        toRet.findViewById(R.id.browsing_action_uploadToCloud).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The current remote directory is handed to the picker; onActivityResult reads the
                // chosen file and target directory back from the result.
                Intent intent = PickerActivity.createIntent(adapter().currentDirectory(), R.string.browser_upload2cloud_file, CloudSession.session().localFileSystemRootDirectory(), PickerBrowserMode.PickFile, getSherlockActivity());
                PickerActivityActions.UploadToCloud.startActivityForResult(CloudFragment.this, intent);
            }
        });
        
        return toRet;
        
    }

    @Override
    public void onResume() {

        CloudLog.d(this, "onResume");
        super.onResume();
        
        observer = new DataSetObserver() {
            
            @Override
            public void onChanged() {
                CloudLog.d(this, "Task completed, refreshing views");
                // Reload before refresh, so the views are redrawn from the listing fetched again
                // after the task.
                adapter().reload();
                adapter().refresh();
            }
        };
        
        // Registered only while resumed, so finished tasks do not refresh a paused fragment.
        CopyTaskQueue.notifyCompleted(getSherlockActivity()).registerDataSetObserver(observer);        

    }
    

    @Override
    public void onPause() {
        super.onPause();
        
        CopyTaskQueue.notifyCompleted(getSherlockActivity()).unregisterDataSetObserver(observer);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result code and the "FILE_CHOSEN" and "target file" keys must match what the picker
        // returns. Only the first target is used, so the list must not be empty.
        if (resultCode == PickerActivity.RESULT_FILE_CHOSEN && PickerActivityActions.UploadToCloud.matches(requestCode)) {
            
            RegularFile toUpload = data.getParcelableExtra("FILE_CHOSEN");
            ArrayList<Directory> target = data.getParcelableArrayListExtra("target file");
            CloudLog.d(this, "File: " + toUpload);
            runUpload(toUpload, target.get(0));
        }

    }
    
    
    
    private void runUpload(File toUpload, Directory destination) {
        
        // The upload lands in the chosen directory's path on that directory's own file system.
        CreateDestinationFile destinationCreation =  new CreateDestinationFileForUploadToCloud(destination.fullPath(), destination.fileSystem());
        TaskNotification copyToCloudNotification = new TaskNotification(1,
                TaskNotification.Operation.CopyToCloud, context());
        CopyTask upload = new CopyTask(destinationCreation, new CreateDirectoryTree(), BuildFilesList.buildRegularFilesOnlyList(), copyToCloudNotification);
        
        // A file equal to the free space is still uploaded: 500 bytes against 500 available
        // passes, while 501 shows the dialog.
        if(toUpload.size() <= HomeFragment.getLastAvailableSpace()) {
            // The single file is wrapped as one pending task before the service starts.
            CloudService.start(upload, FileTask.from(Arrays.asList(toUpload), CopyTaskQueueItem.TaskStatus.Pending), getSherlockActivity());
        } else {
            new CloudDialogBuilder(context())
                .setSecondButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.taskNotification__errorTitle)
                .setMessage(R.string.noSpaceLeft)
                .show();
        }
    }

    @Override
    protected void onCreateContextMenuForRegularFile(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        getMenuInflater().inflate(R.menu.cloud_area_longclick, menu);
        // Users without write permission lose rename and share.
        if (!userCanWrite()) {
            
            MenuItem item = menu.findItem(R.id.browser_rename);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
            
            item = menu.findItem(R.id.browser_share);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
        
        // Share is hidden for every regular file, whatever the permission.
        MenuItem item = menu.findItem(R.id.browser_share);
        if (item != null) {
            item.setEnabled(false);
            item.setVisible(false);
        }
        
    }
    
    @Override
    protected void onCreateContextMenuForDirectory(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        getMenuInflater().inflate(R.menu.cloud_area_longclick, menu);
        // The menu must define browser_download, because this lookup is used without a null check.
        menu.findItem(R.id.browser_download).setEnabled(false);
        menu.findItem(R.id.browser_download).setVisible(false);
        MenuItem shareItem =  menu.findItem(R.id.browser_share); 
        if (shareItem != null) {
            shareItem.setEnabled(false);
            shareItem.setVisible(false);
        }
        
        if (!userCanWrite()) {
            MenuItem item = menu.findItem(R.id.browser_rename);
            if (item != null) {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context item events reach every fragment. Only the visible one acts, and returning false
        // lets the others try.
        if (getUserVisibleHint()) {
            
            if (item.getItemId() == R.id.browser_download)
                download(item);
            else if (item.getItemId() == R.id.browser_rename)
                rename(item);
            else
                return super.onContextItemSelected(item);
        } else
            return false;
        
        // Download and rename count as handled; other items were passed to the superclass above.
        return true;
    }

    @Override
    protected int getFragmentContainerViewId() {

        return 0xFFF1;
    }


}
