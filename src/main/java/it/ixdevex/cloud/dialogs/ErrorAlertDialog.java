/*
 * Shows at most one error dialog at a time and lets an ErrorMessage fill in the dialog's text and
 * buttons. The ErrorMessage gets a CloseDialog callback, so its own buttons can clear the lock and
 * remove the fragment. The cancel listener set here clears the lock, removes the fragment, sets
 * result code 5 on the activity and finishes it.
 */
package it.ixdevex.cloud.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ErrorAlertDialog {

    /**
     * Static, so one shown dialog blocks show() on every instance until the cancel listener or
     * CloseDialog.unlock clears it.
     */
    private static boolean alreadyShown = false;
    /**
     * Set by show() and nulled by removeFragment, so a null value means no dialog fragment is
     * attached.
     */
    private DialogFragment dialogFragment;
    private SherlockFragmentActivity activity;

    public ErrorAlertDialog(SherlockFragmentActivity activity) { this.activity = activity; }

    public synchronized void show(final ErrorMessage error) {
        // A call made while a dialog is already up is dropped, not queued.
        if (!alreadyShown) {
            alreadyShown = true;

            final CloudDialogBuilder builder = new CloudDialogBuilder(activity);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    alreadyShown = false;
                    removeFragment();
                    activity.setResult(5);
                    activity.finish();

                }
            });
            error.setupDialog(builder, new ErrorMessage.CloseDialog() {

                @Override
                public void unlock() {
                    alreadyShown = false;
                }

                @Override
                public void removeFragment() {
                    ErrorAlertDialog.this.removeFragment();
                }
            });

            // The tag must match the one removeFragment looks up.
            dialogFragment = builder.showFragment(activity.getSupportFragmentManager(), "connectionErrorMessage");
        }
    }

    protected void removeFragment() {
        if (dialogFragment != null) {
            FragmentManager fm = dialogFragment.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Finds the fragment by the same tag that show() used.
            ft.remove(fm.findFragmentByTag("connectionErrorMessage"));
            ft.commit();
            // Nulling it makes a second call, such as cancel after an OK button already removed
            // the fragment, do nothing.
            dialogFragment = null;
        }
    }
}
