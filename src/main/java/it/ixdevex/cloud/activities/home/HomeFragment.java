/*
 * Builds the home screen as a two-page ViewFlipper. Page 0 holds shortcuts to the Cloud and
 * Devices tabs and a storage summary, and page 1 lists devices with their disk space. On each
 * resume the fragment reopens the page recorded in showDevices and starts a background storage
 * query that fills the progress bar, the label and the static lastAvailableSpace. While that query
 * runs, cancelRunningTasks holds a Runnable that cancels it, which onPause calls. navigateBack
 * lets the host leave page 1 before leaving the screen.
 */
package it.ixdevex.cloud.activities.home;

import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.BrowseBack;
import it.ixdevex.cloud.activities.fsbrowser.BrowserLayout;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemAdapter;
import it.ixdevex.cloud.activities.fsbrowser.PopulateAdditionalInfo;
import it.ixdevex.cloud.activities.fsbrowser.SupportAsyncTask;
import it.ixdevex.cloud.domain.DeviceType;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.StorageInfo;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.utils.Memory;

import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends SherlockFragment implements BrowseBack {

	// last known available space for the user, shared across the application
	private static long lastAvailableSpace=0;

	public static long getLastAvailableSpace() {
		return lastAvailableSpace;
	}

	public static void setLastAvailableSpace(long lastAvailableSpace) {
		HomeFragment.lastAvailableSpace = lastAvailableSpace;
		CloudLog.d(new Object(),"updating available space: "+ getLastAvailableSpace());
	}

	private FileSystemAdapter adapter;
	private ViewFlipper viewFlipper;
	public static final String SPACE_USAGE = "space usage";
	private Runnable cancelRunningTasks=null;
	/**
	 * True while page 1 is shown; onSaveInstanceState stores it under SPACE_USAGE, onCreateView
	 * restores it, and onResume uses it to choose the page.
	 */
	private Boolean showDevices = false;

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the storage query started in onResume; the task's cancel path then clears this
		// field.
		if (cancelRunningTasks!=null)
			cancelRunningTasks.run();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		CloudLog.d(this, "HomeFragment#onCreateView: remaining heap space:"+Memory.remainingMemory());
		// With no saved value the home page (false) is used.
		if (savedInstanceState!=null)
			showDevices = savedInstanceState.getBoolean(SPACE_USAGE, false);

		View view = inflater.inflate(R.layout.home_fragment, null, false);

		view.findViewById(R.id.home_my_cloud_space_label).setOnClickListener(new NavigateToCloud());
		view.findViewById(R.id.home_cloud_layout).setOnClickListener(new NavigateToCloud());
		view.findViewById(R.id.home_my_cloud_image).setOnClickListener(new NavigateToCloud());

		view.findViewById(R.id.home_devices_label).setOnClickListener(new NavigateToDevices());
		view.findViewById(R.id.home_devices_image).setOnClickListener(new NavigateToDevices());
		view.findViewById(R.id.home_devices_layout).setOnClickListener(new NavigateToDevices());

		view.findViewById(R.id.home_space_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpaceUsageView();
			}
		});

		// The flipper is the fragment's root view, and the order of its children matters: child 0
		// is the home view and child 1 is the disk space view, indexes that returnToHome,
		// showSpaceUsageView and navigateBack rely on.
		viewFlipper = new ViewFlipper(getSherlockActivity());
		viewFlipper.addView(view);
		viewFlipper.setInAnimation(getSherlockActivity(), android.R.anim.fade_in);
		viewFlipper.setOutAnimation(getSherlockActivity(), android.R.anim.fade_out);

		View diskSpaceView = inflater.inflate(R.layout.disk_space_view, null);
		ListView devicesListView = (ListView) diskSpaceView.findViewById(R.id.space_listview);
		diskSpaceView.findViewById(R.id.space_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToHome();
			}
		});
		// One adapter serves the device list for the life of the view; showSpaceUsageView refills
		// it on every visit.
		adapter = new FileSystemAdapter(getSherlockActivity());
		adapter.setLayout(BrowserLayout.Devices);
		devicesListView.setAdapter(adapter);

		viewFlipper.addView(diskSpaceView);
		return viewFlipper;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SPACE_USAGE, showDevices);
	}

	protected void showSpaceUsageView() {
		showDevices = true;
		// Rows from an earlier visit are dropped before the new fetch starts.
		adapter.clear();
		viewFlipper.setDisplayedChild(1);

		// The same two maps go to both DiskSpaceAdditionalInfo, which reads them as rows are
		// drawn, and FetchStorageInfo, so each row shows whatever the maps hold at draw time.
		final Map<File, Long> diskSpace = new HashMap<File, Long>();
		final Map<File, Integer> icons = new HashMap<File, Integer>();

		adapter.setPopulateAdditionalInfo(new DiskSpaceAdditionalInfo(diskSpace, icons));

		new FetchStorageInfo(diskSpace, icons, adapter, getSherlockActivity()).execute();
	}

	protected void returnToHome() {
		showDevices = false;
		viewFlipper.setDisplayedChild(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so viewFlipper and adapter are set by this point.
		if(showDevices)
			showSpaceUsageView();
		else returnToHome();

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		// Captured as finals so the anonymous task's callbacks can update them later on the UI
		// thread.
		final ProgressBar spaceProgress = (ProgressBar) getView().findViewById(R.id.home_space_progressbar);
		final TextView spaceLabel = (TextView) getView().findViewById(R.id.home_space_label);

		final AccessClientJSON accessClient = new AccessClientJSON(
				CloudSession.session().newServiceClient(), getSherlockActivity());
		new SupportAsyncTask<Void, Void, StorageInfo>() {
			protected void onPreExecute() {
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				// Registered in onPreExecute so that onPause can cancel the task from then until
				// it ends.
				cancelRunningTasks = new Runnable() {
					@Override
					public void run() {
						cancel(null);
					}
				};
			}

			@Override
			protected StorageInfo doInBackground(Void... params) {
				StorageInfo result = null;
				try {
					result =  accessClient.storageInfo();
				} catch (Exception e) {
					// Any failure leaves result null and calls cancel(null), the same call onPause
					// reaches through cancelRunningTasks.
					cancel(null);
				}
				return result;
			}

			protected void onCancelled(StorageInfo result) {
				// The activity is null if the fragment was detached before the callback ran.
				if (getSherlockActivity()!=null)
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
				cancelRunningTasks = null;
			};

			@Override
			protected void onPostExecuteCompat(StorageInfo result) {
				// getString throws IllegalStateException when the fragment is no longer attached;
				// that case is caught below and only logged.
				try {
					spaceProgress.setIndeterminate(false);
					if (getSherlockActivity()!=null)
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
					cancelRunningTasks=null;
					long totalSpace = result.getTotalSpace();
					long usedSpace = totalSpace - result.getAvailableSpace();
					HomeFragment.setLastAvailableSpace(result.getAvailableSpace());
					// Byte counts are divided by 1000 so they fit in an int: 5,000,000,000 total
					// and 1,200,000,000 used give max 5,000,000 and progress 1,200,000, the same
					// 24% fill.
					spaceProgress.setMax((int) (totalSpace/1000));
					spaceProgress.setProgress((int) (usedSpace/1000));
					spaceLabel.setText(Html.fromHtml(String.format(
							getString(R.string.home_space_progressbar_label_template),
							Formatter.formatFileSize(getSherlockActivity(), usedSpace),
							Formatter.formatFileSize(getSherlockActivity(), totalSpace))));
				} catch (IllegalStateException e) {
					CloudLog.d(this, "Warning, HomeFragment not attached to Activity");
				}
			}
		}.execute();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops references to the destroyed views; navigateBack checks viewFlipper for null
		// because of this.
		viewFlipper=null;
		adapter=null;
		cancelRunningTasks=null;
	}

	@Override
	public boolean navigateBack() {
		boolean navigated=false;
		// Returns true, meaning the back press was handled, only when page 1 is showing; otherwise
		// the caller handles it.
		if (viewFlipper!=null && viewFlipper.getDisplayedChild()!=0)
		{
			returnToHome();
			navigated=true;
		}
		return navigated;
	}

	/**
	 * Fills each device row with its disk space text and an icon, looked up in the maps shared
	 * with FetchStorageInfo.
	 */
	private final class DiskSpaceAdditionalInfo implements
			PopulateAdditionalInfo {
		private final Map<File, Long> diskSpace;
		private final Map<File, Integer> icons;

		private DiskSpaceAdditionalInfo(Map<File, Long> diskSpace, Map<File, Integer> icons) {
			this.diskSpace = diskSpace;
			this.icons = icons;
		}


		@Override
		public void populate(File file, View view) {
			TextView diskSpaceView = (TextView) view.findViewById(R.id.Browse_DeviceSpace);
			Long sizeForThisDevice = diskSpace.get(file);
			// A device missing from the map becomes -1 and shows the unavailable string; 0 or more
			// is shown as a formatted size.
			if (sizeForThisDevice == null)
				sizeForThisDevice = -1l;
			CharSequence text = getResources().getString(R.string.unavailable);
			if (sizeForThisDevice>=0)
				text = Html.fromHtml(String.format(
						getResources().getString(R.string.browse_devices_disk_space),
						Formatter.formatFileSize(getSherlockActivity(),sizeForThisDevice)));
			diskSpaceView.setText(text);
			ImageView icon = (ImageView) view.findViewById(R.id.Browse_Icon);
			// A deviceType property takes precedence, and its string must equal a DeviceType
			// constant name, because valueOf throws IllegalArgumentException otherwise; without
			// the property the icon comes from the icons map.
			if (file.properties().contains(TelecomProperties.deviceType()))
			{
				String deviceTypeName = file.getProperty(TelecomProperties.deviceType()).toString();
				DeviceType deviceType = DeviceType.valueOf(deviceTypeName);
				icon.setImageResource(deviceType.drawable());
			}
			else
				icon.setImageResource(icons.get(file));
		}
	}

	/**
	 * Casts the host activity to CloudTelecom, so this fragment must live in that activity; three
	 * home views share this action.
	 */
	private final class NavigateToCloud implements OnClickListener {
		@Override
		public void onClick(View view) {
			((CloudTelecom) getSherlockActivity()).navigateTo(Tabs.Cloud);
		}
	}

	/**
	 * Same as NavigateToCloud but switches to the Devices tab.
	 */
	private final class NavigateToDevices implements OnClickListener {
		@Override
		public void onClick(View view) {
			((CloudTelecom) getSherlockActivity()).navigateTo(Tabs.Devices);
		}
	}

}
