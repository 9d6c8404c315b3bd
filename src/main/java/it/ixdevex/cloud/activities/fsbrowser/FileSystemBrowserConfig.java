/*
 * Holds the settings for one file-browser session: root and start directories, a FileSystemAdapter
 * built from the context, file filters, layout, sort order, item-click handler, directory-change
 * listeners and whether directories may be entered. The constructor is private, so instances come
 * from the static factories. Each factory builds the adapter, starts with an empty filter list and
 * no layout, and registers the config with CloudSession under the caller's identifier. Chained
 * setLayout, addFilters and add calls then fill in the rest.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.utils.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class FileSystemBrowserConfig
{
	public static final String			PICK_DIRECTORY_CONFIG				= "pickDirectory";
	private Directory					rootDirectory;
	private Directory					startDirectory;
	private FileSystemAdapter						fileSystemAdapter;
	private Collection<Predicate<File>>	filters;
	private BrowserLayout				layout;
	private Context						context;

	/**
	 * Starts empty and grows only through add; the getter returns this same list, so changes made
	 * through it reach the config.
	 */
	private List<OnChangingDirectory>	onChangingDirectoryListeners	= new ArrayList<OnChangingDirectory>();

	/**
	 * Files are ordered by NaturalSort until setSortBy replaces the comparator.
	 */
	private Comparator<File>			sortBy							= new NaturalSort();

	/**
	 * The default does nothing, so callers get a non-null listener even when none was set.
	 */
	private OnItemClickListener			onItemClickListener				= new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// empty method!!
		}
	};

	/**
	 * Starts true; only disableDirectoriesBrowsing changes it, and nothing here sets it back.
	 */
	private boolean						directoriesCanBeBrowsed			= true;

	/**
	 * Stores each argument as given, with no checks or copies, and logs the context it was built
	 * with.
	 */
	private FileSystemBrowserConfig(Directory rootDirectory, Directory startDirectory, FileSystemAdapter fileSystemAdapter, Collection<Predicate<File>> filters,
			BrowserLayout layout, Context context)
	{
		this.rootDirectory = rootDirectory;
		this.startDirectory = startDirectory;
		this.fileSystemAdapter = fileSystemAdapter;
		this.filters = filters;
		this.layout = layout;
		this.context = context;
		CloudLog.d(this, "FileSystemBrowserConfig started with context=" + context);
	}

	/**
	 * Every factory follows the same steps; the overloads without startDirectory pass
	 * rootDirectory as both root and start.
	 */
	public static FileSystemBrowserConfig remote(String identifier, Directory rootDirectory, Directory startDirectory, Context context)
	{
		FileSystemBrowserConfig fileSystemBrowserConfig = new FileSystemBrowserConfig(rootDirectory, startDirectory, new FileSystemAdapter(context),
				new ArrayList<Predicate<File>>(), null, context);
		CloudSession.session().setConfigFor(identifier, fileSystemBrowserConfig);
		return fileSystemBrowserConfig;
	}

	public static FileSystemBrowserConfig remote(String identifier, Directory rootDirectory, Context context)
	{
		FileSystemBrowserConfig fileSystemBrowserConfig = new FileSystemBrowserConfig(rootDirectory, rootDirectory, new FileSystemAdapter(context),
				new ArrayList<Predicate<File>>(), null, context);
		CloudSession.session().setConfigFor(identifier, fileSystemBrowserConfig);
		return fileSystemBrowserConfig;
	}

	public static FileSystemBrowserConfig local(String identifier, Directory rootDirectory, Directory startDirectory, Context context)
	{
		FileSystemBrowserConfig fileSystemBrowserConfig = new FileSystemBrowserConfig(rootDirectory, startDirectory, new FileSystemAdapter(context),
				new ArrayList<Predicate<File>>(), null, context);
		CloudSession.session().setConfigFor(identifier, fileSystemBrowserConfig);
		return fileSystemBrowserConfig;
	}

	public static FileSystemBrowserConfig local(String identifier, Directory rootDirectory, Context context)
	{
		FileSystemBrowserConfig fileSystemBrowserConfig = new FileSystemBrowserConfig(rootDirectory, rootDirectory, new FileSystemAdapter(context),
				new ArrayList<Predicate<File>>(), null, context);
		CloudSession.session().setConfigFor(identifier, fileSystemBrowserConfig);
		return fileSystemBrowserConfig;
	}

	public static FileSystemBrowserConfig generic(String identifier, Directory rootDirectory, Directory startDirectory, Context context)
	{
		FileSystemBrowserConfig fileSystemBrowserConfig = new FileSystemBrowserConfig(rootDirectory, startDirectory, new FileSystemAdapter(context),
				new ArrayList<Predicate<File>>(), null, context);
		CloudSession.session().setConfigFor(identifier, fileSystemBrowserConfig);
		return fileSystemBrowserConfig;
	}

	public static FileSystemBrowserConfig generic(String identifier, Directory rootDirectory, Context context)
	{
		FileSystemBrowserConfig fileSystemBrowserConfig = new FileSystemBrowserConfig(rootDirectory, rootDirectory, new FileSystemAdapter(context),
				new ArrayList<Predicate<File>>(), null, context);
		CloudSession.session().setConfigFor(identifier, fileSystemBrowserConfig);
		return fileSystemBrowserConfig;
	}

	/**
	 * Layout stays null after any factory until this is called; it is also pushed into the adapter
	 * so the config and adapter share the same layout.
	 */
	public FileSystemBrowserConfig setLayout(BrowserLayout layout)
	{
		this.layout = layout;
		this.fileSystemAdapter.setLayout(layout);
		return this;
	}

	/**
	 * Appends each filter in argument order to the list from the factory; duplicates are kept, and
	 * an empty call changes nothing.
	 */
	public FileSystemBrowserConfig addFilters(Predicate<File>... filter)
	{
		for (Predicate<File> f : filter)
		{
			filters.add(f);
		}
		return this;
	}

	public Directory rootDirectory()
	{
		return rootDirectory;
	}

	public Directory startDirectory()
	{
		return startDirectory;
	}

	public FileSystemAdapter filesystemAdapter()
	{
		return fileSystemAdapter;
	}

	/**
	 * Returns the live list, not a copy, so filters added later through addFilters show up here.
	 */
	public Collection<Predicate<File>> filters()
	{
		return filters;
	}

	public BrowserLayout layout()
	{
		return layout;
	}

	public Context context()
	{
		return this.context;
	}

	/**
	 * Replaces only the stored context; the adapter built by the factory is not rebuilt with the
	 * new one.
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	public List<OnChangingDirectory> onChangingDirectoryListeners()
	{
		return this.onChangingDirectoryListeners;
	}

	/**
	 * Listeners are kept in the order they were added, and the same listener may be added more
	 * than once.
	 */
	public FileSystemBrowserConfig add(OnChangingDirectory listener)
	{
		this.onChangingDirectoryListeners.add(listener);
		return this;
	}

	/**
	 * Unlike setLayout and add, this returns void, so it cannot be chained.
	 */
	public void setSortBy(Comparator<File> sortBy)
	{
		this.sortBy = sortBy;
	}

	
	public Comparator<? super File> sort()
	{
		return sortBy;
	}

	public OnItemClickListener onItemClickListener()
	{
		return this.onItemClickListener;
	}
	
	/**
	 * Replaces the default no-op handler; the value is stored as given.
	 */
	public void setOnItemClickListener(OnItemClickListener l)
	{
		this.onItemClickListener = l;
	}

	public boolean directoriesCanBeBrowsed()
	{
		return this.directoriesCanBeBrowsed;
	}
	
	/**
	 * One-way switch: once called, directoriesCanBeBrowsed returns false for the rest of this
	 * config's life.
	 */
	public void disableDirectoriesBrowsing()
	{
		directoriesCanBeBrowsed = false;
	}
}
