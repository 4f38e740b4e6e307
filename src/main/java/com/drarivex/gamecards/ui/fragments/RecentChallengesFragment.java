/*
 * Shows the player's recent challenges in a list. In onCreate it registers with the
 * GameCardsController singleton, and each onResume asks that controller for recent challenges.
 * When the success callback arrives, it pushes the controller's stored list into the adapter. The
 * adapter reports row actions back through ChallengeBackListener, and the fragment then logs
 * analytics and closes the host RecentChallengesActivity with a result key and the chosen object.
 * Every other controller callback is left empty.
 */
package com.drarivex.gamecards.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.engine.requests.GameActionRequest;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.gamecards.engine.types.GameHandJson;
import com.drarivex.gamecards.engine.types.GameProfileJson;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.gamecards.engine.types.GameStateJson;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.activities.RecentChallengesActivity;
import com.drarivex.gamecards.ui.adapters.RecentChallengesAdapter;
import com.drarivex.gamecards.ui.listeners.ChallengeBackListener;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

public class RecentChallengesFragment extends Fragment implements GameCardsController.GameCardsControllerListener, ChallengeBackListener {

    /**
     * Both fields stay null until onCreateView runs, and controller callbacks can arrive before
     * that.
     */
    private ListView mListRecentChallenges = null;
    private RecentChallengesAdapter mRecentChallengesAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        //setting the title for the action bar.
        this.getActivity().setTitle("");
        // Registration happens before any view exists and is undone only in onDestroy, so the
        // success handler must tolerate a null adapter.
        GameCardsController.getInstance().addCardListener(this);

    }

    @Override
    public void onResume() {

        super.onResume();

        EchoAnalytics.getInstance().logYourTeamChallengesPage();
        // Requesting on every resume refreshes the list whenever the screen returns to the
        // foreground. The reply comes back through handleGameRecentChallengesSuccess or
        // handleGameRecentChallengesFailed.
        GameCardsController.getInstance().doRequstRecentChallanges();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removing the listener before super.onDestroy keeps the singleton from calling into a
        // destroyed fragment.
        GameCardsController.getInstance().removeCardListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(getLayoutId(), container, false);
        mListRecentChallenges= (ListView) view.findViewById(R.id.list_recent_challenges);

        // The adapter gets this fragment as its listener, so row buttons reach
        // userChallengeBackOpponent and userViewOpponentReplay.
        mRecentChallengesAdapter = new RecentChallengesAdapter(getActivity());
        mRecentChallengesAdapter.setListener(this);
        mListRecentChallenges.setAdapter(mRecentChallengesAdapter);
        //setting the item click listener.
        mListRecentChallenges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping a row itself does nothing; the only actions are the adapter's button
            // callbacks.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            }
        });

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * A subclass may override this, but its layout must contain list_recent_challenges, or
     * setAdapter in onCreateView is called on null.
     */
    protected int getLayoutId() {
        return R.layout.fragment_recent_challenges;
    }



    @Override
    public void handleGameCardsUpdated(GameCardJson[] gamecards)
    {


    }

    @Override
    public void handleGameCardsUpdateFailed()
    {


    }

    @Override
    public void handleGameHandPostSuccess(GameHandJson hand)
    {
    }

    @Override
    public void handleGameHandGetSuccess(GameHandJson hand)
    {
    }

    @Override
    public void handleGameHandPostFailed()
    {


    }

    @Override
    public void handleGameHandGetFailed()
    {


    }

    @Override
    public void handleGameStateUpdated(GameStateJson state)
    {

    }

    @Override
    public void handleGameStateUpdateFailed()
    {

    }

    @Override
    public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action)
    {

    }

    @Override
    public void handleGameActionFailed(GameActionRequest.GameActionType action)
    {


    }

    @Override
    public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result)
    {
        // The result argument is ignored and the list is reread from the controller. The update is
        // skipped when the view hasn't been built yet or the controller holds no list.
        if((mRecentChallengesAdapter != null) && (GameCardsController.getInstance().getRecentChallanges() != null))
        {
            mRecentChallengesAdapter.updatePool(GameCardsController.getInstance().getRecentChallanges());
        }
    }

    @Override
    public void handleGameRecentChallengesFailed()
    {

    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result)
    {

    }

    @Override
    public void handleGameScoreboardFailed()
    {

    }

    @Override
    public void handleGameAvatarsUpdated(GameAvatarJson[] avatars)
    {

    }

    @Override
    public void handleGameAvatarsUpdateFailed()
    {

    }

    @Override
    public void handleGameProfilePostSuccess(GameProfileJson profile)
    {

    }

    @Override
    public void handleGameProfileGetSuccess(GameProfileJson profile)
    {

    }

    @Override
    public void handleGameProfilePostFailed()
    {

    }

    @Override
    public void handleGameProfileGetFailed()
    {

    }

    @Override
    public void handleGameCompetitionPostSuccess(GameProfileJson competition)
    {
    }

    @Override
    public void handleGameCompetitionPostFailed()
    {

    }

    @Override
    public void userChallengeBackOpponent(GameUserJson opponent) {
        // This logs the opponent's id, then closes the host with the key "challenge_back" and the
        // opponent. The cast requires the fragment to be hosted by RecentChallengesActivity, or it
        // throws ClassCastException.
        EchoAnalytics.getInstance().logYourTeamChallengesChallengeBackButton(opponent.id);

        ((RecentChallengesActivity) this.getActivity()).closeActivityWithResult("challenge_back", opponent);
    }

    @Override
    public void userViewOpponentReplay(GameRecentChallengesJson challenge) {
        // Analytics records the challenger's id rather than the challenge itself. The host then
        // closes with the key "view_replay" and the whole challenge, using the same cast rule as
        // the challenge-back path.
        EchoAnalytics.getInstance().logYourTeamChallengesReplayButton(challenge.challenger.id);
        ((RecentChallengesActivity) this.getActivity()).closeActivityWithResult("view_replay", challenge);
    }
}
