/*
 * Shows one news item in a subclass-supplied layout, first from its summary and then from details
 * fetched from the server, and offers a share action. Setting a new summary drops details for
 * another id, redraws, and starts a parallel request whose result returns through onResult.
 * Summary and details survive recreation via the saved-instance bundle. Request errors go to the
 * host activity, which onAttach requires to implement NewsItemFragmentListener.
 */
package com.drarivex.core.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequest.ServerRequestListener;
import com.drarivex.shared.engine.requests.ServerRequest.ServerRequestListener.ErrorType;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.requests.ServerRequestTask.ServerRequestTaskListener;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.engine.types.NewsItemBase;

public abstract class NewsItemFragment extends Fragment implements ServerRequestListener<NewsItemDetails>, ServerRequestTaskListener<NewsItemDetails> {

	public interface NewsItemFragmentListener {
		void onError(ErrorType errorType, Exception e);
	}

	/**
	 * Only stored and returned here; starts true.
	 */
	private boolean mDismissable = true;
	
	private NewsItemFragmentListener mListener;
	protected String mCmsItemCategory;
	private NewsItemDetails mNewsItemDetails;
	private NewsItem mNewsItemSummary;
	
	private static final String BUNDLE_NEWS_ITEM_DETAILS = "BUNDLE_NEWS_ITEM_DETAILS";
	private static final String BUNDLE_NEWS_ITEM_SUMMARY = "BUNDLE_NEWS_ITEM_SUMMARY";
	
	public void setDismissable(boolean dismissable) {
		mDismissable = dismissable;
	}
	
	public boolean isDismissable() {
		return mDismissable;
	}
	
	public void setNewsItemSummary(NewsItem newsItemSummary) {
		// True only for a non-null summary whose id differs from the current one, so passing the
		// same item twice neither redraws nor refetches.
		final boolean diffSummary = newsItemSummary != null
				&& (mNewsItemSummary == null || newsItemSummary.id != mNewsItemSummary.id);
		
		if (diffSummary) {
			mCmsItemCategory = newsItemSummary.category;
			mNewsItemSummary = newsItemSummary;
			// Details are kept only when they belong to the new item; e.g. details for id 5 are
			// cleared when summary id 7 arrives, so the stale body is not shown.
			if (mNewsItemDetails != null && mNewsItemDetails.id != newsItemSummary.id) {
				mNewsItemDetails = null;
			}
			// Before onCreateView getView() is null and populateView does nothing; onCreateView
			// fills the view later.
			populateView(getView());

			// True when details were already set for this id, as after onCreate restores them,
			// which skips the network fetch.
			final boolean haveDetails = mNewsItemDetails != null && mNewsItemDetails.id == newsItemSummary.id;
			
			if (!haveDetails) {
				// This fragment is both the request listener and the task listener, so the parsed
				// result arrives in onResult.
				final ServerRequest<NewsItemDetails> request = new ServerRequest<NewsItemDetails>(newsItemSummary.detail_url,
						Http.CacheMode.DEFAULT, new JsonParser<NewsItemDetails>(NewsItemDetails.class), this);
				final ServerRequestTask<NewsItemDetails> serverRequestTask = new ServerRequestTask<NewsItemDetails>(this);
				serverRequestTask.executeInParallel(request);
			}
		}
	}
	
	public NewsItem getNewsItemSummary() {
		return mNewsItemSummary;
	}

	public void setNewsItemDetails(NewsItemDetails result) {
		mNewsItemDetails = result;
		populateView(getView());
	}
	
	public NewsItemDetails getNewsItemDetails() {
		return mNewsItemDetails;
	}

	protected abstract int getLayoutResId();
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener because errors are forwarded to it
			// without a null check.
			mListener = (NewsItemFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NewsItemFragmentListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setHasOptionsMenu(true);
		
		if (savedInstanceState != null) {
			// Details are restored before the summary so setNewsItemSummary finds matching details
			// and does not fetch them again.
			if (savedInstanceState.containsKey(BUNDLE_NEWS_ITEM_DETAILS)) {
				final NewsItemDetails newsDetails = (NewsItemDetails) savedInstanceState
						.getSerializable(BUNDLE_NEWS_ITEM_DETAILS);
				setNewsItemDetails(newsDetails);
			}
			if (savedInstanceState.containsKey(BUNDLE_NEWS_ITEM_SUMMARY)) {
				final NewsItem summary = (NewsItem) savedInstanceState
						.getSerializable(BUNDLE_NEWS_ITEM_SUMMARY);
				setNewsItemSummary(summary);
			}
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frag_news_item, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The share item is handled without consuming the event; the result still comes from
		// super.
		if (id == R.id.menu_share) {
			share();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void share() {
		// Richer details are shared when present, otherwise the summary; with neither, nothing
		// happens.
		if (mNewsItemDetails != null) {
			ShareHelper.share(mNewsItemDetails, getActivity());
		} else if (mNewsItemSummary != null) {
			ShareHelper.share(mNewsItemSummary, getActivity());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int layout = getLayoutResId();
		final View view = inflater.inflate(layout, container, false);
		// Fills the new view with whatever data has already arrived, such as restored state.
		populateView(view);
		return view;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		if (mNewsItemSummary != null) {
			outState.putSerializable(BUNDLE_NEWS_ITEM_SUMMARY, mNewsItemSummary);
		}
		if (mNewsItemDetails != null) {
			outState.putSerializable(BUNDLE_NEWS_ITEM_DETAILS, mNewsItemDetails);
		}

		super.onSaveInstanceState(outState);
	}

	public void onRequestStarted(ServerRequest<NewsItemDetails> serverRequest) {}

	public void onError(ServerRequest<NewsItemDetails> serverRequest, ErrorType type, Exception e) {
		onError(type, e);
	}

	protected void onError(ErrorType type, Exception e) {
		// mListener is set in onAttach, so this assumes the fragment is attached.
		mListener.onError(type, e);
	}

	public void onCancelled(ServerRequest<NewsItemDetails> serverRequest) {}

	public void onRequestFinished(ServerRequest<NewsItemDetails> serverRequest,
			NewsItemDetails result, boolean success) {}
	
	public void onResult(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails result) {
		// A response whose id differs from the current summary is dropped as belonging to an
		// earlier item; a null result or a missing summary is accepted and clears or sets the
		// details.
		if (result == null || mNewsItemSummary == null || result.id == mNewsItemSummary.id) {
			setNewsItemDetails(result);
		}
	}

	/**
	 * Details take precedence over the summary; with neither, the view is left untouched.
	 */
	private void populateView(View view) {
		if (view != null) {
			if (mNewsItemDetails != null) {
				populateViewDetails(view, mNewsItemDetails);
			} else if (mNewsItemSummary != null) {
				populateViewSummary(view, mNewsItemSummary);
			}
		}
	}

	protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
		populateViewCommon(view, newsItemDetails);
	}

	protected void populateViewSummary(View view, NewsItem newsItemSummary) {
		populateViewCommon(view, newsItemSummary);
	}
	
	/**
	 * Empty by default; subclasses override it to fill fields shared by summary and details.
	 */
	protected void populateViewCommon(View view, NewsItemBase newsItemBase) {}
	
	public void setDateText(View view, String text) {
		// A single word (no space) is a bare duration, so append "ago"
		if (text.indexOf(' ') == -1) {
			text += " " + view.getResources().getString(R.string.ago);
		}

		// A layout without this view silently skips the date.
		final TextView articleNewsItemDate = (TextView)view.findViewById(R.id.newsItemTitleDate);
		if (articleNewsItemDate != null) {
			articleNewsItemDate.setText(text);
		}
	}
}
