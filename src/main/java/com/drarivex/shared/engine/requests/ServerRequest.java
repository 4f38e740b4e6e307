package com.drarivex.shared.engine.requests;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * The unsigned twin of OAuthServerRequest: runs one GET request on the calling thread and reports
 * through a weakly held listener. cancel() may be called from another thread, so the active flag
 * and the connection are read and written through synchronized accessors.
 */
public class ServerRequest<Result>
{
	// ================================================================================
	public interface ServerRequestListener<Result>
	{
		enum ErrorType
		{
			HTTP,
			COMMS,
			PARSE,
			GENERAL
		}

		void onRequestStarted(ServerRequest<Result> request);

		/**
		 * Called if an error occurs.
		 *
		 * @param request The request that has stopped.
		 * @param error   The error that has occurred.
		 * @param e       The exception thrown; there may not be one.
		 */
		void onError(ServerRequest<Result> request, ErrorType error, Exception e);

		void onCancelled(ServerRequest<Result> request);

		void onRequestFinished(ServerRequest<Result> request, Result result, boolean isSuccessful);
	}

	public Parser<Result> mParser = null;

	private Http.Connection mHttpConnection;
	private boolean mIsActive = false;
	/**
	 * The listener is held weakly, so it must be kept alive elsewhere. Once it is collected, every
	 * callback is skipped without notice.
	 */
	private WeakReference<ServerRequestListener<Result>> mListener;
	private String mUrl = "";
	private Http.CacheMode mCacheMode = Http.CacheMode.DEFAULT;

	public ServerRequest(String url, Http.CacheMode cacheMode, Parser<Result> parser, ServerRequestListener<Result> listener)
	{
		setListener(listener);
		// The request is active from construction, so calling cancel() before execute() makes the
		// first checkCancelled throw.
		mIsActive = true;
		mParser = parser;
		mUrl = url;
		mCacheMode = cacheMode;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public WeakReference<ServerRequestListener<Result>> getListener()
	{
		return mListener;
	}

	/**
	 * Package-private so that ServerRequestTask can put itself in place of the caller's
	 * listener.
	 */
	void setListener(ServerRequestListener<Result> listener)
	{
		mListener = new WeakReference<ServerRequestListener<Result>>(listener);
	}

	/**
	 * Executes the HTTP request and blocks the calling thread to wait for the response. Will also cause the request
	 * to be marked as inactive once it has completed.
	 *
	 * @return The result of the request, parsed from the response.
	 */
	public Result execute()
	{
		Result result = null;

		// Check if the request has been cancelled before we started the request.
		try
		{
			// A request cancelled before execute() never gets onRequestStarted. The finally block
			// still sends onCancelled and then onRequestFinished with a null result.
			checkCancelled("before it started");
			handleRequestStarted();
			if (mUrl == null)
			{
				// A null URL ends up in the generic Exception catch and is reported as GENERAL.
				throw new Exception("getUrl() returned null");
			}

			Log.debug(getClass(), "Getting url: " + mUrl);
			Http.Connection connection = Http.getInstance().createConnection(mUrl, null, mCacheMode);
			// The connection is stored before the cancel check so that a cancel() from another
			// thread from here on can close it. A cancel that came earlier is caught by the check,
			// and finally closes the connection.
			setHttpConnection(connection);
			checkCancelled("after createConnection");

			int responseCode = getHttpConnection().getResponseCode();
			Log.debug(getClass(), "HTTP response: " + responseCode + " " + getHttpConnection().getResponseMessage());

			checkCancelled("after getResponseCode");

			// Only 2xx counts as success; 3xx and every other code go to the HTTP error path.
			if (!(responseCode >= 200 && responseCode < 300)) {
				throw new CustomHttpResponseException(responseCode, getHttpConnection().getResponseMessage() + ": " + mUrl);
			}

			// Get the data.
			InputStream inputStream = getHttpConnection().getInputStream();
			checkCancelled("after getInputStream, before handleData");
			// With no parser this returns null, which handleRequestFinished reports as
			// unsuccessful.
			result = handleData(inputStream, getHttpConnection().getEncoding());
		}
		catch (CustomHttpResponseException e)
		{
			if (e.getStatusCode() != 200)
			{
				AppAnalytics.getInstance().onHandledException(e);
			}

			// Only notify if it hasn't been cancelled.
			if (isActive())
			{
				// This runs before finally closes the connection, so handleHttpError can still
				// read the error body.
				handleHttpError(e);
			}
			else
			{
				// Still log the error even though the request has been cancelled
				Log.error(getClass(), "HttpResponseException when not active", e);
			}
		}
		catch (Parser.ParseException e)
		{
			AppAnalytics.getInstance().onHandledException(e);

			if (isActive())
			{
				handleParseError(e);
			}
			else
			{
				Log.error(getClass(), "Cancelled while parsing", e);
			}
		}
		catch (IOException e)
		{
			AppAnalytics.getInstance().onHandledException(e);

			if (isActive())
			{
				handleCommsError(e);
			}
			else
			{
				Log.error(getClass(), "Cancelled:", e);
			}
		}
		catch (RuntimeException e)
		{
			// This comes before the Exception catch so that the RuntimeException overload of
			// handleError is chosen. Both report GENERAL.
			AppAnalytics.getInstance().onHandledException(e);

			if (isActive())
			{
				handleError(e);
			}
			else
			{
				Log.error(getClass(), "Cancelled", e);
			}
		}
		catch (Exception e)
		{
			AppAnalytics.getInstance().onHandledException(e);

			if (isActive())
			{
				handleError(e);
			}
			else
			{
				Log.error(getClass(), "Cancelled", e);
			}
		}
		finally
		{
			try
			{
				// The connection is closed first on every path. If the request is still active it
				// is marked inactive, so a later cancel() returns false. Otherwise the
				// cancellation is reported.
				safeCloseHttpConnection();
				boolean wasActive;
				synchronized (this)
				{
					wasActive = isActive();
					if (wasActive)
					{
						setIsActive(false);
					}
				}
				if (!wasActive)
				{
					handleCancelled();
				}
			}
			finally
			{
				// Always the last callback, even if closing throws. Any failure leaves result
				// null, so isSuccessful is false.
				handleRequestFinished(result);
			}
		}

		return result;
	}

	/**
	 * Checks if this request has been cancelled. Throws an exception if it has.
	 *
	 * @param stage A description of the current stage the request is at, to be included in any exceptions.
	 * @throws Exception if the request is no longer active.
	 */
	void checkCancelled(String stage) throws Exception
	{
		if (!isActive())
		{
			throw new Exception(stage);
		}
	}

	private synchronized Http.Connection getHttpConnection()
	{
		return mHttpConnection;
	}

	private synchronized void setHttpConnection(Http.Connection httpRequest)
	{
		mHttpConnection = httpRequest;
	}

	private synchronized boolean isActive()
	{
		return mIsActive;
	}

	private synchronized void setIsActive(boolean value)
	{
		mIsActive = value;
	}

	/**
	 * Cancels an active request.
	 *
	 * @return true if it was active and has now been cancelled, otherwise, false.
	 */
	public boolean cancel()
	{
		// The connection is closed even if the request was already inactive. The return value only
		// says whether this call saw it active.
		boolean wasActive;
		synchronized (this)
		{
			wasActive = isActive();
			if (wasActive)
			{
				setIsActive(false);
			}
		}
		safeCloseHttpConnection();
		return wasActive;
	}

	/**
	 * Called from both execute's finally and cancel(), possibly on different threads. The field is
	 * cleared while holding the connection's lock.
	 */
	private void safeCloseHttpConnection()
	{
		Http.Connection connection = getHttpConnection();
		if (connection != null) {
			synchronized (connection) {
				connection.close();
				setHttpConnection(null);
			}
		}
	}

	private void handleRequestStarted()
	{
		Log.debug(getClass(), "handleRequestStarted()");
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onRequestStarted(this);
		}
	}

