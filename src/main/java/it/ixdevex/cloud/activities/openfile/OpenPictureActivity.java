/*
 * Shows one picture full screen, rebuilding the file from the launch intent's extras and loading
 * its bitmap through DownloadFile. createIntent packs the file's path, file system name, size,
 * content type, last-modified time, delete permission and device label and path. onCreate reads
 * these back and wires the share, delete and details buttons. Each onResume builds a fresh
 * DownloadFile that either starts a load sized to the display or reattaches to one still running
 * from before a configuration change. onSaveInstanceState forwards to it, cancelling the load
 * closes the activity, and completing the delete task closes it as well.
 */
package it.ixdevex.cloud.activities.openfile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.fsbrowser.AsyncFileTask;
import it.ixdevex.cloud.activities.fsbrowser.CacheManager;
import it.ixdevex.cloud.activities.fsbrowser.DeleteAlertDialog;
import it.ixdevex.cloud.activities.fsbrowser.DownloadInputStreamToCache;
import it.ixdevex.cloud.activities.fsbrowser.FileInputStreamProvider;
import it.ixdevex.cloud.activities.fsbrowser.InputStreamProvider;
import it.ixdevex.cloud.activities.fsbrowser.RemoveFile;
import it.ixdevex.cloud.activities.fsbrowser.ShareTask;
import it.ixdevex.cloud.activities.fsbrowser.SupportAsyncTask;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;
import it.ixdevex.cloud.dialogs.ConnectionError;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.RegularFile;

import java.util.GregorianCalendar;

public class OpenPictureActivity extends SherlockFragmentActivity{

    // Launching intent's parametres
    public final static String FILE_PATH = "file path";
    public final static String FILE_SIZE = "file size";
    public final static String FILE_CONTENT_TYPE = "file content type";
    public final static String FILE_LAST_MODIFIED = "file_last_modified";
    public final static String ALLOW_DELETE = "allow_delete";
    public final static String FILESYSTEM = "filesystem";
    public final static String CURRENT_DEVICE_LABEL = "current_device_label";
    public final static String CURRENT_DEVICE_PATH = "current_device_path";
	/**
	 * This is rebuilt on every onResume and stays null until the first resume.
	 */
	private DownloadFile<Bitmap> loadImage = null;

	

	/**
	 * This callback puts the loaded bitmap into the layout's imageView and is shared by every
	 * DownloadFile this activity builds.
	 */
	private DownloadInputStreamToCache.RunOnSuccessfulLoad<Bitmap> setImage = new DownloadInputStreamToCache.RunOnSuccessfulLoad<Bitmap>() {
	
		@Override
		public void run(Bitmap result) {
		
			((ImageView)findViewById(R.id.imageView)).setImageBitmap(result);
			
		}
	};
	private RegularFile file;
	
