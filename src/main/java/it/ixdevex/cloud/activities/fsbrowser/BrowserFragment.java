/*
 * Shows a directory listing in a grid and is kept across configuration changes, so its fields
 * survive while onAttach runs again for each new activity. onAttach must come first: it looks up
 * the browser configuration by the fragment's tag and builds the browse-task factory, and every
 * later callback reads both. The start directory is restored from saved state or taken from the
 * configuration, then browsed on resume when the adapter has nothing loaded yet. Each browse
 * registers a cancel callback that onPause runs and drops. A directory-change listener keeps
 * startDirectory following the last directory reached.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Directory;

import java.util.ArrayList;
import java.util.List;

public class BrowserFragment extends SherlockFragment {
    
    public interface OnPauseListener {
        void pause();
    }

    /**
     * Bundle key for the directory written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String CURRENT_DIRECTORY = "Current Directory";
    private FileSystemBrowserConfig filesystemBrowserConfig;
    private BrowseTask.Factory browseTaskFactory;
    /**
     * Cleared and refilled in every onAttach, so a retained instance does not keep the listeners
     * added for an earlier activity.
     */
    private OnChangingDirectoryList onChangingDirectory = new OnChangingDirectoryList();
    /**
     * Their registration for the grid's context menu happens in onStart, so they must be added
     * before onStart runs.
     */
    private List<SherlockFragment> contextMenuListeners = new ArrayList<SherlockFragment>();
    private List<OnPauseListener> onPauseListeners = new ArrayList<OnPauseListener>();
    private GridView filesystemView;
    /**
     * Directory browsed on resume when the adapter has none; afterDirectoryChanged moves it to
     * each directory reached.
     */
    private Directory startDirectory;
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
       
        CloudLog.d(this, "onCreate");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        CloudLog.d(this, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        
        // A saved directory replaces any retained value; the configuration's start directory is
        // used only when neither gave one.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_DIRECTORY))
                startDirectory = savedInstanceState.getParcelable(CURRENT_DIRECTORY);
        }
        
        if (startDirectory == null)
            startDirectory = filesystemBrowserConfig.startDirectory();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        CloudLog.d(this, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
            
        // Saved only once the adapter holds a directory; before that, restoring falls back to the
        // retained value or the configuration.
        if (currentDirectory() != null)
            outState.putParcelable(CURRENT_DIRECTORY, currentDirectory());
        
    }


    @Override 
    public void onStart() {
       
        CloudLog.d(this, "onStart");
        super.onStart();
        
        filesystemView.setAdapter(adapter());
        adapter().setOnReloadListener(new FileSystemAdapter.OnReloadListener() {
            
            @Override
            public void reload() {
                // Re-browsing the adapter's directory starts a new task, which registers its own
                // pause listener.
                browse(adapter().currentDirectory());
                
            }
        });
        
        adapter().setItemVisibility(new FileSystemAdapter.ItemVisibility() {
            
            @Override
            public boolean isVisible(int pos) {
                // Items within ten positions of the shown range count as visible. For example,
                // with positions 20 to 35 on screen, positions 11 to 44 pass, because pos > 10 and
                // pos < 45.
                return pos > filesystemView.getFirstVisiblePosition() - 10 && pos < filesystemView.getLastVisiblePosition() + 10;
            }
        });
        
        for (SherlockFragment menuContainer : contextMenuListeners)
            menuContainer.registerForContextMenu(filesystemView);
        
        final CdIfADirectory cdIfADirectory = new CdIfADirectory(adapter(), browseTaskFactory);        
        filesystemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entering a directory depends on the configuration, but the configuration's click
                // listener is still called for every click.
                if (filesystemBrowserConfig.directoriesCanBeBrowsed())
                    cdIfADirectory.onItemClick(parent, view, position, id);
                
                filesystemBrowserConfig.onItemClickListener().onItemClick(parent, view, position, id);
                
            }
        });
   
    }
    
    @Override
    public void onPause() {
        
        CloudLog.d(this, "onPause");
        
        for(OnPauseListener onPauseListener : onPauseListeners)
            onPauseListener.pause();
        // Their tasks are cancelled now; browses started after this pause register anew.
        onPauseListeners.clear();
        
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        Directory currentDirectory = adapter().currentDirectory();
        CloudLog.d(this, "onResume: tag=" + getTag() + ", startDirectory=" + startDirectory.fullPath() + ", currentDirectory=" + currentDirectory);
        // A null directory means this adapter has not browsed yet; otherwise the existing listing
        // is only refreshed.
        if (currentDirectory == null)
            browse(startDirectory);
        else
            adapter().refresh();
    }


    /**
     * Each browse registers a pause listener, so onPause cancels every task started through this
     * method since the last pause.
     */
    public void browse(Directory toBrowse) {
        // The factory may return null, which is why pause checks before cancelling.
        final BrowseTask browse = browseTaskFactory.browse(toBrowse);
        onPauseListeners.add(new OnPauseListener() {
            
            @Override
            public void pause() {

                if (browse != null)
                    browse.cancel(null);
            }
        });
    }
    

    @Override
    public void onAttach(Activity activity) {
        
        super.onAttach(activity);
        
        onChangingDirectory.clear();
        
        CloudLog.d(this, "onAttach");
        
        // The tag must name a configuration known to the session, because every later step reads
        // it.
        filesystemBrowserConfig = CloudSession.session().configFor(getTag());
        browseTaskFactory = new BrowseTask.Factory(filesystemBrowserConfig, onChangingDirectory);
        
        onChangingDirectory.add(new OnChangingDirectory() {
            
            @Override
            public void onDirectoryChanging(Directory newDirectory) {
            }
            
            @Override
            public void beforeChanging(Directory previousDirectory,
                    Directory newDirectory, BrowseTask currentBrowseTask) {
            }
            
            @Override
            public void afterDirectoryChanged(Directory changedDirectory) {
                startDirectory = changedDirectory;
                
            }
        });
        
        // Configuration listeners are added after the internal one, so startDirectory is already
        // updated when theirs run.
        onChangingDirectory.addAll(filesystemBrowserConfig.onChangingDirectoryListeners());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        CloudLog.d(this, "onCreateView");
        BrowserLayout defaultLayout = filesystemBrowserConfig.layout();
        
        View view = inflater.inflate(R.layout.browse_filesystem_layout, container, false);
        
        filesystemView = (GridView) view.findViewById(R.id.FilesGridView);
        
        // Needs filesystemView, so it must follow the findViewById above.
        setLayout(defaultLayout);

        return view;
    }


    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
            Bundle savedInstanceState) {
        
        CloudLog.d(this, "onInflate");
        super.onInflate(activity, attrs, savedInstanceState);
    }

    
    private Directory currentDirectory() {
        return adapter().currentDirectory();
    }


    private FileSystemAdapter adapter() {
        return filesystemBrowserConfig.filesystemAdapter();
    }

    
    public void addContextMenuListener(SherlockFragment containerFragment) {
        contextMenuListeners.add(containerFragment);
    }

    
    public void setLayout(BrowserLayout layout) {
        
        int colWidth = layout.columnWidth();
        // A positive width is a dimension resource id and is converted to pixels. Non-positive
        // values go to the grid unchanged: List passes -1 and one column.
        if (colWidth > 0)
            colWidth = getResources().getDimensionPixelSize(colWidth);
        filesystemView.setColumnWidth(colWidth);
        filesystemView.setNumColumns(layout.numColumns());
        // Stored in the configuration so that onCreateView applies the last chosen layout again
        // when the view is rebuilt.
        filesystemBrowserConfig.setLayout(layout);
    }
}
