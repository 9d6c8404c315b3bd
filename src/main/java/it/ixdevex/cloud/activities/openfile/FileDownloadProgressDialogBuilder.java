/*
 * Wraps an indeterminate ProgressDialog that takes its title and message from string resources and
 * has a Cancel button. The dialog starts non-cancelable. setOnCancelListener both enables
 * cancelling and registers the listener, so the button and back key reach a listener only once it
 * has been called. show and dismiss forward to the dialog.
 */
package it.ixdevex.cloud.activities.openfile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.ixdevex.cloud.R;

public class FileDownloadProgressDialogBuilder {

    private ProgressDialog progressDialog;

    public FileDownloadProgressDialogBuilder(Context ctx) {
        progressDialog = new ProgressDialog(ctx);

        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.open_file_activity_loading_title);
        progressDialog.setMessage(ctx.getString(R.string.open_file_activity_loading_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(), unlike dismiss(), fires the OnCancelListener. This is how the button
                // reaches the cancel handling that DownloadFile registers.
                dialog.cancel();
            }
        });
    }

    public FileDownloadProgressDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(onCancelListener);
        return this;
    }

    public void dismiss() {
        progressDialog.dismiss();
    }

    public void show() {
        progressDialog.show();
    }

}
