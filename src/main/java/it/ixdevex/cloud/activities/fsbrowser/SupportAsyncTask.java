/*
 * Base class for the browser's background tasks that sends completion either to
 * onPostExecuteCompat or to onCancelled, carrying a result supplied at cancel time.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import it.ixdevex.cloud.CloudLog;

public abstract class SupportAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private Result cancelResult = null;

	protected boolean isCompat() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
	
	@Override
	@SuppressLint("NewApi")
	protected final void onPostExecute(Result result) {
		// A cancelled task goes to onCancelled with the stored cancel result and never reaches
		// onPostExecuteCompat.
		if (isCancelled()) {
			onCancelled(cancelResult);
		} else {
			onPostExecuteCompat(result);
		}
	}
	
	protected void onPostExecuteCompat(Result result) {}
	
	
	/**
	 * Calls such as cancel(null) resolve to this overload, since the boolean form cannot take
	 * null; passing true lets a running doInBackground be interrupted.
	 */
	public void cancel(Result result) {
		this.cancelResult = result;
		super.cancel(true);
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCancelled() {
		onCancelled(cancelResult);
	}
	
	@Override
	protected void onCancelled(Result result) {
		CloudLog.d(this, "onCancelled: " + result);
	}
	

}
