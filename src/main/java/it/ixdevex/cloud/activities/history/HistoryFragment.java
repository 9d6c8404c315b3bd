/*
 * Shows a three-page history screen in a ViewFlipper: a summary of task counts, a list fed by the
 * running queue and a list fed by the stopped queue. The summary rows open the list pages, and the
 * title bar, set as each page slides in, leads back to the summary, as does navigateBack. While
 * the fragment is resumed, one observer on both queues refreshes the summary counts. The displayed
 * page index is kept in a field across view rebuilds of the retained instance, and also in the
 * saved-state bundle.
 */
package it.ixdevex.cloud.activities.history;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.BrowseBack;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

public class HistoryFragment extends SherlockFragment implements BrowseBack {

    /**
     * Bundle key for the displayed flipper child, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private final static String SAVED_VIEW_FLIPPER_INDEX = "viewFlipperIndex";

    /**
     * Page to show when the view is built or rebuilt: 0 is the summary, 1 the running queue, 2 the
     * stopped queue; updated in onPause and from saved state.
     */
    private int currentViewIndex = 0;
    /**
     * Replaced in each onResume and unregistered in onPause, so the summary only follows the
     * queues while the fragment is resumed.
     */
    private DataSetObserver observer;
    private View historyMainPage;
    private HistoryView queuePage;
    private HistoryView stoppedPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so currentViewIndex and the page fields, across configuration
        // changes; onCreateView still runs again and rebuilds every view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CloudLog.d(this, "onCreateView: savedInstanceState=" + savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_history_main, container, false);

