/*
 * Custom row view for one recent challenge. After inflation it caches its child views and wires
 * two buttons to a ChallengeBackListener. setDetails fills the row from a GameRecentChallengesJson
 * and stores the item, so both click handlers act on the item bound last. The row shows the
 * challenger's name and round avatar, a win, lose or draw ribbon from the two scores, the score,
 * and a day-plus-month date parsed from the item's time string. Nothing is filled until
 * onFinishInflate has run outside edit mode.
 */
package com.drarivex.gamecards.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.ui.listeners.ChallengeBackListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecentChallengesItem extends FrameLayout {

    private ImageView mImage;
    private TextView mName;
    private TextView mTextScore;
    private TextView mDatePrefix;
    private TextView mDateValue;

    private ImageView mImageRibbonWin;
    private ImageView mImageRibbonLose;
    private ImageView mImageRibbonDraw;
    private ImageView mButtonChallengeBack;
    private RelativeLayout mButtonViewChallenge;

    /**
     * Context given at construction; Picasso loads use it.
     */
    private Context mContext;

    /**
     * Last bound item, read by both click handlers; null until setDetails runs.
     */
    private GameRecentChallengesJson mChallengeData = null;
    private ChallengeBackListener mListener = null;

    public RecentChallengesItem(Context context) {
        this(context, null);
    }

    public RecentChallengesItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentChallengesItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The listener may be set before or after binding; clicks made while it is null are ignored.
     */
    public void setListener(ChallengeBackListener l) {
        mListener = l;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor no children are looked up, so mName stays null and setDetails skips
        // everything.
        if (!isInEditMode()) {

            mImage = (ImageView)findViewById(R.id.avatar);
            mName = (TextView)findViewById(R.id.text_name);

            mDatePrefix = (TextView)findViewById(R.id.text_date_prefix);
            mDateValue = (TextView)findViewById(R.id.text_date_value);

            mButtonChallengeBack = (ImageView)findViewById(R.id.image_challenge_back);
            mButtonChallengeBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.userChallengeBackOpponent(mChallengeData.challenger);
                    }
                }
            });

            mButtonViewChallenge = (RelativeLayout)findViewById(R.id.button_view_challenge);
            mButtonViewChallenge.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.userViewOpponentReplay(mChallengeData);
                    }
                }
            });

            mImageRibbonWin = (ImageView)findViewById(R.id.image_ribbon_win);
            mImageRibbonLose = (ImageView)findViewById(R.id.image_ribbon_lose);
            mImageRibbonDraw = (ImageView)findViewById(R.id.image_ribbon_draw);

            mTextScore = (TextView)findViewById(R.id.text_score);
            mButtonViewChallenge = (RelativeLayout)findViewById(R.id.button_view_challenge);
        }
    }

    public void setDetails(GameRecentChallengesJson item) {
        // mName marks that inflation has finished; the other views are assumed to be found along
        // with it.
        if (mName != null) {

            if (item.challenge_available) {
                mButtonChallengeBack.setVisibility(View.VISIBLE);
            }
            else {
                mButtonChallengeBack.setVisibility(View.GONE);
            }
            // the button's word shows and hides with it
            findViewById(R.id.challenge_back_label).setVisibility(mButtonChallengeBack.getVisibility());

            // Without a replay the view button is disabled and drawn at half opacity; with one it
            // is restored to full opacity.
            if (item.replay_available) {
                mButtonViewChallenge.setEnabled(true);
                mButtonViewChallenge.setAlpha(1.0f);
            }
            else {
                mButtonViewChallenge.setEnabled(false);
                mButtonViewChallenge.setAlpha(0.5f);
            }

            mChallengeData = item;

            if (item.challenger.name != null && !item.challenger.name.isEmpty()) {
                mName.setText(item.challenger.name);
            }
            else {
                mName.setText(getResources().getString(R.string.default_player_name));
            }

            // Uses the same resize path as the match header, but passes false as the flag.
            if (item.challenger.avatar_url != null && !item.challenger.avatar_url.isEmpty()) {

                int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);
                String resized_url = ParamStringUtils.createParamUrl(item.challenger.avatar_url, avatar_size, avatar_size);
                resized_url = GameUtils.getSizedAvatarUrl(resized_url, false, avatar_size, avatar_size);

                Picasso.with(mContext)
                        .load(resized_url)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(mImage);
            }
            else {
                Picasso.with(mContext)
                        .load(R.drawable.player_generic_avatar)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(mImage);
            }

            // All three ribbons are hidden first, so exactly one is visible afterwards whatever
            // the previous binding showed.
            mImageRibbonWin.setVisibility(GONE);
            mImageRibbonLose.setVisibility(GONE);
            mImageRibbonDraw.setVisibility(GONE);

            // The viewer's score comes from opponent_score and the other side's from
            // challenger_score. For example, 4 against 6 shows the lose ribbon, 6 against 4 shows
            // win, and 5 against 5 shows draw.
            int player_score = item.opponent_score;
            int opponent_score = item.challenger_score;

            if (player_score < opponent_score) {
                mImageRibbonLose.setVisibility(VISIBLE);
            }
            else if (opponent_score < player_score) {
                mImageRibbonWin.setVisibility(VISIBLE);
            }
            else {
                mImageRibbonDraw.setVisibility(VISIBLE);
            }

            mTextScore.setText(String.valueOf(item.opponent_score));


            // The pattern needs a literal T between date and time and has no zone; Locale.US keeps
            // parsing independent of the device language.
            SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US);

            // If parsing fails the date text is left empty.
            Date convertedDate = new Date();
            try {
                convertedDate = dateFormatFrom.parse(item.time);
            } catch (ParseException e) {
                e.printStackTrace();
                mDateValue.setText("");
                // Returning here leaves the date text empty, while every view above is already
                // bound.
                return;
            }

            // getDate gives the day of the month in the device time zone, which is also the zone
            // the parse used.
            int day = convertedDate.getDate();

            // This formatter uses the default locale, so the month abbreviation follows the device
            // language.
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM");
            final String monthName = monthDateFormat.format(convertedDate.getTime());

            // The text is the day number, the suffix GameUtils returns for it, a space and the
            // month abbreviation.
            final String txt_date = String.valueOf(day) + GameUtils.findOrdinalSuffixOf(day) + " " + monthName;
            mDateValue.setText(txt_date);
        }
    }
}
