/*
 * Extends AsyncTask so callers can watch a task through listeners instead of subclassing it. Start
 * and finish events go to one listener and progress goes to another. The latest progress value and
 * the result are kept on the task, so listeners read them back through the getters.
 */
package com.torbedor.idsmart.util;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	protected AsyncTaskListener mListener;

	protected Progress mProgress;

	protected Result mResult;

	private TaskProgresListener mProgressListener;

	public void setTaskListener(final AsyncTaskListener listener) {
		mListener = listener;
	}

	public void setProgressListener(final TaskProgresListener listener) {
		mProgressListener = listener;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			mListener.onTaskStarted(this);
		}
	}

	@Override
	protected void onProgressUpdate(final Progress... values) {
		super.onProgressUpdate(values);
		// Only the first published value is kept, and each publishProgress call overwrites the
		// previous one.
		mProgress = values[0];
		if (mProgressListener != null) {
			mProgressListener.onProgressUpdate(this);
		}
	}

	@Override
	protected void onPostExecute(final Result result) {
		super.onPostExecute(result);
		// Stored before the listener is notified, so onTaskFinished can call getResult. It stays
		// null until then, and a cancelled task never reaches this callback.
		mResult = result;
		if (mListener != null) {
			mListener.onTaskFinished(this);
		}
	}

	public static interface AsyncTaskListener {

		public void onTaskStarted(AsyncTask<?, ?, ?> task);

		public void onTaskFinished(AsyncTask<?, ?, ?> task);
	}

	public static interface TaskProgresListener {
		public void onProgressUpdate(BaseAsyncTask<?, ?, ?> task);
	}

	public Result getResult() {
		return mResult;
	}

	public Progress getProgress() {
		return mProgress;
	}
}
