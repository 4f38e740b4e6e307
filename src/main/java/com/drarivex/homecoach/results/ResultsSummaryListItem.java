/*
 * Shows one row of the results summary: a contestant's circular avatar and name, the player's own
 * rating and percentage, other players' rating and percentage, a through-or-out label, an optional
 * team header and a trailing divider. onFinishInflate caches the child views and loads the
 * circular avatar background, and it must have run before setResultDetails, which the adapter
 * calls each time it binds the row. Each displayed value is set on every bind, so a recycled row
 * keeps nothing from its previous contestant. setRatingBackground maps each percentage to a
 * coloured ribbon drawable, with top ribbons for the player and bottom ribbons for others.
 */
package com.drarivex.homecoach.results;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

public class ResultsSummaryListItem extends RelativeLayout
{
    private ImageView mContestantAvatar;
    private int mAvatarSize;
    private TextView mTextContestantName;
    private TextView mTextThroughOrOut;
    private TextView mTextYourRating;
    private TextView mTextYourPercentage;
    private TextView mTextOthersRating;
    private TextView mTextOthersPercentage;
    private TextView mTextCoachHeader;

    private View mDivider;
    /**
     * Context the row was created with, used for its Picasso loads.
     */
    private Context mContext;
    /**
     * All constructors chain to the three-argument one, so the context is stored on every path.
     */
    public ResultsSummaryListItem(Context context) {
        this(context, null, 0);
    }
    public ResultsSummaryListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ResultsSummaryListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // In the layout editor the lookups and image loads are skipped, so the fields stay null
        // there.
        if (!isInEditMode())
        {
            mContestantAvatar = (ImageView) findViewById(R.id.contestant_avatar);
            // The same pixel size is used for the background and the contestant image, so the two
            // circles line up.
            mAvatarSize = AppContextProvider.getContext().getResources().getDimensionPixelSize(R.dimen.results_summary_avatar_size);

            mTextContestantName = (TextView)findViewById(R.id.text_contestant);
            mTextThroughOrOut = (TextView)findViewById(R.id.through_or_out);
            mTextYourRating = (TextView)findViewById(R.id.your_rating);
            mTextYourPercentage = (TextView)findViewById(R.id.you_percentage_rating);
            mTextOthersRating = (TextView)findViewById(R.id.others_rating);
            mTextOthersPercentage = (TextView)findViewById(R.id.others_percentage_rating);
            mTextCoachHeader = (TextView)findViewById(R.id.coach_header);
            mDivider = findViewById(R.id.divider);

            // The background circle is the same for every contestant, so it is loaded once here
            // rather than on each bind.
            ImageView contestantAvatarBackground = (ImageView) findViewById(R.id.contestant_avatar_background);
            if (contestantAvatarBackground != null)
            {
                Picasso.with(mContext)
                        .load(R.drawable.artist_background_avatar)
                        .resize(mAvatarSize, mAvatarSize)
                        .transform(new CircleTransform())
                        .into(contestantAvatarBackground);
            }
        }
    }

    /**
     * A percentage gets a ribbon only when it lies in 0 to 100; values outside that range clear
     * the ribbon.
     */
    public void setResultDetails(Boolean showThroughOrOut,
                                 Boolean through,
                                 String contestantName,
                                 String contestantAvatar,
                                 int percentYouLiked,
                                 String yourRatingName,
                                 int percentOthersLiked,
                                 String othersRatingName,
                                 boolean showDivider,
                                 String teamName,
                                 Boolean showCoach )
    {
        // The name view is set without a null check, so the row layout must contain it.
        mTextContestantName.setText(contestantName);
        if (mContestantAvatar != null)
        {
            //If we have an image url, get the image from that
            if (contestantAvatar != null && !contestantAvatar.isEmpty())
            {
                String url = ParamStringUtils.createParamUrl(contestantAvatar, mAvatarSize, mAvatarSize);
                Picasso.with(mContext).load(url).
                        transform(new CircleTransform()).
                        resize(mAvatarSize, mAvatarSize).
                        centerCrop().into(mContestantAvatar);
            }
            else
            {
                Picasso.with(mContext).load(android.R.color.transparent).
                        transform(new CircleTransform()).
                        resize(mAvatarSize, mAvatarSize).
                        centerCrop().into(mContestantAvatar);
            }
        }

        if (mTextYourRating != null && mTextYourPercentage != null )
        {
            mTextYourRating.setText(yourRatingName);
            // Zero or negative hides the player's percentage; the adapter passes -100 when no
            // rating is stored.
            if (percentYouLiked <= 0)
            {
                mTextYourPercentage.setText(null);
            }
            else
            {
                mTextYourPercentage.setText(percentYouLiked + "%");
            }

            // The ribbon is set even when the text is blank: 0 still gets the red ribbon, while
            // -100 clears it.
            setRatingBackground(mTextYourPercentage, percentYouLiked, true);
        }

        if (mTextOthersRating != null && mTextOthersPercentage != null)
        {
            mTextOthersRating.setText(othersRatingName);
            // Only exactly zero hides the others' percentage; a negative value would still be
            // shown as text, with no ribbon.
            if (percentOthersLiked == 0)
            {
                mTextOthersPercentage.setText(null);
            }
            else
            {
                mTextOthersPercentage.setText(percentOthersLiked + "%");
            }

            setRatingBackground(mTextOthersPercentage, percentOthersLiked, false);
        }

        if (mTextThroughOrOut != null)
        {
            // Outside live results the label reads through in green when competition_state is "I"
            // and out in red otherwise; in live mode it is cleared.
            if (showThroughOrOut)
            {
                if (through)
                {
                    mTextThroughOrOut.setText(R.string.results_item_through);
                    mTextThroughOrOut.setTextColor(AppContextProvider.getContext().getResources().getColor(R.color.text_green));
                }
                else
                {
                    mTextThroughOrOut.setText(R.string.results_item_out);
                    mTextThroughOrOut.setTextColor(AppContextProvider.getContext().getResources().getColor(R.color.game_red));
                }
            }
            else
            {
                mTextThroughOrOut.setText(null);
            }
        }

        if (mDivider != null)
        {
            // Hidden dividers use GONE, so they take no space in the row.
            mDivider.setVisibility(showDivider?VISIBLE:GONE);
        }

        if (mTextCoachHeader != null)
        {
            mTextCoachHeader.setVisibility(showCoach?VISIBLE:GONE);
            // The header text is only filled for a non-empty team name. Otherwise it is cleared so a
            // recycled row does not keep its earlier text.
            if (showCoach && teamName != null && !teamName.isEmpty())
            {
                mTextCoachHeader.setText(String.format(mTextCoachHeader.getResources().getString(R.string.team_header), teamName));
            }
            else
            {
                mTextCoachHeader.setText(null);
            }
        }
    }

    private void setRatingBackground(TextView ratingView, int percentageValue, boolean top)
    {
        if (ratingView != null)
        {
            // -1 means no ribbon, and it stays so when the value is outside 0 to 100.
            int resId = -1;
            int ratingIndex = -1;

            if (percentageValue >= 0 && percentageValue <= 100)
            {
                // Bands are 25 wide: 24 is red, 25 orange, 50 yellow and 75 through 100 green, so
                // 45 lands in orange.
                if (percentageValue < 25) {
                    ratingIndex = 0;
                }
                else if (percentageValue < 50)
                {
                    ratingIndex = 1;
                }
                else if (percentageValue < 75)
                {
                    ratingIndex = 2;
                }
                else if (percentageValue <= 100)
                {
                    ratingIndex = 3;
                }
            }

            switch(ratingIndex)
            {
                case 0:
                    resId = top?R.drawable.top_red_rater_ribbon:R.drawable.bottom_red_rater_ribbon;
                    break;
                case 1:
                    resId = top?R.drawable.top_orange_rater_ribbon:R.drawable.bottom_orange_rater_ribbon;
                    break;
                case 2:
                    resId = top?R.drawable.top_yellow_rater_ribbon:R.drawable.bottom_yellow_rater_ribbon;
                    break;
                case 3:
                    resId = top?R.drawable.top_green_rater_ribbon:R.drawable.bottom_green_rater_ribbon;
                    break;
                default:
                    break;
            }

            if (resId != -1)
            {
                // Setting a background can replace the view's padding with the drawable's own, so
                // left and right padding are read first and reapplied, with top and bottom set to
                // zero.
                int padRight = ratingView.getPaddingRight();
                int padLeft = ratingView.getPaddingLeft();
                ratingView.setBackgroundResource(resId);
                ratingView.setPadding(padLeft, 0, padRight, 0);
            }
            else
            {
                // setBackground exists only from API 16, so older releases use
                // setBackgroundDrawable to clear the ribbon.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    ratingView.setBackgroundDrawable(null);
                }
                else
                {
                    ratingView.setBackground(null);
                }
            }
        }
    }
}
