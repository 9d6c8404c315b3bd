/*
 * The launcher activity shows its tab screen only after two sub-activities, each started for a
 * result: Login when CloudSession has no session, then FirstLaunch when AndroidConfiguration holds
 * no device name. onActivityResult sends each request code back into that chain. The layout, pager
 * and tabs are built only by showTabs, once both checks pass. Until then pager and pages stay
 * null, so the back and tab callbacks check for null. The first page shown can be chosen with an
 * optional "tab" extra holding a Tabs index.
 */
package it.ixdevex.cloud.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.BrowseBack;
import it.ixdevex.cloud.activities.firstLaunch.FirstLaunch;
import it.ixdevex.cloud.activities.login.Login;
import it.ixdevex.cloud.android.services.AndroidConfiguration;

/**
 * Launcher. Without a session it asks for a login, and without a device name for the first launch;
 * then it shows the tabs, one page of the pager each.
 */
public class CloudTelecom extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * This extra is added to the Login intent only when Login is restarted after a cancelled first
	 * launch.
	 */
	public static final String SECOND_RUN = "it.ixdevex.cloud.activities.home.second_run";
	/**
	 * These request codes let onActivityResult tell the two sub-activities apart.
	 */
	private static final int LOGIN = 1;
	private static final int FIRST_LAUNCH = 2;

	private ViewPager pager;
	private HomeFragmentsManager pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments show the spinner, so the feature must be there before they are restored.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// A session that is already live skips the login screen entirely.
		if (CloudSession.isLoggedIn()) {
			afterLogin();
		} else {
			startActivityForResult(new Intent(this, Login.class), LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN) {
			// Login closes with no result code of its own: the session tells whether it succeeded.
			if (CloudSession.isLoggedIn()) {
				afterLogin();
			} else {
				// If there is still no session when Login returns, the user left without logging
				// in, so the launcher closes too.
				finish();
			}
		} else if (requestCode == FIRST_LAUNCH) {
			// RESULT_OK from the first launch lets the tabs be built.
			if (resultCode == RESULT_OK) {
				showTabs();
			} else {
				// The saved account is only prefilled, so the first launch does not come straight
				// back.
				CloudSession.session().forget();
				// The request code is LOGIN again. A new successful login therefore runs
				// afterLogin, and because the name is still empty it reopens FirstLaunch.
				startActivityForResult(new Intent(this, Login.class).putExtra(SECOND_RUN, true), LOGIN);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void afterLogin() {
		// This is checked after every login. An empty name sends the user to FirstLaunch before
		// any tab is shown.
		if (new AndroidConfiguration(this).getDeviceName().isEmpty()) {
			startActivityForResult(new Intent(this, FirstLaunch.class), FIRST_LAUNCH);
		} else {
			showTabs();
		}
	}

	private void showTabs() {
		setContentView(R.layout.activity_cloud_telecom);
		pager = (ViewPager) findViewById(R.id.pager);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setIcon(R.drawable.logo_telecom);
		actionBar.setDisplayShowTitleEnabled(false);
		// The pages are built against the fragment manager and the action bar, with this activity
		// as tab listener, so tab taps come back to onTabSelected.
		pages = HomeFragmentsManager.restoreFrom(R.id.pager, getSupportFragmentManager(), actionBar, this);
		pager.setAdapter(pages);
		// This keeps the action bar tab in step with swipes. onTabSelected does the reverse, so
		// each side moves the other.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		// The default of -1 means no tab was requested. The range check drops any index outside
		// Tabs, such as one equal to Tabs.values().length.
		int tab = getIntent().getIntExtra("tab", -1);
		if (tab >= 0 && tab < Tabs.values().length) {
			navigateTo(Tabs.values()[tab]);
		}
	}

	public void navigateTo(Tabs tab) {
		// Tabs.indexOf maps the enum to a pager position. pager is null before showTabs, so
		// callers must wait until the tabs exist.
		pager.setCurrentItem(Tabs.indexOf(tab));
	}

	@Override
	public void onBackPressed() {
		// pages is null while Login or FirstLaunch is pending, so back then falls through to the
		// default.
		if (pages != null) {
			Fragment shown = pages.getItem(pager.getCurrentItem());
			// A page that is a BrowseBack may use the back press to go up a level. Only when
			// navigateBack returns false does the activity handle it.
			if (shown instanceof BrowseBack && ((BrowseBack) shown).navigateBack()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// pager stays null until showTabs has run.
		if (pager != null) {
			pager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
