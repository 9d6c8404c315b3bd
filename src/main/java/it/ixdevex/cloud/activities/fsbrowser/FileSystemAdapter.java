/*
 * ArrayAdapter of File items used for the browser list and its dropdown. Each row shows the file's
 * label, a preview set by Previewer, and extra details from a pluggable PopulateAdditionalInfo.
 * The preview gets a visibility check bound to the row's position through ItemVisibility.
 * setLayout must run before any row is drawn, since getView reads the layout's resource. The
 * adapter also holds the current directory and forwards reload to a listener whose default does
 * nothing.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;

import java.util.ArrayList;
import java.util.List;

public class FileSystemAdapter extends ArrayAdapter<File> {

	public static interface OnReloadListener {
		public void reload();
	}

	public static interface ItemVisibility {
		public boolean isVisible(int itemIndex);
	}

	private OnReloadListener onReloadListener = new OnReloadListener() {
		@Override
		public void reload() {
		}
	};
	private Directory currentDirectory;
	private PopulateAdditionalInfo populateAdditionalInfo = new PopulateAdditionalInfo.DoNothing();
	private ItemVisibility itemVisibility = new ItemVisibility() {
		@Override
		public boolean isVisible(int itemIndex) {
			return true;
		}
	};
	private BrowserLayout layout;
	private final Previewer previewer;

	public FileSystemAdapter(Context context) {
		super(context, 0);
		previewer = new Previewer(context);
	}

	/**
	 * Copies the items, clears and re-adds them so every row is rebuilt with the new layout; items
	 * and their order are kept.
	 */
	public void setLayout(BrowserLayout layout) {
		List<File> items = new ArrayList<File>();
		for (int i = 0; i < getCount(); i++)
			items.add(getItem(i));
		clear();
		this.layout = layout;
		for (File f : items)
			add(f);
	}

	/**
	 * Re-applying the same layout forces all rows to be redrawn.
	 */
	public void refresh() {
		setLayout(this.layout);
	}

	public void reload() {
		onReloadListener.reload();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// The dropdown uses the same row rendering as the list.
		return getView(position, convertView, parent);
	}

	public FileSystemAdapter setItemVisibility(
			ItemVisibility itemVisibility) {
		this.itemVisibility = itemVisibility;
		return this;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored: every call inflates a new row from the current layout.
		final View v = inflater.inflate(layout.adapterLayout(), null);

		File file = getItem(position);

		TextView textView = (TextView) v.findViewById(R.id.Browse_Text);
		final ImageView imageView = (ImageView) v
				.findViewById(R.id.Browse_Icon);

		// The callback captures this position so Previewer can ask whether the row is still
		// visible; the default visibility always answers true.
		previewer.setPreviewOn(imageView, file, layout,
				new Previewer.CheckViewVisibility() {

					@Override
					public boolean check() {
						return itemVisibility.isVisible(position);
					}
				});

		textView.setText(file.label());

		populateAdditionalInfo.populate(file, v);

		return v;
	}

	public Directory currentDirectory() {
		return this.currentDirectory;
	}

	public void setCurrentDirectory(Directory currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public void setOnReloadListener(OnReloadListener onReloadListener) {
		this.onReloadListener = onReloadListener;

	}

	public void setPopulateAdditionalInfo(
			PopulateAdditionalInfo populateAdditionalInfo) {
		this.populateAdditionalInfo = populateAdditionalInfo;

	}
}
