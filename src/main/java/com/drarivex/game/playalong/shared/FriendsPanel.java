/*
 * Drives a social panel that shows the current player's avatar and a horizontal list of friends
 * and other users taken from an event result. onFinishInflate looks up the child views and creates
 * the list adapter, and later calls such as setPanelType, serverUpdate and the popup methods rely
 * on those references. serverUpdate builds a fresh pool, with friends first and other users after,
 * and hands it to the adapter. Tapping a friend slides the panel up, dims the rest and asks the
 * server for that user's score and rank. The fields mShowingHistoryForId, mHistoryPopupVisible and
 * mServerRequestInProgress track the selected friend, whether the popup is open, and the pending
 * request.
 */
package com.drarivex.game.playalong.shared;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.game.R;
import com.drarivex.game.engine.requests.RequestUserScore;
import com.drarivex.game.engine.requests.RequestUserScoreListener;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventJson.EventFriends;
import com.drarivex.game.engine.types.UserScoreJson;
import com.drarivex.game.playalong.GameController.StatusPanelType;
import com.drarivex.game.playalong.friends.DualChoiceDrawable;
import com.drarivex.game.playalong.friends.FriendListAdapter;
import com.drarivex.game.playalong.friends.FriendListItem;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.lucasr.twowayview.TwoWayView;

public class FriendsPanel extends RelativeLayout
        
{

    private FrameLayout mPlayerLayout;
    private FriendListItem mPlayerItem;



    protected GameFragment mParent;

    /**
     * Null until setPanelType is called; a null value takes setPanelType's last branch and hides
     * the friends list.
     */
    private StatusPanelType mViewType;
    private int mAvatarHeightAndWidth;
    /**
     * True on screens denser than the baseline density of 1.0, and passed on when building the
     * sized avatar URL.
     */
    private Boolean mUseBiggerTwitterAvatar = false;
    private FriendListAdapter mFriendsListAdapter;
    /**
     * Replaced with a new list on every serverUpdate, never appended to.
     */
    protected List<EventFriends> mFriendPool;
    private EventFriends mPlayer;
    private RelativeLayout mFriendsLayout;

    private View mDimmedClickCatcher;

    private UserScoreJson mServerResult;
    private RequestUserScore mServerRequest;
    /**
     * Holds only the most recently created callback; older callbacks compare themselves to it and
     * ignore their results.
     */
    private RequestUserScoreListener mRequestHandler;
    /**
     * Pixel distance by which the friends and history layouts sit pushed down while the popup is
     * closed; showHistoryPopup animates them back to zero.
     */
    private int mSocialScoreHeight;
    private TextView mPlayerScore;
    private TextView mPlayerName;
    private TextView mPlayerRank;
    /**
     * An empty string means no friend is selected.
     */
    private String mShowingHistoryForId = "";
    /**
     * While true, further history requests for the same user are dropped, not queued.
     */
    private boolean mServerRequestInProgress = false;
    private String mRequestedUserId;
    private ImageView mPlayerStar;
    private RelativeLayout 	mHistoryLayout;
    private boolean mHistoryPopupVisible = false;
    private TwoWayView mFriendsListView;


    /**
     * The adapter exists only after onFinishInflate, so calling this earlier sets the parent here
     * but never passes it to the adapter.
     */
    public void setParent(GameFragment parent) {
        this.mParent = parent;
        if (mFriendsListAdapter != null){
            mFriendsListAdapter.setParent(parent);
        }
    }

    public FriendsPanel(Context context) {
        this(context, null, 0);
    }

    public FriendsPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FriendsPanel(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * In the layout editor this returns before any lookup, so every view field stays null there.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }

        final Resources res = getContext().getResources();
        // getDimension returns pixels as a float, and the cast drops any fraction.
        mAvatarHeightAndWidth = (int) res.getDimension(R.dimen.social_bar_avatar_width);
        mUseBiggerTwitterAvatar = (res.getDisplayMetrics().density > 1.0);
        mSocialScoreHeight = res.getDimensionPixelSize(R.dimen.social_bar_score_height);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        mFriendsLayout = (RelativeLayout) findViewById(R.id.friends_layout);


