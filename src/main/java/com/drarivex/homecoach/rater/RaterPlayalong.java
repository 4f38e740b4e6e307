/*
 * Shows one rater round: a header with contestant name, title, subtitle and circular avatar, the
 * player's score, and an embedded Rater widget whose votes go back through the parent controller.
 * attachView binds the widgets once, guarded by mViewSetup, and onDestroyView resets that flag so
 * the next attach binds again. Each server event is compared with the previous one; the header is
 * redrawn and analytics logged only for a new state, poll or reveal result, while the score and
 * the Rater are updated on every accepted event.
 */
package com.drarivex.homecoach.rater;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.utils.DJ;
import com.drarivex.game.playalong.GameSubViewBase;
import com.drarivex.gamecards.ui.activities.ScoreboardActivity;
import com.drarivex.gamecards.ui.fragments.GameCardsFragment;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.shared.Rater;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.ui.utils.CircleTransform;

public class RaterPlayalong extends GameSubViewBase implements Rater.OnRaterInteractionListener {
    private TextView mRaterTitle = null;
    private TextView mRaterSubtitle = null;
    private TextView mContestantName = null;
    private ImageView mAvatar = null;
    /**
     * Created only when the parent has an activity; otherwise it stays null and safeServerUpdate
     * skips the widget.
     */
    private Rater mRater;
    private TextView mPlayerScore = null;
    /**
     * Set at the end of attachView and cleared in onDestroyView, so repeated attach calls keep the
     * existing bindings.
     */
    private boolean mViewSetup = false;
    /**
     * The last event that reached the end of safeServerUpdate; it tells a repeat of the current
     * poll or reveal from a new one.
     */
    private EventJson mLastEvent = null;

    @Override
    protected int getLayoutResID() {
        return R.layout.homecoach_rater;
    }

