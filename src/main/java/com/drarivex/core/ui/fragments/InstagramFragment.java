/*
 * Instagram tab for a single contestant. The host calls updateContestantView, which stores the
 * contestant and, when it has an instagram_display value, formats the configured photo feed URL
 * with it and starts the request in parallel. The fragment is both the request listener and the
 * task listener: results go to the grid adapter on the UI thread, and the loading layout is shown
 * on start and hidden on result, error or cancel. The follow button opens the contestant's profile
 * in the Instagram app, with a browser URL as the fallback.
 */
package com.drarivex.core.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.parsers.InstagramParser;
import com.drarivex.core.engine.requests.InstagramRequest;
import com.drarivex.core.engine.types.InstagramJson;
import com.drarivex.core.ui.adapters.InstagramAdapter;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;

public class InstagramFragment extends TabFragment implements ServerRequest.ServerRequestListener<InstagramJson>, ServerRequestTask.ServerRequestTaskListener<InstagramJson> {
	GridView mGridView = null;
	LinearLayout mLoadingLayout = null;
	InstagramAdapter mAdapter = null;
    /**
     * Set only by updateContestantView; while it is null the follow button does nothing.
     */
    ContestantJson mCurrentContestant = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up only when the base class returned a view.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (null != v) {
			mGridView = (GridView) v.findViewById(R.id.instagram_grid);
            mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading);
			mAdapter = new InstagramAdapter(getActivity());
			if (null != mGridView) {
				mGridView.setAdapter(mAdapter);
                // The column count comes from resources, so it can differ between configurations.
                int instagramColumnCount = v.getResources().getInteger(R.integer.instagram_columns);
                mGridView.setNumColumns(instagramColumnCount);
			}

            LinearLayout button = (LinearLayout) v.findViewById(R.id.instagram_button);
            if (null != button) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Every link in the chain is checked, so a contestant without a follow
                        // username makes the tap a no-op.
                        if( mCurrentContestant != null &&
                                mCurrentContestant.data != null &&
                                mCurrentContestant.data.instagram_follow_username != null &&
                                !mCurrentContestant.data.instagram_follow_username.isEmpty()) {
                            openInstagramProfile(mCurrentContestant.data.instagram_follow_username);
                        }

                    }
                });
            }
		}

		return v;
	}

    @Override
    protected int getLayoutId() {
        return R.layout.tab_instagram;
    }

    private void openInstagramProfile (String profileName) {
        // Targets the app by restricting the intent to its package; if no activity handles that,
        // the catch below opens the plain profile URL with no package set.
        Uri instagram = Uri.parse("http://instagram.com/_u/" + profileName);
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagram);
        instagramIntent.setPackage("com.instagram.android");
        // Logged before launching, so it is recorded whether the app or the web fallback opens.
        // The tap is not logged when the follow id is missing or not numeric.
        try {
            AppAnalytics.getInstance().contestantsTappedInstagramFollow(
                    mCurrentContestant.id,
                    Long.parseLong(mCurrentContestant.data.instagram_follow),
                    mCurrentContestant.name);
        } catch (NumberFormatException e) {
            // no numeric follow id; open the profile anyway
        }
        try {
            startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + profileName)));
        }
    }

	public void updateContestantView(ContestantJson contestant) {
	    mCurrentContestant = contestant;

		// mCurrentContestant is updated even when no request is made, and the grid then keeps the
		// images from the previous contestant.
		if (null != mCurrentContestant &&
                mCurrentContestant.data != null &&
                mCurrentContestant.data.instagram_display != null &&
                !mCurrentContestant.data.instagram_display.isEmpty() ) {
			// fetch instagram data...
			String instagramUrl = String.format(Config.getInstance().getConfigJson().instagramPhotoFeed, mCurrentContestant.data.instagram_display);

			// this is passed twice: once as the task listener and once as the request listener
			// inside InstagramRequest.
			new ServerRequestTask<InstagramJson>(this).executeInParallel(new InstagramRequest(instagramUrl,
					Http.CacheMode.DEFAULT, new InstagramParser(InstagramJson.class),
					this));
		}
	}

	/**
	 * Left empty because result, error and cancel each update the UI in their own callbacks.
	 */
	@Override
	public void onRequestFinished(ServerRequest<InstagramJson> request, InstagramJson result, boolean success) {
        // don't do anything here
	}

	@Override
	public void onResult(ServerRequest<InstagramJson> request, final InstagramJson result) {
		// The result is posted to the UI thread and dropped if the fragment is detached.
		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.setImages(result.getAllStandardImages());
                    if(mLoadingLayout != null) {
                        mLoadingLayout.setVisibility(View.GONE);
                    }
				}
            });
        }
	}

    @Override
    public void onRequestStarted(ServerRequest<InstagramJson> serverRequest) {
        // Shows the loading layout while the feed is being fetched.
        if(mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(ServerRequest<InstagramJson> serverRequest, ServerRequest.ServerRequestListener.ErrorType errorType, Exception e) {
        if(mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancelled(ServerRequest<InstagramJson> serverRequest) {
        if(mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }
}