	protected Result handleData(InputStream inputStream, String encodingType) throws Exception
	{
		Result result = null;
		if (mParser != null)
		{
			Log.debug(getClass(), "handleData()");
			result = mParser.parse(inputStream, encodingType, false);
			Log.debug(getClass(), "Result: " + result);
		}

		return result;
	}

	void handleHttpError(CustomHttpResponseException e)
	{
		Log.error(getClass(), "HTTP response type: " + e.getLocalizedMessage());
		try
		{
			Log.error(getClass(), "HTTP response body: ");
			Http.Connection httpConnection = getHttpConnection();
			// If reading the body fails, for example because a cancel has already cleared the
			// connection, the failure only goes to analytics. The listener is still notified.
			Log.error(getClass(), Utils.drainInputStream(httpConnection.getInputStream(), httpConnection.getEncoding()));
		}
		catch (Exception ex)
		{
			AppAnalytics.getInstance().onHandledException(ex);
		}

		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onError(this, ServerRequestListener.ErrorType.HTTP, e);
		}
	}

	void handleCommsError(IOException e)
	{
		Log.error(getClass(), "Comms error", e);
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onError(this, ServerRequestListener.ErrorType.COMMS, e);
		}
	}

	void handleError(RuntimeException e)
	{
		Log.error(getClass(), "Runtime exception", e);
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onError(this, ServerRequestListener.ErrorType.GENERAL, e);
		}
	}

	void handleError(Exception e)
	{
		Log.error(getClass(), "General error", e);
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onError(this, ServerRequestListener.ErrorType.GENERAL, e);
		}
	}

	void handleParseError(Parser.ParseException e)
	{
		Log.error(getClass(), "Parse error:", e);
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onError(this, ServerRequestListener.ErrorType.PARSE, e);
		}
	}

	void handleCancelled()
	{
		Log.debug(getClass(), "Cancelled");
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onCancelled(this);
		}
	}

	private void handleRequestFinished(Result result)
	{
		Log.debug(getClass(), "Finished");
		// Success means only a non-null result, so a parser that returns null counts as failure.
		boolean isSuccessful = (result != null);
		ServerRequestListener<Result> listener = mListener.get();
		if (listener != null)
		{
			listener.onRequestFinished(this, result, isSuccessful);
		}
	}
}