    @Override
    public void attachView(View v) {
        if (!mViewSetup) {
            mRaterTitle = (TextView) v.findViewById(R.id.homecoach_title);
            mRaterSubtitle = (TextView) v.findViewById(R.id.text_subtitle);
            mContestantName = (TextView) v.findViewById(R.id.text_artist_name);
            mAvatar = (ImageView) v.findViewById(R.id.contestant_avater);
            mPlayerScore = (TextView) v.findViewById(R.id.your_score_points);

            final LinearLayout scoreLayout = (LinearLayout) v.findViewById(R.id.player_score_layout);
            if(scoreLayout != null) {
                scoreLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // open the scoreboard activity
                        final int requestCode = GameCardsFragment.GameRequestCode.REQUEST_PLAY_NOW.getValue();
                        // The scoreboard opens only while the parent is attached to an activity,
                        // started for a result with the play-now request code so the result
                        // returns to that activity.
                        if(mParent.getActivity() != null) {
                            final Activity mCurrentActivity = mParent.getActivity();
                            final Intent intent = new Intent(mCurrentActivity, ScoreboardActivity.class);
                            mCurrentActivity.startActivityForResult(intent, requestCode);
                        }

                    }
                });
            }

            ImageView background = (ImageView) v.findViewById(R.id.contestant_background);
            if (background != null) {
                // background img
                Picasso.with(AppContextProvider.getContext())
                        .load(R.drawable.artist_background_avatar)
                        .transform(new CircleTransform())
                        .into(background);
            }

            // Set up the Rater
            if (mParent.getActivity() != null) {
                LayoutInflater inflater = (LayoutInflater) mParent.getActivity().getLayoutInflater();
                // The Rater inflates into rater_container and this object becomes its listener,
                // receiving onRaterVote and setUserAvatarBorderForPoll.
                mRater = new Rater();
                FrameLayout parentView = (FrameLayout)v.findViewById(R.id.rater_container);
                if ((parentView != null) && (mRater != null)) {
                    mRater.createRater(inflater, parentView);
                    mRater.setListener(this);
                }
            }

            // On tablets two decorative views are made visible; each is skipped if the layout
            // lacks it.
            if (Utils.isTablet()) {
                View spotView = v.findViewById(R.id.tablet_spotlights);
                if (spotView != null)
                    spotView.setVisibility(View.VISIBLE);
                spotView = v.findViewById(R.id.tablet_blurred_chairs);
                if (spotView != null)
                    spotView.setVisibility(View.VISIBLE);
            }

            mViewSetup = true;
        }
    }

    @Override
    public void doAnimateViewIn() {

    }

    @Override
    public void onDestroyView() {
        mContestantName = null;
        mAvatar = null;
        mRaterSubtitle = null;
        if (mRater != null) {
            // Detaching the listener stops the discarded Rater from calling back into this object.
            mRater.setListener(null);
            mRater = null;
        }
        // Custom sounds are unloaded each time this view is torn down.
        DJ.getDJ().unloadCustomSounds();
        // Resetting the flag makes the next attachView look up every widget again.
        mViewSetup = false;
    }

    @Override
    public void safeServerUpdate(EventJson result) {

        if (result != null && result.state != null) {
            String image_url = "";
            // Only "rater_reveal", ignoring case, selects the reveal branch; any other state is
            // handled as a live poll.
            Boolean bIsReveal = result.state.equalsIgnoreCase("rater_reveal");

            boolean bRedraw = true;

            // Redraw is skipped only when the state is unchanged and the identifier matches: two
            // "rater" events for poll 7 redraw once, and two reveals of result 3 also redraw once.
            // A stored reveal event always has a non-null first result, since the reveal branch
            // returns before storing otherwise.
            if ((mLastEvent != null) && (mLastEvent.state != null) && mLastEvent.state.equals(result.state)) {
                // This is an update to the current event.
                if (!bIsReveal && (result.getPollID(0) == mLastEvent.getPollID(0))) {
                    bRedraw = false;
                } else if (bIsReveal && (result.data != null) && (result.data.results != null)
                        && (result.data.results.length > 0) && (result.data.results[0] != null)
                        && (result.data.results[0].id == mLastEvent.data.results[0].id)) {
                    bRedraw = false;
                }
            }
            if (bRedraw) {
                if (bIsReveal) {
                    // Logged only when the reveal is redrawn, so a repeated reveal is counted
                    // once.
                    EchoAnalytics.getInstance().logBlindRaterReveal();
                    // Missing reveal data ends the update early, so mLastEvent, the score and the
                    // Rater keep their previous event.
                    if (result.data == null)
                        return;
                    if (result.data.results == null || result.data.results.length == 0)
                        return;
                    if (result.data.results[0] == null)
                        return;

                    EventJson.EventResult revealResult = result.data.results[0];

                    // The reveal shows the first result's question as the contestant name.
                    if (mContestantName != null) {
                        mContestantName.setText(revealResult.question);
                    }
                    if (revealResult.data != null) {
                        if (!revealResult.data.rater_image.isEmpty()) {
                            image_url = revealResult.data.rater_image;
                        }
                        // An empty title falls back to the default rater title string, and an
                        // empty subtitle hides the subtitle view.
                        if (mRaterTitle != null) {
                            if (!revealResult.data.title.isEmpty()) {
                                mRaterTitle.setText(revealResult.data.title);
                            } else {
                                mRaterTitle.setText(R.string.rater_title);
                            }
                        }
                        if (mRaterSubtitle != null) {
                            if (!revealResult.data.subtitle.isEmpty()) {
                                mRaterSubtitle.setText(revealResult.data.subtitle);
                                mRaterSubtitle.setVisibility(View.VISIBLE);
                            } else {
                                mRaterSubtitle.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    EchoAnalytics.getInstance().logBlindRater();
                    // Only the first poll of the event is shown; without one the update ends
                    // before mLastEvent is replaced.
                    EventPollJson poll = result.getPoll(0);
                    if (poll == null)
                        return;
                    if (mContestantName != null) {
                        mContestantName.setText(poll.question);
                    }
                    if (poll.data != null) {
                        // A missing or empty image leaves image_url empty, which selects the
                        // generic avatar below.
                        if (poll.data.rater_image != null && !poll.data.rater_image.isEmpty()) {
                            image_url = poll.data.rater_image;
                        }
                        if (mRaterTitle != null) {
                            if (poll.data.title != null && !poll.data.title.isEmpty()) {
                                mRaterTitle.setText(poll.data.title);
                            } else {
                                mRaterTitle.setText(R.string.rater_title);
                            }
                        }
                        if (mRaterSubtitle != null) {
                            if (poll.data.subtitle != null && !poll.data.subtitle.isEmpty()) {
                                mRaterSubtitle.setText(poll.data.subtitle);
                                mRaterSubtitle.setVisibility(View.VISIBLE);
                            } else {
                                mRaterSubtitle.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                if (mAvatar != null) {
                    // A non-empty URL is loaded at the large avatar size with a 1:1 ratio;
                    // otherwise the bundled generic avatar is resized to that same dimension. Both
                    // are cropped to a circle.
                    if (image_url.length() > 0) {
                        Picasso.with(AppContextProvider.getContext())
                                .load(ParamStringUtils.createParamUrl(image_url, mAvatar.getResources().getDimensionPixelSize(R.dimen.playalong_large_avatar_size),
                                        ParamStringUtils.ImageRatio.RATIO_1TO1))
                                .transform(new CircleTransform())
                                .into(mAvatar);
                    } else {
                        Picasso.with(AppContextProvider.getContext())
                                .load(R.drawable.artist_generic_avatar)
                                .resizeDimen(R.dimen.playalong_large_avatar_size, R.dimen.playalong_large_avatar_size)
                                .transform(new CircleTransform())
                                .into(mAvatar);
                    }
                }
            }

            // Stored even when the header was not redrawn, so the next comparison is always
            // against the newest event.
            mLastEvent = result;

            // Runs on every accepted event, not only on redraws.
            GameUtils.getAnimatedScoreIfNew(mPlayerScore);

            if (mRater != null) {
                // The Rater gets every accepted event, repeated polls included, so its own state
                // can follow updates.
                mRater.safeServerUpdate(result);
            }
        }
    }

    @Override
    public void onRaterVote(String link, int vote) {
        if (mParent != null) {
            // Passes the Rater's vote and its link unchanged to the parent controller.
            mParent.voteOnNumericPoll(link, vote);
        }
    }

    @Override
    public void setUserAvatarBorderForPoll(Integer votingValue, int pollIndex) {
        if (mParent != null) {
            // The voting value becomes a colour through the parent's mapping; with RaterController
            // as parent, 60 gives yellow and 0 keeps the base colour.
            mParent.setUsersAvatarBorder(mParent.getFriendCircleColorForValue(votingValue));
        }
    }

}
