/*
 * Builds its view in code as a bare TextView holding the fragment's fully qualified class name,
 * with no layout resource, container or saved state used.
 */
package it.ixdevex.cloud.activities.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class MainHistoryFragment extends SherlockFragment {

    // Placeholder view that only shows the class name
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getSherlockActivity());
        view.setText(getClass().getName());

        return view;
    }
}
