/*
 * Loads a directory listing into the shared FileSystemAdapter off the UI thread and reports the
 * switch through OnChangingDirectory. Factory.browse builds a task, calls beforeChanging with the
 * adapter's current and target directories, then runs the task; all tasks from one factory share
 * one semaphore, so their listings never run at once. The background step clears the adapter, sets
 * the new current directory, lists with the config's filters and streams each entry to the UI
 * thread. Success ends in afterDirectoryChanged, while a failure stores an error whose retry
 * action browses the parent or the same directory again.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.os.Build;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.dialogs.ConnectionError;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;
import it.ixdevex.cloud.dialogs.ErrorMessage;
import it.ixdevex.cloud.dialogs.NotFoundError;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.utils.Predicate;
import it.ixdevex.cloud.utils.Predicates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class BrowseTask extends SupportAsyncTask<Directory, File, Directory> {

    private Lock lock;
    private FileSystemAdapter adapter;
    private OnChangingDirectory onChangingDirectory;
    private ErrorMessage error;
    private Runnable reloadTaskOnError;
	private Runnable loadParentDirectory;
	private FileSystemBrowserConfig filesystemBrowserConfig;

    private BrowseTask(Lock lock, FileSystemBrowserConfig filesystemBrowserConfig, OnChangingDirectory onChangingDirectory, 
            Runnable reloadTaskOnError, Runnable loadParentDirectory) {
        this.lock = lock;
        this.filesystemBrowserConfig = filesystemBrowserConfig;
        this.reloadTaskOnError = reloadTaskOnError;
        this.loadParentDirectory = loadParentDirectory;
        this.adapter = filesystemBrowserConfig.filesystemAdapter();
        this.onChangingDirectory = onChangingDirectory;
    }

    @Override
    protected void onProgressUpdate(File... files) {
        // An empty progress call clears the adapter; otherwise the pair is (entry, directory being
        // listed).
        if (files.length == 0) {
            adapter.clear();
        } else {
        	File newFile = files[0];
        	Directory newDirectory = (Directory) files[1];
        	// An entry equal to the listed directory triggers onDirectoryChanging instead of being
        	// added; this is where AddDotDotElement inserts "..", and the sort puts this entry
        	// first, so the insertion precedes all other entries.
        	if (newFile.fullPath().equals(newDirectory.fullPath())) {
        		onChangingDirectory.onDirectoryChanging((Directory)newFile);
        	} else {
        		adapter.add(newFile);
        	}
        }
    }

    @Override
    protected Directory doInBackground(Directory... params) {
        // Acquired before the try, so an interrupted wait throws without reaching the release in
        // finally.
        lock.lock(this);
        publishProgress();
        Directory directory = params[0];
        
        try {
        	// Set before listing, so the adapter already reports the new directory even when ls
        	// fails.
        	adapter.setCurrentDirectory(directory);
        	
        	List<Predicate<File>> predicates = new ArrayList<Predicate<File>>();
            predicates.addAll(this.filesystemBrowserConfig.filters());
            
            List<File> files =  directory.ls(Predicates.predicatesList(predicates));
            Collections.sort(files, new SetCurrentDirectoryAsFirst(directory));
            for (File file : files) {
                publishProgress(file, directory);
            }
            return directory;
        } catch (FileSystemException.NotFoundException e) {
            CloudLog.d(this, "Got not found exception: ", e);
        	// A missing directory offers loading its parent, and any other failure offers
        	// reloading the same directory; the error is stored before cancel so onCancelled finds
        	// it.
        	error = new NotFoundError(loadParentDirectory);
            this.cancel(null);
            return directory;
        } catch (FileSystemException e) {
            CloudLog.d(this, "Got filesystem exception: ", e);
        	error = new ConnectionError(reloadTaskOnError);
            this.cancel(null);
            return directory;
        } catch (Exception e) {
        	error = new ConnectionError(reloadTaskOnError);
            CloudLog.d(this, "Got unexpected exception: ", e);
            this.cancel(null);
            return directory;
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void onCancelled(Directory result) {
        if (error != null) {
            new ErrorAlertDialog((SherlockFragmentActivity) this.filesystemBrowserConfig.context()).show(error);
        }
    }

    @Override
	protected void onPostExecuteCompat(Directory result) {
    	onChangingDirectory.afterDirectoryChanged(result);	
    }

    public static class Factory {

        /**
         * One semaphore per factory, so tasks from separate factories do not wait on each other.
         */
        private Lock lock = new Lock();
        private FileSystemBrowserConfig filesystemBrowserConfig;
		private OnChangingDirectory onChangingDirectory;

        public Factory(FileSystemBrowserConfig filesystemBrowserConfig, OnChangingDirectory onChangingDirectory) {
            CloudLog.d(this, "Created BrowseTask.Factory");
            this.filesystemBrowserConfig = filesystemBrowserConfig;
            this.onChangingDirectory = onChangingDirectory;
        }

        public BrowseTask browse(Directory directory) {
            Runnable reloadTaskOnError = new ReloadDirectory(this, directory);
            Runnable loadParentDirectory = new LoadParentDirectory(this, directory);
            BrowseTask browseTask = new BrowseTask(lock, filesystemBrowserConfig, onChangingDirectory,
            		reloadTaskOnError, loadParentDirectory);
            // Runs on the caller's thread before the task starts, while the adapter still holds
            // the old current directory.
            onChangingDirectory.beforeChanging(filesystemBrowserConfig.filesystemAdapter().currentDirectory(), directory,browseTask);
            executeCompat(browseTask, directory);
            return browseTask;
        }

        private void executeCompat(BrowseTask browseTask, Directory directory) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                browseTask.executeOnExecutor(SERIAL_EXECUTOR, directory);
            } else {
                browseTask.execute(directory);
            }
        }

    }

    private static class Lock {

        Semaphore semaphore = new Semaphore(1);

        public void lock(BrowseTask current) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        public void unlock() {
            semaphore.release();
        }

    }
    
    private final class SetCurrentDirectoryAsFirst implements Comparator<File> {
		private final Directory directory;

		private SetCurrentDirectoryAsFirst(Directory directory) {
			this.directory = directory;
		}

		@Override
		public int compare(File lhs, File rhs) {
			// Puts the listed directory's own entry first, then defers to the config's current
			// sort, which can change per directory in beforeChanging.
			return lhs.fullPath().equals(directory.fullPath()) ? -1 : rhs.fullPath().equals(
					directory.fullPath()) ? 1 : filesystemBrowserConfig.sort().compare(lhs, rhs);
		}
	}
    
	}