	/**
	 * This is the short form for callers without a backup device. Both device extras become empty
	 * strings, so trimFullPath's backup replacement uses an empty device path and label.
	 */
	public static Intent createIntent(RegularFile file,boolean allowDelete,Context activity){
		return createIntent(file, allowDelete, activity,"","");
	}
	public static Intent createIntent(RegularFile file,boolean allowDelete,Context activity,String deviceLabel,String devicePath) {
		Intent i=new Intent(activity,OpenPictureActivity.class);
		i.putExtra(FILE_PATH, file.fullPath());
		// Only the file system's name is packed; onCreate resolves it again through CloudSession.
		i.putExtra(FILESYSTEM, file.fileSystem().getName());
		i.putExtra(FILE_SIZE, file.size());
		i.putExtra(FILE_CONTENT_TYPE, file.contentType());
		i.putExtra(ALLOW_DELETE,allowDelete);
		// Last-modified travels as epoch milliseconds and is turned back into a GregorianCalendar
		// in onCreate.
		i.putExtra(FILE_LAST_MODIFIED, file.lastModified().getTimeInMillis());
		i.putExtra(CURRENT_DEVICE_LABEL, deviceLabel);
		i.putExtra(CURRENT_DEVICE_PATH, devicePath);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		if (savedInstanceState == null) {
            CloudLog.d(this, "onCreate: savedInstanceState is NULL");
        } else {
            CloudLog.d(this, "onCreate: savedInstanceState is valid; " +
                    DownloadFile.PROGRESS_DIALOG_OPENED + ": " +
                    savedInstanceState.getBoolean(DownloadFile.PROGRESS_DIALOG_OPENED));
        }
		
		// The theme is set before super.onCreate and setContentView so the full-screen style
		// applies to the window being created.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_file_layout);
		boolean allowDelete=getIntent().getBooleanExtra(ALLOW_DELETE, false);
		
		String filePath=getIntent().getStringExtra(FILE_PATH);
		String contentType=getIntent().getStringExtra(FILE_CONTENT_TYPE);
		FileSystem filesystem=CloudSession.session().fileSystemByName(getIntent().getStringExtra(FILESYSTEM));
		// A missing size extra reads as -1, and a missing time below reads as -1 ms.
		long fileSize=getIntent().getLongExtra(FILE_SIZE, -1);
		
        file=RegularFile.file(filePath,fileSize, contentType, filesystem);
        GregorianCalendar lastModified=new GregorianCalendar();
        lastModified.setTimeInMillis(getIntent().getLongExtra(FILE_LAST_MODIFIED, -1));
        file.setLastModified(lastModified);

		findViewById(R.id.open_file_share_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShareTask(OpenPictureActivity.this).execute(file);
				
			}
		});
		View delete=findViewById(R.id.open_file_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delete();
				
			}
		});
		// Delete stays hidden unless the launcher passed ALLOW_DELETE as true; the default is
		// false.
		delete.setVisibility(allowDelete?View.VISIBLE:View.GONE);
		
		findViewById(R.id.open_file_details).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each row is formatted from a string resource. The image type is the part after
				// the slash, so image/jpeg gives jpeg, and the path is the containing directory
				// passed through trimFullPath.
				String[] details=new String[]{
						getString(R.string.open_file_details_imagetype,file.contentType().split("/")[1]),
						getString(R.string.open_file_details_size,Formatter.formatFileSize(OpenPictureActivity.this, file.size())),
						getString(R.string.open_file_details_lastmodified,file.lastModified()),
						getString(R.string.open_file_details_path,trimFullPath(file.closestDirectory().fullPath()))
						
				};
				ListView detailsList=new ListView(OpenPictureActivity.this);
				detailsList.setDivider(null);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(OpenPictureActivity.this, R.layout.dialog_image_details_listview_item,R.id.dialog_image_details_listview_textview, details);
				
				detailsList.setAdapter(adapter);
				
				detailsList.setDivider(getResources().getDrawable(R.drawable.separatore_listing));
			
                // The bottom padding reuses the dialog button padding dimension.
                detailsList.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.dialog_button_padding_right));

				CloudDialogBuilder builder=new CloudDialogBuilder(OpenPictureActivity.this)
				.setTitle(file.label())
				.setContent(detailsList)
				.setOnTitleShown(new CloudDialogBuilder.OnTitleShownListener() {
					
					@Override
					public void titleShown(View titleLayout) {
						
						// The title bar is restyled only once the dialog has created it: custom
						// background, hidden divider, and small white text.
						titleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_image_detail_background));
						
						titleLayout.findViewById(R.id.dialog_title_divider).setVisibility(View.GONE);
		                
						TextView view=(TextView) titleLayout.findViewById(R.id.dialog_title_textview);
		                view.setTextAppearance(OpenPictureActivity.this, android.R.style.TextAppearance_Small);
		                
		                
		                // COMPLEX_UNIT_PX is required because getDimension already returns pixels;
		                // the default unit would scale the value a second time.
		                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.open_file_details_dialog_text_size));
		                int color=getResources().getColor(android.R.color.white);
		                view.setTextColor(color);
						
						
					}
				});
                builder.showFragment(getSupportFragmentManager(), "fileDetails");
			

			}
		});
		
		// This value is only logged. The dialog itself comes back when onResume's new DownloadFile
		// finds the static saved task.
		boolean progressDialogOpened = savedInstanceState != null && savedInstanceState.getBoolean(DownloadFile.PROGRESS_DIALOG_OPENED);
		if (progressDialogOpened) {
		    CloudLog.d(this, "Progress dialog was shown, calling loadImage.resume() (loadImage is " + loadImage + ")");
		}
		
	}

	protected void delete() {
		// Retry re-enters delete(), which builds a new error dialog, task and delete dialog.
		Runnable runOnRetry=new Runnable(){

			@Override
			public void run() {
				delete();
				
			}
		};
		ErrorAlertDialog connectionErrorAlertDialog = new ErrorAlertDialog(this);
        AsyncFileTask<RegularFile> deleteTask = new DeleteFileTask(connectionErrorAlertDialog, runOnRetry);
		// The task is handed to DeleteAlertDialog together with the file instead of being executed
		// here.
		new DeleteAlertDialog<RegularFile>(deleteTask, this).show(file);
		
	}
    /**
     * Moves the file to the trash on a background thread. It is an inner class because its
     * callbacks use the activity's finish() and its file.
     */
    public class DeleteFileTask extends SupportAsyncTask<RegularFile, Void, Void> implements AsyncFileTask<RegularFile>  {

        private Runnable runOnRetry;
        private ErrorAlertDialog errorAlertDialog;

        public DeleteFileTask( ErrorAlertDialog errorAlertDialog, Runnable runOnRetry) {
            this.errorAlertDialog=errorAlertDialog;
            this.runOnRetry = runOnRetry;
          
        }

        @Override
        protected void onCancelled(Void result) {
            // Shows a connection error whose retry restarts delete(). doInBackground cancels the
            // task when a FileSystemException occurs.
            errorAlertDialog.show(new ConnectionError(runOnRetry));
        }
        @Override
        protected void onPostExecuteCompat(Void result) {
        	// The picture no longer exists, so the activity closes.
        	finish();
        }
        @Override
        protected Void doInBackground(RegularFile... params) {
            try {
            	new RemoveFile.MoveFileToTrash<RegularFile>().run(params);
            } catch (FileSystemException e) {
                CloudLog.d(this, "Error deleting file " + file.fullPath(), e);
                cancel(null);
            } catch (OperationAbortedException e) {
                // An aborted move is only logged, and the method then returns normally.
                CloudLog.d(this, "Operation aborted: " + file.fullPath(), e);
            }
            return null;
        }

    }

	@Override
	protected void onPause() {
		super.onPause();
		}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadImage is still null if the activity is saved before its first onResume.
		if (loadImage != null) {
		    loadImage.saveInstanceState(outState);
		}
	}
	

	
	@Override
	protected void onResume() {

		super.onResume();
	
		// A new CacheManager and DownloadFile are made on each resume. A download only starts when
		// DownloadFile holds no saved task.
		final CacheManager cache=new CacheManager(getApplicationContext());
	    DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The display's pixel size becomes the maxWidth and maxHeight of each
        // DownloadBitmapToCache, for example 720 by 1280 on such a screen.
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
	    FileInputStreamProvider fileInputStreamProvider=new FileInputStreamProvider(file);
	    // CacheFullFile lets DownloadFile treat an already cached picture as local and skip the
	    // progress dialog.
	    InputStreamProvider inputStreamProvider=new CacheFullFile(fileInputStreamProvider, this);
		loadImage =
		        new DownloadFile<Bitmap>(
		                new DownloadInputStreamToCache.DownloadInputStreamToCacheFactory<Bitmap>() {
		                    @Override
		                    public DownloadInputStreamToCache<Bitmap> build() {
		                        return new DownloadBitmapToCache(cache, width, height);
		                    }
		                },
		                inputStreamProvider,
		                setImage,
		                new CloseActivity(),
		                this);
		// run() must follow the construction above. The result arrives through setImage, and a
		// cancel runs CloseActivity.
		loadImage.run();
		
    }

	// Replaces the WebDAV base path with user-facing labels for display
	private String trimFullPath(String originalPath) {
		String basePath=CloudSession.session().webdavUrl(this).getPath();
		// With a base path of /dav, the path /dav/cloud/Photos/ becomes the literal label followed
		// by Photos/, and the trailing slash is stripped below.
		String trimmedPath=originalPath.replace(basePath + "/cloud/", "Il mio spazio remoto/");
		// The backup prefix plus the device path is replaced by the device label passed in the
		// intent.
		trimmedPath=trimmedPath.replace(basePath + "/backup/" + getIntent().getStringExtra(CURRENT_DEVICE_PATH),
				getIntent().getStringExtra(CURRENT_DEVICE_LABEL));
		// The length check keeps a lone slash as it is while removing a trailing slash from
		// anything longer.
		if (trimmedPath.length() > 1 && trimmedPath.endsWith("/")) {
			trimmedPath=trimmedPath.substring(0, trimmedPath.length() - 1);
		}
		return trimmedPath;
	}
	
	/**
	 * Used as DownloadFile's cancel action so that cancelling the load closes the picture screen.
	 */
	private final class CloseActivity implements Runnable {

        @Override
        public void run() {
            finish();
        }

    }

}
