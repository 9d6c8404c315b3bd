/*
 * Turns one remote file into a share link and hands it to the system share chooser. onPreExecute
 * shows a cancellable progress dialog. doInBackground strips the WebDAV base path from the file's
 * path, asks the access service for a token and formats it into the link text. onPostExecuteCompat
 * then sends that text with ACTION_SEND. A failure is stored in gotException and ends in cancel,
 * so onCancelled runs instead of the share step. The error dialog appears only when an exception
 * was stored, not when the user dismissed the progress dialog.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.utils.FileUtils;

import java.net.URL;
import java.util.regex.Pattern;

public class ShareTask extends SupportAsyncTask<RegularFile, Void, String>{

    private Context context;
    /**
     * Set only in doInBackground's catch block; onCancelled reads it to tell a failure apart from
     * a user cancel.
     */
    private Exception gotException = null;

    private ProgressDialog progressDialog;

    public ShareTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, context.getString(R.string.sharetask_dialog_title), 
        		context.getString(R.string.sharetask_generating_url), true, true, 
        		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Ends the task without a result, which leads to onCancelled with gotException
				// still null, so no error dialog is shown.
				ShareTask.this.cancel(null);
			}
		});
    }

    @Override
    protected void onPostExecuteCompat(String result) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, result);
        context.startActivity(Intent.createChooser(i, context.getString(R.string.browsing_action_share)));
        progressDialog.dismiss();
    }
    
    @Override
    protected void onCancelled(String result)
    {
	    progressDialog.cancel();
	    if (gotException != null) {
	    
		    new CloudDialogBuilder(context).setCancelable(true)
		    .setThirdButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setTitle(R.string.sharetask_dialog_title) 
			    .setMessage(R.string.sharetask_error_message)
			    .show();
	    
	    }
    }
    
    @Override
    protected String doInBackground(RegularFile... params) {
        String result = null;
        try {
            AccessClientJSON accessClient = new AccessClientJSON(CloudSession.session().newServiceClient(), context);
            URL baseUrl = CloudSession.session().webdavUrl(context);
            // Removes the user's base path plus slash at the start. For example, base path
            // "/dav/user" and full path "/dav/user/docs/a.txt" give "docs/a.txt".
            String shareName = params[0].fullPath().replaceFirst("^" + Pattern.quote(baseUrl.getPath() + "/"), "");
            // Only the first file passed to execute is shared.
            String token = accessClient.shareTokenFor(FileUtils.shareUrl(shareName, this));
            result = context.getString(R.string.sharing_get_baseurl, token);
        } catch (Exception e) {
        	gotException = e;
            CloudLog.d(this, "Error generating link for sharing", e);
            cancel(null);
        }
        return result;
    }

}
