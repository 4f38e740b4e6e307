/*
 * Caches the latest contestant array fetched from the URL in the shared config and broadcasts
 * changes to weakly held listeners. doRequestUpdateContestants starts a ServerRequestTask with a
 * ContestantsRequest and passes this object to both. onResult caches a non-null array and notifies
 * listeners, while onError clears the cache and reports failure. WeakReference entries do not keep
 * listeners alive, and cleared ones are pruned when a listener is added. Callers reach the shared
 * instance through getInstance.
 */
package com.drarivex.shared.engine.tec;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.requests.ContestantsRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContestantsController implements ServerRequest.ServerRequestListener<ContestantJson[]>, ServerRequestTask.ServerRequestTaskListener<ContestantJson[]>
{
	public interface ContestantsListener
	{
		void handleContestantsUpdated(ContestantJson[] contestants);
		void handleContestantsUpdateFailed();
	}

	private static ContestantsController sInstance    = null;
	private ContestantJson[]                   mContestants = null;
	private ArrayList<WeakReference<ContestantsController.ContestantsListener>> mListeners = new ArrayList<WeakReference<ContestantsController.ContestantsListener>>();

	public static ContestantsController getInstance()
	{
		return ContestantsControllerHolder.sInstance;
	}

	/**
	 * In the holder idiom, the JVM initialises this nested class, and so the instance, only when
	 * getInstance first reads it.
	 */
	private static class ContestantsControllerHolder
	{
		static ContestantsController sInstance = new ContestantsController();
	}

	private void cleanupListeners()
	{
		if (mListeners.size() == 0)
		{
			return;
		}

		// Walks from the end so removing index i-1 does not shift entries still to be visited;
		// with 3 entries it checks 2, 1, 0.
		for (int i = mListeners.size(); i > 0; i--)
		{
			final WeakReference<ContestantsListener> l = mListeners.get(i - 1);
			if (l.get() == null)
			{
				mListeners.remove(i - 1);
			}
		}
	}

	public void addListener(final ContestantsListener l)
	{
		cleanupListeners();

		// Registering the same listener object twice is ignored, since entries are compared by
		// identity.
		for (WeakReference<ContestantsListener> listener : mListeners)
		{
			if (listener.get() == l)
			{
				return;
			}
		}

		mListeners.add(new WeakReference<ContestantsController.ContestantsListener>(l));
	}

	public boolean removeListener(final ContestantsListener l)
	{
		// The list holds weak references, so match on the referenced listener
		for (int i = mListeners.size(); i > 0; i--)
		{
			if (mListeners.get(i - 1).get() == l)
			{
				mListeners.remove(i - 1);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onResult(ServerRequest<ContestantJson[]> serverRequest, ContestantJson[] result)
	{
		if (result != null)
		{
			mContestants = result;

			// Loops over a copy so a listener that adds or removes itself inside the callback does
			// not disturb this loop.
			for (WeakReference<ContestantsListener> l : new ArrayList<WeakReference<ContestantsListener>>(mListeners))
			{
				if (l.get() != null)
				{
					l.get().handleContestantsUpdated(mContestants);
				}
			}
		}
	}

	@Override
	public void onRequestStarted(ServerRequest<ContestantJson[]> serverRequest)
	{
	}

	@Override
	public void onError(ServerRequest<ContestantJson[]> serverRequest, ErrorType type, Exception e)
	{
		// A failure drops the cached contestants, so getContestants returns null until the next
		// successful result.
		mContestants = null;

		for (WeakReference<ContestantsListener> l : new ArrayList<WeakReference<ContestantsListener>>(mListeners))
		{
			if (l.get() != null)
			{
				l.get().handleContestantsUpdateFailed();
			}
		}
	}

	@Override
	public void onCancelled(ServerRequest<ContestantJson[]> serverRequest)
	{
	}

	@Override
	public void onRequestFinished(ServerRequest<ContestantJson[]> serverRequest, ContestantJson[] result, boolean success)
	{
	}

	public void doRequestUpdateContestants()
	{
		String json = SharedConfig.getInstance().getSharedConfigJson().getServerContestantsUrl();
		new ServerRequestTask<ContestantJson[]>(this).executeInParallel(new ContestantsRequest(json, Http.CacheMode.DEFAULT, new ContestantParser(ContestantJson[].class), this));
	}

	/**
	 * Returns null before the first successful response and after any error.
	 */
	public ContestantJson[] getContestants()
	{
		return mContestants;
	}
}
