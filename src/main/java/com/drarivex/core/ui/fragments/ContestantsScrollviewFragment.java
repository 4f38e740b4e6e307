/*
 * Shows the contestant list in a TwoWayView inside a tab, plus a badge that appears while voting
 * is open. onViewCreated wires the adapter and click handling, registers with the
 * ContestantsController singleton, then pulls the current list and vote status at once, so the
 * view is filled before any update arrives. Controller callbacks and the two broadcast entry
 * points all hop onto the activity's UI thread before refreshing. The listener registered in
 * onViewCreated is removed in onDestroyView, so registration is tied to the view's lifetime.
 */
package com.drarivex.core.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.drarivex.core.R;
import com.drarivex.core.ui.activities.ContestantsActivity;
import com.drarivex.core.ui.adapters.ContestantListAdapter;
import com.drarivex.shared.engine.tec.ContestantsController;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class ContestantsScrollviewFragment extends TabFragment implements ContestantsController.ContestantsListener {
    @Override
    protected int getLayoutId() {
        return R.layout.contestants_scrollview;
    }

    private TwoWayView mScrollView;
    ContestantListAdapter mAdapter;
    /**
     * Replaced as a whole by each doUpdateContestants call; it starts empty so it is never null
     * before the first refresh.
     */
    List<ContestantJson> mContestants = new ArrayList<ContestantJson>();

    /**
     * Null until onViewCreated runs, so doUpdateVoteOpenStatus does nothing when called before the
     * view exists.
     */
    private FrameLayout mVotingOpen;

    private View mView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;

        mAdapter = new ContestantListAdapter(getActivity());

        mScrollView = (TwoWayView) mView.findViewById(R.id.contestant_scrollview);
        mScrollView.setAdapter(mAdapter);
        mScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectContestant(position);
            }
        });

        mVotingOpen = (FrameLayout) mView.findViewById(R.id.voting_open_badge);

        // Registered before the initial pull below, so an update arriving after this point still
        // reaches the fragment.
        ContestantsController.getInstance().addListener(this);

        doUpdateContestants();
        doUpdateVoteOpenStatus();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away so the controller no longer holds this fragment
        // or calls into a destroyed view.
        ContestantsController.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * The adapter position is passed as a plain index under the "EXTRA_CONTESTANT_INDEX" key, and
     * the receiving activity must read the same key.
     */
    private void selectContestant(int position) {
        if(mAdapter != null) {
            Intent intent = new Intent(getActivity(), ContestantsActivity.class);
            intent.putExtra("EXTRA_CONTESTANT_INDEX", position);
            startActivity(intent);
        }
    }

    @Override
    public void handleContestantsUpdated(ContestantJson[] contestants) {
        // getActivity() is null once the fragment is detached, and the update is then dropped.
        final Activity act = getActivity();
        if(act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdateContestants();
                }
            });
        }
    }

    /**
     * Failures are ignored and the adapter keeps whatever list it last showed.
     */
    @Override
    public void handleContestantsUpdateFailed() {
    }

    /**
     * Reads the controller's current contestants rather than the array passed to the callback. If
     * generateCompleteContestantList returns null, mContestants becomes null but the adapter keeps
     * its previous items.
     */
    private void doUpdateContestants() {
        if(mAdapter != null) {
            ContestantJson[] contestants = ContestantsController.getInstance().getContestants();

            // build the complete contestant list from the fetched contestants
            mContestants = TECController.getInstance().generateCompleteContestantList(contestants);

            if(mContestants != null) {
                mAdapter.setContestants(mContestants);
            }
        }
    }

    public void doUpdateVoteOpenStatus() {
        if(mVotingOpen != null) {
            TECController tec = TECController.getInstance();
            // Both flags must hold; for example, an open vote that is not visible leaves the badge
            // GONE.
            if(tec.isVoteOpen() && tec.isVoteVisible()) {
                mVotingOpen.setVisibility(View.VISIBLE);
            } else {
                mVotingOpen.setVisibility(View.GONE);
            }
            mVotingOpen.requestLayout();
        }
    }

    public void fromTECBroadcastUpdateContestants() {
        final Activity act = getActivity();
        if(act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdateContestants();
                }
            });
        }
    }

    /**
     * A vote-open change also rebuilds the contestant list before the badge is updated.
     */
    public void fromTECBroadcastUpdateVoteOpen() {
        final Activity act = getActivity();
        if(act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdateContestants();
                    doUpdateVoteOpenStatus();
                }
            });
        }
    }
}
