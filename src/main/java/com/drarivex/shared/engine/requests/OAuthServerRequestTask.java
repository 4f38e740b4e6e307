/*
 * Runs one or more OAuthServerRequests in turn inside doInBackground. Before each request
 * executes, this task replaces the request's listener with itself, so every callback is wrapped in
 * an OAuthServerRequestTaskProgress and sent through publishProgress. onProgressUpdate finds the
 * request's original listener in mWrappedListeners by identity and replays the event on it.
 * Results go to the task's own OAuthServerRequestTaskListener: intermediate results arrive as
 * onResult progress, and the last result arrives through onPostExecute. mRequest holds the request
 * now running, so cancel can reach it from another thread.
 */
package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.async.ParallelAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An asynchronous task for performing OAuth-signed server requests.
 * <p>
 * Performs the server request on a background thread, and returns the notifications back to the UI thread.
 */
public class OAuthServerRequestTask<Result> extends
	ParallelAsyncTask<OAuthServerRequest<Result>, OAuthServerRequestTask.OAuthServerRequestTaskProgress<Result>, Result>
	implements OAuthServerRequest.OAuthServerRequestListener<Result>
{

	/**
	 * Receives only non-null results; a failed request produces no call here, only onError on the
	 * request's own listener.
	 */
	public interface OAuthServerRequestTaskListener<Result>
	{

		void onResult(OAuthServerRequest<Result> serverRequest, Result result);
	}

	// ================================================================================
	static class OAuthServerRequestTaskProgress<Result>
	{
		/**
		 * One value per listener callback, plus onResult for results of requests that are not last
		 * in the batch.
		 */
		public enum ProgressType
		{
			onRequestStarted,
			onError,
			onCancelled,
			onResult,
			onRequestFinished
		}

		private final ProgressType mType;
		private final OAuthServerRequest<Result> mServerRequest;
		private final OAuthServerRequest.OAuthServerRequestListener.ErrorType mErrorType;
		private final Exception mException;
		private final boolean mSuccess;
		private final Result mResult;

		/**
		 * Used for onRequestStarted and onCancelled, which carry only the request; the other
		 * fields get placeholders.
		 */
		public OAuthServerRequestTaskProgress(ProgressType type, OAuthServerRequest<Result> serverRequest)
		{
			this(type, serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType.GENERAL, null, false, null);
		}

		/**
		 * Built in doInBackground for every request except the last.
		 */
		public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, Result result)
		{
			this(ProgressType.onResult, serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType.GENERAL, null, false, result);
		}

		public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, Result result, boolean isSuccess)
		{
			this(ProgressType.onRequestFinished, serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType.GENERAL, null, isSuccess, result);
		}

		public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e)
		{
			this(ProgressType.onError, serverRequest, type, e, false, null);
		}

		public OAuthServerRequestTaskProgress(ProgressType type, OAuthServerRequest<Result> serverRequest,
											  OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception, boolean success, Result result)
		{
			mType = type;
			mServerRequest = serverRequest;
			mErrorType = errorType;
			mException = exception;
			mSuccess = success;
			mResult = result;
		}

		public ProgressType getType()
		{
			return mType;
		}

		public OAuthServerRequest<Result> getServerRequest()
		{
			return mServerRequest;
		}

		public OAuthServerRequest.OAuthServerRequestListener.ErrorType getErrorType()
		{
			assertType(ProgressType.onError);
			return mErrorType;
		}

		public Exception getException()
		{
			assertType(ProgressType.onError);
			return mException;
		}

		public boolean isSuccess()
		{
			assertType(ProgressType.onRequestFinished);
			return mSuccess;
		}

		/**
		 * Unchecked, so it returns null for any type other than onResult or onRequestFinished.
		 */
		public Result getResult()
		{
			return mResult;
		}

		/**
		 * Guards the type-specific getters: getErrorType and getException need onError, and
		 * isSuccess needs onRequestFinished. Any other type throws IllegalStateException.
		 */
		private void assertType(ProgressType type)
		{
			if (!getType().equals(type))
			{
				throw new IllegalStateException("OAuthServerRequestTaskProgress is of wrong type to access this method");
			}
		}
	}

	/**
	 * Volatile so the thread started by cancel sees the request last assigned in doInBackground.
	 * After the loop it still points at the last request, which onPostExecute reports.
	 */
	private volatile OAuthServerRequest<Result> mRequest;

	/**
	 * Identity keys keep requests that compare equal apart. The map is synchronized because
	 * doInBackground writes it and onProgressUpdate reads it. Entries are never removed.
	 */
	private final Map<OAuthServerRequest<Result>, WeakReference<OAuthServerRequest.OAuthServerRequestListener<Result>>> mWrappedListeners =
		Collections.synchronizedMap(new IdentityHashMap<OAuthServerRequest<Result>, WeakReference<OAuthServerRequest.OAuthServerRequestListener<Result>>>());
	/**
	 * Weak, so if the listener has been collected, results are dropped without notice.
	 */
	private final WeakReference<OAuthServerRequestTaskListener<Result>> mListener;

	public OAuthServerRequestTask(OAuthServerRequestTaskListener<Result> listener)
	{
		mListener = new WeakReference<OAuthServerRequestTaskListener<Result>>(listener);
	}

	/**
	 * Executes the given request.
	 */
	public void execute(OAuthServerRequest<Result> request)
	{
		execute(new OAuthServerRequest[]{request});
	}

	/**
	 * Executes the given request in parallel with other tasks.
	 */
	public void executeInParallel(OAuthServerRequest<Result> request)
	{
		executeInParallel(new OAuthServerRequest[]{request});
	}

	/**
	 * Cancels the current request and this task on a separate thread.
	 */
	public void cancel()
	{
		// The work runs on a new thread, so the caller does not wait for OAuthServerRequest.cancel
		// to close the connection. The request is cancelled first, so its execute stops at the
		// next checkCancelled.
		new Thread() {
			@Override
			public void run() {
				// Null if cancel runs before doInBackground has assigned any request; then only
				// the task is cancelled.
				if (mRequest != null)
				{
					mRequest.cancel();
				}

				OAuthServerRequestTask.this.cancel(false);
			}
		}.start();

	}

	@Override
	protected Result doInBackground(OAuthServerRequest<Result>... params)
	{
		Result result = null;
		// With an empty array the loop never runs, null is returned, and publishResult sends
		// nothing.
		int numberOfServerRequests = params.length;
		for (int index = 0; index < numberOfServerRequests; ++index)
		{
			// The caller's listener is kept and replaced by this task, so callbacks raised on the
			// background thread go through publishProgress. The map keeps each request's own
			// listener.
			mRequest = params[index];
			// Saves the caller's listener before this task replaces it, so onProgressUpdate can
			// still reach it.
			mWrappedListeners.put(mRequest, mRequest.getListener());
			mRequest.setListener(this);

			// Blocks until done; started, error, cancelled and finished callbacks arrive at this
			// task's listener methods on this thread.
			result = mRequest.execute();

			// The last result is returned through onPostExecute
			if (index < (numberOfServerRequests - 1))
			{
				// With three requests, indexes 0 and 1 publish onResult progress here and index
				// 2's result is returned.
				publishProgress(new OAuthServerRequestTaskProgress<Result>(mRequest, result));
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(OAuthServerRequestTaskProgress<Result>... values)
	{
		if ((values == null) || (values.length == 0))
		{
			return;
		}
		// Only the first value is read. If the saved listener is missing or collected, every event
		// is dropped, including onResult, even though onResult goes to the task listener.
		WeakReference<OAuthServerRequest.OAuthServerRequestListener<Result>> listenerRef = mWrappedListeners.get(values[0].getServerRequest());
		OAuthServerRequest.OAuthServerRequestListener<Result> listener = (listenerRef != null) ? listenerRef.get() : null;
		if ((listener != null) && (values != null) && (values.length > 0))
		{
			OAuthServerRequestTaskProgress<Result> progress = values[0];
			switch (progress.getType())
			{
				case onCancelled:
					listener.onCancelled(progress.getServerRequest());
					break;
				case onError:
					listener.onError(progress.getServerRequest(), progress.getErrorType(), progress.getException());
					break;
				case onRequestStarted:
					listener.onRequestStarted(progress.getServerRequest());
					break;
				case onResult:
					// Sent to the task listener, not to the request's listener.
					publishResult(progress.getServerRequest(), progress.getResult());
					break;
				case onRequestFinished:
					listener.onRequestFinished(progress.getServerRequest(), progress.getResult(), progress.isSuccess());
					break;
			}
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		// If no request ran, both mRequest and result are null and nothing is published.
		publishResult(mRequest, result);
	}

	/**
	 * Tell the listener we have the result. If we have a result then we either haven't cancelled, or the cancel occurred
	 * too late, so we still want to publish the result regardless.
	 */
	public void publishResult(OAuthServerRequest<Result> request, Result result)
	{
		OAuthServerRequestTaskListener<Result> listener = mListener.get();
		if ((listener != null) && (result != null))
		{
			listener.onResult(request, result);
		}
	}

	@Override
	public void onRequestStarted(OAuthServerRequest<Result> request)
	{
		// These four callbacks run on the background thread inside execute; each only wraps the
		// event for onProgressUpdate.
		publishProgress(new OAuthServerRequestTaskProgress<Result>(OAuthServerRequestTaskProgress.ProgressType.onRequestStarted, request));
	}

	@Override
	public void onError(OAuthServerRequest<Result> request, OAuthServerRequest.OAuthServerRequestListener.ErrorType error, Exception e)
	{
		publishProgress(new OAuthServerRequestTaskProgress<Result>(request, error, e));
	}

	@Override
	public void onCancelled(OAuthServerRequest<Result> request)
	{
		publishProgress(new OAuthServerRequestTaskProgress<Result>(OAuthServerRequestTaskProgress.ProgressType.onCancelled, request));
	}

	@Override
	public void onRequestFinished(OAuthServerRequest<Result> request, Result result, boolean isSuccessful)
	{
		// isSuccessful is whether OAuthServerRequest produced a non-null result.
		publishProgress(new OAuthServerRequestTaskProgress<Result>(request, result, isSuccessful));
	}
}
