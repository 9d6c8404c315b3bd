/*
 * Supplies the dialog content for an item that was not found. OK dismisses the dialog, removes its
 * fragment, unlocks the shared error dialog and then runs the given action to load the parent
 * directory. Cancelling also runs that action.
 */
package it.ixdevex.cloud.dialogs;

import android.content.DialogInterface;

import it.ixdevex.cloud.R;

public class NotFoundError implements ErrorMessage {

    private Runnable loadParentDirectory;

    public NotFoundError(Runnable loadParentDirectory) {
        super();
        this.loadParentDirectory = loadParentDirectory;
    }

    @Override
    public void setupDialog(CloudDialogBuilder builder, final CloseDialog closeDialog) {
        builder.setSecondButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment is removed and the lock released before navigating, so an error
                // raised while the parent loads can open a new dialog.
                dialog.dismiss();
                closeDialog.removeFragment();
                closeDialog.unlock();
                loadParentDirectory.run();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel only runs the action here; it makes no call on closeDialog.
                loadParentDirectory.run();
            }
        });

        builder.setTitle(R.string.not_found_error_title)
            .setMessage(R.string.not_found_error_message);
    }
}
