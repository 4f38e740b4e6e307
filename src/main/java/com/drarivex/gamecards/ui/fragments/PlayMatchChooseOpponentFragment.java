/*
 * Lets the player pick a match opponent, either with a random-opponent button or by choosing a
 * friend from a list filled from the controller's game-state friends. The list is horizontal on
 * tablets and vertical otherwise. A choice first shows a progress overlay and is then handed to
 * the PlayMatchListener that the host set. When neither social account is connected, the friend
 * list is replaced by the login buttons. The OAuth login and logout callbacks ask the controller
 * to reload its base game properties and then redo this list-or-login choice. The fragment
 * registers as an OAuth listener in onCreate and unregisters in onDestroyView.
 */
package com.drarivex.gamecards.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.engine.types.GameUserJson;
import com.drarivex.gamecards.ui.adapters.OpponentAdapter;
import com.drarivex.gamecards.ui.listeners.PlayMatchListener;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.requests.OAuthServerRequest;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.lucasr.twowayview.TwoWayView;

public class PlayMatchChooseOpponentFragment extends Fragment implements OAuthController.OAuthControllerListener
{
    /**
     * This stays null until setPlayMatchListener is called. While it is null, taps on the random
     * button or on a friend do nothing, and no overlay appears.
     */
    private PlayMatchListener mPlayMatchListener = null;
    private FrameLayout mButtonRandomOpponent = null;

    private ListView mListOpponents = null;
    private OpponentAdapter mOpponentsAdapter = null;

    /**
     * Only one of the two list fields is assigned in onCreateView, depending on the tablet check.
     * The other one stays null.
     */
    private TwoWayView mHorizontalListOpponents = null;

    private TextView mTextLoginToFindHint = null;
    private FrameLayout mLayoutFriendsList = null;
    private RelativeLayout mLayoutLoginOptions = null;
    private RelativeLayout mButtonLoginFacebook = null;
    private RelativeLayout mButtonLoginTwitter = null;

    private RelativeLayout mLayoutFindingOpponent = null;
    private TextView mTextFindingOpponent = null;

