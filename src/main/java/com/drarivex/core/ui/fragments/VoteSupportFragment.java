/*
 * Builds the voting support screen: the FAQ and terms buttons open URLs from the shared config in
 * an external viewer and log analytics, the report button starts VoteReportActivity, and a list
 * shows voting history. All wiring is done in onCreateView, and the list is filled from
 * TECController's history database each time the view is created. Title clearing and sponsor
 * tracking follow the same lifecycle steps as the report screen.
 */
package com.drarivex.core.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drarivex.core.R;
import com.drarivex.core.ui.activities.VoteReportActivity;
import com.drarivex.core.ui.adapters.VoteHistoryAdapter;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

/**
 * Voting support screen:
 *  - FAQ, terms and report buttons plus the voting history list
 */
public class VoteSupportFragment extends Fragment
{
    private RelativeLayout mButtonFAQ;
    private RelativeLayout mButtonTerms;
    private RelativeLayout mButtonReport;

    private ListView mList;
    private VoteHistoryAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Clears the host activity's title while this screen is shown.
        getActivity().setTitle("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records a sponsor-logo tracking event on every resume.
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);

        // Tablets hide the next-show banner; other devices refresh it.
        if (Utils.isTablet())
        {
            // No Banner on Tablet!
            AppUtils.hideNextShowBanner(view);
        }
        else
        {
            AppUtils.updateNextShowBanner(view);
        }

        // Setup "FAQ" button
        mButtonFAQ = (RelativeLayout) view.findViewById(R.id.button_faq);
        mButtonFAQ.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start external web-browser for the link
                String url = SharedConfig.getInstance().getSharedConfigJson().inappVotingQuestions;
                // ACTION_VIEW hands the parsed config URL to whatever app handles it, typically a
                // browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

                // The FAQ tap is logged after the viewer has been started.
                AppAnalytics.getInstance().socialViewTappedVotingFAQ();
            }
        });

        // Setup "TERMS" button
        mButtonTerms = (RelativeLayout) view.findViewById(R.id.button_terms);
        mButtonTerms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start external web-browser for the link
                String url = SharedConfig.getInstance().getSharedConfigJson().inappVotingConditions;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

                // Logs the terms tap after starting the viewer.
                AppAnalytics.getInstance().socialViewTappedVotingTerms();
            }
        });

        // Setup "REPORT" button
        mButtonReport = (RelativeLayout) view.findViewById(R.id.button_report);
        mButtonReport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start the report Activity
                Intent settingsIntent = new Intent(getActivity(), VoteReportActivity.class);
                // Opens the report form as its own activity on top of this screen.
                startActivity(settingsIntent);
            }
        });

        // List with History items
        mListAdapter = new VoteHistoryAdapter(view.getContext());

        mList = (ListView) view.findViewById(R.id.list_history);
        // The adapter is attached before it gets data, so the list starts empty and shows entries
        // once updateEntries runs.
        mList.setAdapter(mListAdapter);
        // touch events on the list are never consumed here
        mList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false lets the ListView's own scrolling and item handling run as
                // usual.
                return false;
            }
        });

        // Populate History-List with data from the history database
        if (TECController.getInstance().getTECHistoryDB() != null)
        {
            // When the history database is absent, the list stays empty.
            mListAdapter.updateEntries(TECController.getInstance().getTECHistoryDB().getAllHistory());
        }

        return view;
    }

    /**
     * A subclass may return another layout holding the same view ids.
     */
    protected int getLayoutId()
    {
        return R.layout.frag_vote_support;
    }
}
