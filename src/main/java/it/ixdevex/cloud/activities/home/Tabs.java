/*
 * Lists the five home tabs in display order, each tying a view id, a fragment class, a label
 * string and an icon together. indexOf turns a constant into its position and findBy turns a view
 * id into its constant. Both scan every constant and return -1 or null when nothing matches.
 */
package it.ixdevex.cloud.activities.home;

import android.support.v4.app.Fragment;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.fsbrowser.BackupFragment;
import it.ixdevex.cloud.activities.fsbrowser.CloudFragment;
import it.ixdevex.cloud.activities.fsbrowser.TrashFragment;
import it.ixdevex.cloud.activities.history.HistoryFragment;

public enum Tabs {
	Home(R.id.tab_home, HomeFragment.class, R.string.tab_shortLabel_home, R.drawable.tabbar_withtext_tasto_home),
	Cloud(R.id.tab_cloud, CloudFragment.class,  R.string.tab_shortLabel_cloud, R.drawable.tabbar_withtext_il_mio_spazio_remoto),
	Devices(R.id.tab_backup, BackupFragment.class,  R.string.tab_shortLabel_devices,R.drawable.tabbar_withtext_dispositivi),
	History(R.id.tab_history, HistoryFragment.class,  R.string.tab_shortLabel_history,R.drawable.tabbar_withtext_attivita),
	Trash(R.id.tab_trash, TrashFragment.class, R.string.tab_shortLabel_trash,R.drawable.tabbar_withtext_cestino);

	public final int viewId;
	public final Class<? extends Fragment> fragmentClass;
	public final int tabText;
	public final int tabIcon;

	private Tabs(int viewId, Class<? extends Fragment> defaultFragmentClass, int tabText, int tabIcon) {
		this.viewId = viewId;
		this.fragmentClass = defaultFragmentClass;
		this.tabText = tabText ;
		this.tabIcon = tabIcon;
	}

	/**
	 * For a constant this equals its ordinal, e.g. History gives 3; null gives -1.
	 */
	public static int indexOf(Tabs page) {
		for (int i=0; i<values().length; ++i)
			if (values()[i]==page)
				return i;
		return -1;
	}

	/**
	 * Returns null when no tab uses the id.
	 */
	public static Tabs findBy(int id) {
		for (Tabs tab : Tabs.values()) {
			if (id==tab.viewId)
				return tab;
		}
		return null;
	}
}