        mPlayerLayout = (FrameLayout) findViewById(R.id.layout_player);

        FrameLayout playerAvatarLayout = (FrameLayout) findViewById(R.id.layout_player_avatar);
        mPlayerItem = (FriendListItem) inflater.inflate(R.layout.frag_friend_item, this, false);
        playerAvatarLayout.addView(mPlayerItem.getRootView());
        // Taps on the player's own area open the profile only once a parent fragment is set.
        mPlayerLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mParent != null) {
                    mParent.showPlayerProfile();
                }
            }
        });

        mFriendsListAdapter = new FriendListAdapter(getContext());

        mFriendsListView = (TwoWayView)findViewById(R.id.friends_container);
        mFriendsListView.setLongClickable(false);
        mFriendsListView.setAdapter(mFriendsListAdapter);
        mFriendsListView.setHorizontalScrollBarEnabled(false);
        // While the popup is open any list tap only closes it, so switching to another friend
        // takes two taps.
        mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mHistoryPopupVisible) {
                    hideHistoryPopup();
                } else {
                    selectFriendItem(position);
                }

            }
        });
        // setPanelType would have failed before the lookups above, so mViewType is still null here
        // and the friends layout is hidden until a type is set.
        setPanelType(mViewType);

        mHistoryLayout = (RelativeLayout) findViewById(R.id.history_popup);

        // Slide the friends and history views down so only the top part is visible
        mFriendsLayout.setTranslationY(mSocialScoreHeight);
        mHistoryLayout.setTranslationY(mSocialScoreHeight);
        mPlayerName = (TextView) findViewById(R.id.text_name);
        mPlayerStar = (ImageView) findViewById(R.id.score_star);
        mPlayerScore = (TextView) findViewById(R.id.text_score);
        mPlayerRank = (TextView) findViewById(R.id.text_rank);
        mDimmedClickCatcher = findViewById(R.id.dimmed_click_catcher);

    }

    /**
     * Both friend types show the list and differ only in the adapter's dual-rater style; any other
     * type uses INVISIBLE, which keeps the layout's space.
     */
    public void setPanelType(StatusPanelType type){
        mViewType = type;
        if (mViewType == StatusPanelType.FRIENDS) {
            mFriendsLayout.setVisibility(View.VISIBLE);
            mFriendsListAdapter.setDualRaterStyle(false);
        } else if (mViewType == StatusPanelType.DUAL_RATER_FRIENDS) {
            mFriendsLayout.setVisibility(View.VISIBLE);
            mFriendsListAdapter.setDualRaterStyle(true);
        } else {
            mFriendsLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Returns a copy of the given map without the current user.
     */
    private HashMap<String, EventFriends> removeMeFromFriends(HashMap<String, EventFriends> friendsMap) {
        // Removing from a copy leaves the caller's map untouched. The entries are the same
        // objects, not clones. A null map gives null.
        if (friendsMap == null) return null;
        HashMap<String, EventFriends> hashMap = new HashMap<>();
        hashMap.putAll(friendsMap);
        // Removing through the values iterator deletes the whole map entry and avoids a
        // concurrent-modification error.
        Iterator<EventFriends> friends = hashMap.values().iterator();
        while (friends.hasNext()) {
            EventFriends friend = friends.next();
            if (friend.me) {
                friends.remove();
            }
        }
        return hashMap;
    }

    /**
     * An empty stored avatar URL falls back to the default avatar; otherwise a square URL sized to
     * the avatar dimension is requested.
     */
    public void updatePlayer(){
        String player_avatar = GameUtils.getDrarivexUserAvatarUrl();
        if (player_avatar.length() > 0) {
            mPlayerItem.updateAvatarImage(GameUtils.getSizedAvatarUrl(player_avatar, mUseBiggerTwitterAvatar,
                mAvatarHeightAndWidth, mAvatarHeightAndWidth));
        }
        else {
            mPlayerItem.setDefaultAvatar();
        }
    }

    /**
     * Returns an empty list when the result has no polls or when either the friends map or the
     * users map is missing. The entries themselves are modified, since their friend flag is
     * overwritten, so the objects in the result change too. For friends {a, me} and users {b, c}
     * the pool is [a, b, c], with a flagged as a friend. The order inside each group follows
     * HashMap iteration. The initial capacity of 20 is not a limit.
     */
    private List<EventFriends> generateFriendsPool(EventJson result) {
        List<EventFriends> friendPool = new ArrayList<>(20);

        if (result.data.polls != null) {
            HashMap<String, EventFriends> friendsMap = removeMeFromFriends(result.getFriends());
            HashMap<String, EventFriends> usersMap = result.getUsers();
            // Stores the player's avatar and name globally, then redraws the avatar and its
            // border, which needs mParent to be set.
            mPlayer = result.getMe();
            if (mPlayer != null) {
                GameUtils.setDrarivexUserAvatarUrl(mPlayer.avatar_url);
                GameUtils.setDrarivexUserName(mPlayer.name);
                updatePlayer();
                updatePlayerBorder();
            }
            if (friendsMap != null && usersMap != null) {
                Iterator<EventFriends> friends = friendsMap.values().iterator();
                Iterator<EventFriends> users = usersMap.values().iterator();
                while (friends.hasNext()) {
                    EventFriends friend = friends.next();
                    friend.friend = true;
                    friendPool.add(friend);
                }

                while (users.hasNext()) {
                    EventFriends user = users.next();
                    user.friend = false;
                    friendPool.add(user);

                }
            }
        }
        return friendPool;
    }

    /**
     * Update the social list
     * 
     * @param result the updated JSON from the API
     */
    public void serverUpdate(EventJson result, int pollIndex) {
        // A new list is built rather than the old one cleared, so the adapter gets a fresh
        // reference on each update.
        mFriendPool = new ArrayList<>();
        List<EventFriends> friendsPool = generateFriendsPool(result);
        mFriendPool.addAll(friendsPool);
        if (mFriendsListAdapter != null){
            mFriendsListAdapter.updateFriendPool(mFriendPool);
        }
    }

    /**
     * In dual-rater mode the parent is asked for border resources for choice indexes 0 and 1, one
     * for each half; otherwise only index 0 is used.
     */
    private void updatePlayerBorder() {
        if (mViewType == StatusPanelType.DUAL_RATER_FRIENDS){
            int colorLeft = mParent.getBorderResourceForFriend(mPlayer, 0);
            int colorRight = mParent.getBorderResourceForFriend(mPlayer, 1);
            mPlayerItem.setDualBorderColor(colorLeft, DualChoiceDrawable.Orientation.LEFT);
            mPlayerItem.setDualBorderColor(colorRight, DualChoiceDrawable.Orientation.RIGHT);
        }else {
            int border_resource = mParent.getBorderResourceForFriend(mPlayer, 0);
            setUsersAvatarBorder(border_resource);
        }

    }

    public void setUsersAvatarBorder(int border_resource) {
        mPlayerItem.setImageBorderColor(border_resource);
    }

    public void setUsersAvatarDualBorder(int colorLeft, int colorRight ) {
        mPlayerItem.setDualBorderColor(colorLeft, DualChoiceDrawable.Orientation.LEFT);
        mPlayerItem.setDualBorderColor(colorRight, DualChoiceDrawable.Orientation.RIGHT);
    }

    /**
     * Ids are compared ignoring case, so a repeat tap on the selected friend clears the selection
     * and closes the popup. hideHistoryPopup also resets mShowingHistoryForId to empty.
     */
    private void selectFriendItem(int position) {
        EventFriends friend = mFriendsListAdapter.getItem(position);
        if (mShowingHistoryForId.equalsIgnoreCase(friend.id)) {
            // selected the same friend again, so hide the popup
            mShowingHistoryForId = "";
            hideHistoryPopup();
            mFriendsListAdapter.setFriendGraphicSelected("");
        } else {
            mShowingHistoryForId = friend.id;
            showHistoryPopup(friend.id, friend.name);
            mFriendsListAdapter.setFriendGraphicSelected(friend.id);
        }
    }


    public void updateLoginStates(boolean logged_fb, boolean logged_twitter) {
    }

    /**
     * The visible flag is set first so list taps during the animation close the popup. The name
     * appears at once, while the score, star and rank stay hidden until the request answers.
     */
    public void showHistoryPopup(String userid, String name) {
        mHistoryPopupVisible = true;
        requestHistoryFromServer(OAuthController.getInstance().Consumer(), userid);
        setPlayerDetails(name);
        mPlayerItem.animate().alpha(0.5f);
        // The click catcher fades in behind the popup, and any tap on it closes the popup.
        mDimmedClickCatcher.animate().alpha(1.0f);
        mFriendsLayout.animate().translationY(0);
        mHistoryLayout.animate().translationY(0);

        mDimmedClickCatcher.setClickable(true);
        mDimmedClickCatcher.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideHistoryPopup();
            }
        });

        // Disable click of player avatar while the popup is shown.
        mPlayerLayout.setClickable(false);

    }

    /**
     * Reverses each step of showHistoryPopup and clears the highlight. A request still in flight
     * is not cancelled, and its callback still fills in the score and rank views.
     */
    public void hideHistoryPopup() {
        mHistoryPopupVisible = false;
        mPlayerItem.animate().alpha(1.0f);
        mDimmedClickCatcher.animate().alpha(0.0f);
        mFriendsLayout.animate().translationY(mSocialScoreHeight);
        mHistoryLayout.animate().translationY(mSocialScoreHeight);
        mDimmedClickCatcher.setClickable(false);
        mShowingHistoryForId = "";
        mFriendsListAdapter.setFriendGraphicSelected("");

        // Re-enable click of player to display player's profile
        mPlayerLayout.setClickable(true);
    }

    /**
     * A request is skipped only while one is already pending for the same user, ignoring case.
     * Asking for a different user starts a new request whose callback replaces mRequestHandler.
     * For example, with user A pending and B then requested, A's late answer is ignored and the
     * in-progress flag stays true until B's answer arrives.
     */
    public void requestHistoryFromServer(CommonsHttpOAuthConsumer consumer, String userid) {
        if (!mServerRequestInProgress || !userid.equalsIgnoreCase(mRequestedUserId)) {
            mServerRequestInProgress = true;
            mRequestedUserId = userid;
            mRequestHandler = new RequestUserScoreListener() {

                public void doUserScoreUpdate(UserScoreJson jsonObject) {
                    if (mRequestHandler != this) {
                        return;
                    }
                    mServerResult = jsonObject;
                    mServerRequestInProgress = false;
                    // Score and rank must both be present; otherwise the same fallback pair as the
                    // error path is shown.
                    if (mServerResult != null && mServerResult.score != null
                            && mServerResult.rank != null) {
                        showPlayerScoreAndRank(mServerResult.score, mServerResult.rank);
                    } else {
                        showPlayerScoreAndRank(0, 999999);
                    }
                }

                public void doUserScoreError() {
                    if (mRequestHandler != this) {
                        return;
                    }
                    mServerRequestInProgress = false;
                    showPlayerScoreAndRank(0, 999999);

                }
            };
            mServerRequest = new RequestUserScore(mRequestHandler);
            mServerRequest.getUserScore(userid, consumer);
        }

    }

    /**
     * The star, score and rank fade out so the previous friend's values are not seen next to the
     * new name; showPlayerScoreAndRank fades them back in.
     */
    public void setPlayerDetails(String text) {
        mPlayerName.setText(text);
        mPlayerStar.animate().alpha(0.0f);
        mPlayerScore.animate().alpha(0.0f);
        mPlayerRank.animate().alpha(0.0f);
    }

    /**
     * The score uses the plain ordinal formatter and the rank uses the formatter that adds a
     * suffix, and all three views are faded back to full opacity.
     */
    private void showPlayerScoreAndRank(int score, int rank) {
        mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(score));
        mPlayerScore.animate().alpha(1.0f);
        mPlayerStar.animate().alpha(1.0f);

        String value = GameUtils.createFormattedOrdinalNumberWithSuffix(rank);
        mPlayerRank.setText(value);
        mPlayerRank.animate().alpha(1.0f);
    }
}
