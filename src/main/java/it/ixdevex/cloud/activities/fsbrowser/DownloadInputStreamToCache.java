/*
 * Background task that makes sure a stream's content is in the cache, then builds the result from
 * the cache through the subclass's loadFromCache. doInBackground opens and stores the stream only
 * on a cache miss, runs the abort check, then loads. A null stream or any exception cancels the
 * task, so onCancelled runs the error callback instead of the success one. Before, success and
 * error callbacks default to no-ops and are replaced through fluent setters before execution.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.OperationAbortedException;

import java.io.InputStream;

public abstract class DownloadInputStreamToCache<Result> extends SupportAsyncTask<InputStreamProvider, Void, Result>
{	
	public interface DownloadInputStreamToCacheFactory<Result>
	{
		DownloadInputStreamToCache<Result> build();
	}
	
	public interface RunOnSuccessfulLoad<Result>
	{
		public void run(Result o);
	}
	
	public interface AbortBitmapFetching
	{
		public void check() throws OperationAbortedException;
	}
		
	private CacheManager cacheManager;
	/**
	 * Default check never aborts.
	 */
	private AbortBitmapFetching checkViewVisibility = new AbortBitmapFetching() {
		@Override
		public void check() {}
	};
	
	private Runnable runBeforeLoading = new Runnable() {

		@Override
		public void run() {}
	};	
	
	private RunOnSuccessfulLoad<Result> runOnSuccessfulLoading = new RunOnSuccessfulLoad<Result>() {
		@Override
		public void run(Result v) {}
	};
	
	private Runnable runOnErrorLoading = new Runnable() {

		@Override
		public void run() {}
	};

	public DownloadInputStreamToCache(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	public DownloadInputStreamToCache<Result> setCheckViewVisibility(AbortBitmapFetching checkViewVisibility) {
		this.checkViewVisibility = checkViewVisibility;
		return this;
	}
	
	@Override
	protected Result doInBackground(InputStreamProvider... inputStreamProvider) 
	{
		Result result = null;
		try
		{
			// Only the first provider is used; any extra arguments are ignored.
			InputStreamProvider.FileInfo fileInfo = inputStreamProvider[0].fileInfo();
			if (!cacheManager.fileIsCached(fileInfo))
			{
				InputStream inputStream = inputStreamProvider[0].open();
				if (null == inputStream) 
				{
					// A provider that yields no stream ends the task as cancelled, which routes
					// completion to the error callback.
					cancel(null);
					return result;
				}
				cacheManager.put(fileInfo, inputStream);
			}
			// Runs after caching and before loading, so an abort still leaves the content cached;
			// the thrown exception is caught below and cancels the task.
			checkViewVisibility.check();
			result = loadFromCache(cacheManager, fileInfo);
		}
		catch (Exception e)
		{
			CloudLog.d(this, "Exception creating cached bitmap: ", e); 
			cancel(null);
		}
		return result;
	}

	/**
	 * Called on the background thread to turn the cached entry for fileInfo into the Result.
	 */
	protected abstract Result loadFromCache(CacheManager cacheManager, InputStreamProvider.FileInfo fileInfo);

	
	

	public DownloadInputStreamToCache<Result> setRunBeforeLoading(Runnable runBeforeLoading) {
		this.runBeforeLoading = runBeforeLoading;
		return this;
	}
		
	public DownloadInputStreamToCache<Result> setRunOnErrorLoading(Runnable runOnErrorLoading) {
		this.runOnErrorLoading = runOnErrorLoading;
		return this;
	}
	
	public DownloadInputStreamToCache<Result> setRunOnSuccessfulLoading(RunOnSuccessfulLoad<Result> runOnSuccessfulLoading) {
		this.runOnSuccessfulLoading = runOnSuccessfulLoading;
		return this;
	}
	
	@Override
	protected void onPreExecute() {		
		runBeforeLoading.run();
	}
	
	@Override
	protected void onCancelled(Result result) {
		runOnErrorLoading.run();
	}
	
	@Override
	protected void onPostExecuteCompat(Result o) {
		runOnSuccessfulLoading.run(o);
	}
}