        final ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.historyViewFlipper);
        // Must be assigned before setupSummary runs, because setupSummary looks up its labels
        // inside this page.
        historyMainPage = inflater.inflate(R.layout.history_mainpage_layout, null, false);
        setupSummary();
        // The order of these addView calls fixes the child indexes used by the click handlers and
        // by history_titles: 0 summary, 1 queue, 2 stopped.
        viewFlipper.addView(historyMainPage);
        queuePage = new QueueHistoryView(getSherlockActivity(), CopyTaskQueue.queue(getSherlockActivity()));
        viewFlipper.addView(queuePage.createView());
        stoppedPage = new StoppedHistoryView(getSherlockActivity(), CopyTaskQueue.stopped(getSherlockActivity()));
        viewFlipper.addView(stoppedPage.createView());

        viewFlipper.findViewById(R.id.history_running_tasks_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(1);
            }
        });
        viewFlipper.findViewById(R.id.history_stopped_tasks_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(2);
            }
        });

        // Only a positive saved index overrides the field; getInt returns 0 for a missing key,
        // which is the summary anyway.
        if (savedInstanceState != null && savedInstanceState.getInt(SAVED_VIEW_FLIPPER_INDEX) > 0) {
            CloudLog.d(this, "savedInstanceState: " + savedInstanceState + ", " + savedInstanceState.getInt(SAVED_VIEW_FLIPPER_INDEX));
            currentViewIndex = savedInstanceState.getInt(SAVED_VIEW_FLIPPER_INDEX);
        }

        viewFlipper.setDisplayedChild(currentViewIndex);
        // The title is updated as each page starts sliding in, from the history_titles entry at
        // the new child index, so that array needs one entry per flipper child.
        viewFlipper.getInAnimation().setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                int viewIndex = viewFlipper.getDisplayedChild();
                String[] titles = getResources().getStringArray(R.array.history_titles);
                String title = titles[viewIndex];

                // Back button: return to the main history menu
                TextView titleView = (TextView) getView().findViewById(R.id.browse_titleView);
                titleView.setText(R.string.tab_longLabel_cloud);
                titleView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        viewFlipper.setDisplayedChild(0);
                    }
                });
                titleView.setText(title);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        CloudLog.d(this, "onResume");
        super.onResume();

        // A fresh observer per resume; onPause unregisters this same instance from both queues.
        observer = new DataSetObserver() {

            @Override
            public void onChanged() {
                setupSummary();
            }
        };

        // Update the main history summary when queue or history
        // (actually: stopped) change
        CopyTaskQueue.queue(getSherlockActivity()).registerDataSetObserver(observer);
        CopyTaskQueue.stopped(getSherlockActivity()).registerDataSetObserver(observer);

        // Refresh once now, since the queues may have changed while the fragment was paused.
        setupSummary();
    }

    /**
     * Counts tasks by status for the four summary labels: running and pending come from the
     * running queue, completed from the stopped queue, and Stopped plus Error are summed as
     * failed, so 2 Stopped and 1 Error give a failed count of 3.
     */
    private void setupSummary() {
        CopyTaskQueue running = CopyTaskQueue.queue(getSherlockActivity());
        CopyTaskQueue stopped = CopyTaskQueue.stopped(getSherlockActivity());

        int numRunning = running.getByStatus(TaskStatus.Running).size();
        int numPending = running.getByStatus(TaskStatus.Pending).size();
        int numCompleted = stopped.getByStatus(TaskStatus.Completed).size();
        int numError = stopped.getByStatus(TaskStatus.Stopped).size()
                + stopped.getByStatus(TaskStatus.Error).size();

        ((TextView) historyMainPage.findViewById(R.id.history_running_label)).setText(htmlPlural(R.plurals.history_running_uploads_label, numRunning));
        ((TextView) historyMainPage.findViewById(R.id.history_pending_label)).setText(htmlPlural(R.plurals.history_pending_uploads_label, numPending));
        ((TextView) historyMainPage.findViewById(R.id.history_completed_label)).setText(htmlPlural(R.plurals.history_completed_uploads_label, numCompleted));
        ((TextView) historyMainPage.findViewById(R.id.history_failed_label)).setText(htmlPlural(R.plurals.history_error_uploads_label, numError));
    }

    /**
     * Picks the plural text matching quantity, uses it as a format string whose first argument is
     * the count wrapped in bold tags, then parses the result as HTML so the number shows in bold;
     * for 3 the argument is "<b>3</b>".
     */
    private Spanned htmlPlural(int id, int quantity) {
        CharSequence plural = getSherlockActivity().getResources().getQuantityText(id, quantity);
        String formatted = String.format(plural.toString(), String.format("<b>%s</b>", quantity));
        return Html.fromHtml(formatted);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember the visible page so the retained instance reopens on it when its view is
        // rebuilt.
        currentViewIndex = ((ViewFlipper) getView().findViewById(R.id.historyViewFlipper)).getDisplayedChild();

        // Remove observer
        CopyTaskQueue.queue(getSherlockActivity()).unregisterDataSetObserver(observer);
        CopyTaskQueue.stopped(getSherlockActivity()).unregisterDataSetObserver(observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches both list pages from their queues, which outlive these views.
        queuePage.destroyView();
        stoppedPage.destroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CloudLog.d(this, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // With no view there is nothing to read; the key is then absent and onCreateView falls
        // back to currentViewIndex.
        if (getView() != null)
            outState.putInt(SAVED_VIEW_FLIPPER_INDEX, ((ViewFlipper) getView().findViewById(R.id.historyViewFlipper)).getDisplayedChild());
    }

    @Override
    public boolean navigateBack() {
        return backToSummary();
    }

    /**
     * Returns true only if a list page was showing and the flipper was switched back to the
     * summary; false when the summary is already shown or there is no view.
     */
    public boolean backToSummary() {
        boolean onSubPage = false;

        if (getView() != null) {
            ViewFlipper viewFlipper = (ViewFlipper) getView().findViewById(R.id.historyViewFlipper);
            if (viewFlipper.getDisplayedChild() != 0) {
                onSubPage = true;
                viewFlipper.setDisplayedChild(0);
            }
        }

        return onSubPage;
    }
}
