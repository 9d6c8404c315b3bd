/*
 * Lets an error type set up a shared dialog builder and, through CloseDialog, release the dialog
 * lock and remove its fragment.
 */
package it.ixdevex.cloud.dialogs;

public interface ErrorMessage {

    public interface CloseDialog {
        void unlock();

        void removeFragment();
    }

    void setupDialog(CloudDialogBuilder builder, CloseDialog closeDialog);
}