    //--------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        OAuthController.getInstance().addOAuthListener(this);

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        getActivity().setTitle("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EchoAnalytics.getInstance().logYourTeamPlayPage();

        // The host activity must be an ActionBarActivity, or this cast throws.
        OAuthController.getInstance().setActiveActivity((ActionBarActivity)getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        View v = inflater.inflate(getLayoutId(), container, false);

        // Button to select
        mButtonRandomOpponent = (FrameLayout)v.findViewById(R.id.layout_select_random);
        mButtonRandomOpponent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPlayMatchListener != null)
                {
                    mLayoutFindingOpponent.setVisibility(View.VISIBLE);
                    mTextFindingOpponent.setText(getResources().getString(R.string.finding_opponent));

                    // Passing null as the opponent marks the random-opponent choice, as opposed to
                    // the GameUserJson passed for a friend.
                    mPlayMatchListener.userSelectedOpponent(null);
                }
            }
        });

        // Opponent list
        mOpponentsAdapter = new OpponentAdapter(getActivity());

        // This one listener is shared by both list types, because both are backed by the same
        // adapter and index into it by position.
        final AdapterView.OnItemClickListener opponent_click_listener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
            {
                GameUserJson user = mOpponentsAdapter.getItem(position);

                // A null item at the tapped position is ignored, and no overlay is shown.
                if (user != null)
                {
                    if (mPlayMatchListener != null)
                    {
                        mLayoutFindingOpponent.setVisibility(View.VISIBLE);
                        mTextFindingOpponent.setText(getResources().getString(R.string.challenging_friend));

                        mPlayMatchListener.userSelectedOpponent(user);
                    }
                }
            }
        };

        if (Utils.isTablet())
        {
            // On a tablet, display as a horizontal list
            mHorizontalListOpponents = (TwoWayView)v.findViewById(R.id.horizontal_list_opponents);
            mHorizontalListOpponents.setAdapter(mOpponentsAdapter);
            mHorizontalListOpponents.setSelector(android.R.color.transparent);

            mHorizontalListOpponents.setOnItemClickListener(opponent_click_listener);
        }
        else
        {
            // On mobile, we have an upright list
            mListOpponents = (ListView)v.findViewById(R.id.list_opponents);
            mListOpponents.setAdapter(mOpponentsAdapter);
            mListOpponents.setOnItemClickListener(opponent_click_listener);
        }


        mTextLoginToFindHint = (TextView)v.findViewById(R.id.text_log_in);

        mLayoutFriendsList = (FrameLayout)v.findViewById(R.id.layout_friend_list);
        mLayoutLoginOptions = (RelativeLayout)v.findViewById(R.id.layout_login_options);

        mButtonLoginFacebook = (RelativeLayout)v.findViewById(R.id.button_login_facebook);
        mButtonLoginTwitter = (RelativeLayout)v.findViewById(R.id.button_login_twitter);

        mButtonLoginFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                OAuthController.getInstance().doSignIntoFacebook();
            }
        });

        mButtonLoginTwitter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                OAuthController.getInstance().doSignIntoTwitter(false);
            }
        });

        mLayoutFindingOpponent = (RelativeLayout)v.findViewById(R.id.layout_finding_opponent);
        // The overlay starts hidden and is shown only by the two selection handlers.
        mLayoutFindingOpponent.setVisibility(View.GONE);
        mTextFindingOpponent = (TextView)v.findViewById(R.id.text_finding_opponent);

        // The adapter is filled with the current friends before the list-or-login choice, so the
        // list is ready if it is shown.
        updateOpponentAdapter();

        setupListOrLoginView();

        return v;
    }

    private void closeActivity()
    {
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    @Override
    public void onDestroyView()
    {
        OAuthController.getInstance().removeOAuthListener(this);
        super.onDestroyView();
    }

    protected int getLayoutId() { return R.layout.fragment_play_match_choose_opponent; }

    public void setPlayMatchListener(PlayMatchListener l)
    {
        mPlayMatchListener = l;
    }

    //--------

    public void doHandleGameStateUpdated()
    {
        // Refreshes the adapter from the controller's current friends. If it is called before
        // onCreateView, it does nothing, because the adapter is still null.
        updateOpponentAdapter();
    }

    private void updateOpponentAdapter()
    {
        if (mOpponentsAdapter != null)
        {
            mOpponentsAdapter.updatePool(GameCardsController.getInstance().getGameStateFriends());
        }
    }

    private void setupListOrLoginView()
    {
        // The null check makes this a no-op before the view exists, for example when an OAuth
        // callback arrives first. The login options appear only when both accounts are
        // disconnected. If either one is connected, the friend list is shown.
        if (mLayoutFriendsList != null)
        {
            // One of our accounts connected yet?
            //
            if ((OAuthController.getInstance().isFBConnected() == false) &&
                    (OAuthController.getInstance().isTwitterConnected() == false))
            {
                // Show the login options
                //
                mLayoutFriendsList.setVisibility(View.GONE);

                mTextLoginToFindHint.setVisibility(View.VISIBLE);
                mLayoutLoginOptions.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayoutFriendsList.setVisibility(View.VISIBLE);

                mTextLoginToFindHint.setVisibility(View.GONE);
                mLayoutLoginOptions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This and the other failure, cancel and token callbacks are left empty, so the current list
     * or login view stays as it is.
     */
    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer)
    {

    }

    @Override
    public void accessTokenRetrievalFailed(int failStep)
    {

    }

    /**
     * Each completed login or logout reloads the base properties and re-checks which view to show.
     * The friend list itself is refreshed only through doHandleGameStateUpdated.
     */
    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean quiet)
    {
        // FB login has completed

        // Tell the server something's changed
        GameCardsController.getInstance().reloadBaseGameProperties();

        setupListOrLoginView();
    }

    @Override
    public void onTBFacebookFail() {

    }

    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Logout is complete, so refresh our view
        GameCardsController.getInstance().reloadBaseGameProperties();

        setupListOrLoginView();
    }

    @Override
    public void onTBFacebookLogoutFail() {

    }

    @Override
    public void onTBFacebookCancelled() {

    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet)
    {
        // When login complete, tell the server the logged in users have changed
        GameCardsController.getInstance().reloadBaseGameProperties();

        setupListOrLoginView();
    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e)
    {
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Logout is complete, so refresh our view
        GameCardsController.getInstance().reloadBaseGameProperties();

        setupListOrLoginView();
    }

    @Override
    public void onTBTwitterLogoutFail() {

    }

    @Override
    public void onTBTwitterCancelled() {

    }
}
