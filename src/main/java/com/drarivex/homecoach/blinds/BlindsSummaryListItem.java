/*
 * One row of the Blinds summary list, inflated from XML, with its child views looked up in
 * onFinishInflate. It also builds a PeopleRater graphic inside its container there, so
 * setResultDetails can only be called after inflation has finished. setResultDetails fills the row
 * for one contestant: the name, an avatar in during mode, the percent and rater coloured green for
 * turned or red for not turned, and the optional section header and divider. Adapters recycle
 * rows, so each call sets the visibility of both headers and of the divider on every branch, which
 * clears whatever an earlier contestant left.
 */
package com.drarivex.homecoach.blinds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.homecoach.R;
import com.drarivex.homecoach.shared.PeopleRater;
import com.drarivex.homecoach.shared.PeopleRaterPerson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.utils.CircleTransform;

public class BlindsSummaryListItem extends RelativeLayout {

    /**
     * Stays null in the layout editor, where onFinishInflate returns early.
     */
    private PeopleRater mPeopleRater = null;

    private TextView mTextContestantName;
    private TextView mTextPercent;

    private TextView mTurnedHeader;
    private TextView mDidntTurnHeader;
    private View mDivider;
    private ImageView mContestantAvatar;
    private Space mTabPreviewLeftIndent;
    private Space mTabPreviewRightIndent;

    private Context mContext;
    /**
     * Square avatar edge in whole pixels, used for the size parameters of the head image URL.
     */
    private int mAvatarSize;

    public BlindsSummaryListItem(Context context) {
        this(context, null, 0);
    }

    /**
     * The layout inflater uses this constructor; like the others, it passes on to the
     * three-argument form.
     */
    public BlindsSummaryListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlindsSummaryListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Kept for the Picasso loads and colour lookups in setResultDetails.
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor no child views are bound and no rater is created.
        if (isInEditMode()) {
            return;
        }

        mTextContestantName = (TextView) findViewById(R.id.text_contestant);
        mTextPercent = (TextView) findViewById(R.id.text_percent_same);
        mDivider = findViewById(R.id.divider);

        mTurnedHeader = (TextView) findViewById(R.id.turned_header);
        mDidntTurnHeader = (TextView) findViewById(R.id.didnt_turn_header);

        mContestantAvatar = (ImageView) findViewById(R.id.contestant_avatar);
        mTabPreviewLeftIndent = (Space) findViewById(R.id.preview_indent_left);
        mTabPreviewRightIndent = (Space) findViewById(R.id.preview_indent_right);

        if (!isInEditMode()) {
            // the people rater is created inside its container
            RelativeLayout people_container = (RelativeLayout) findViewById(R.id.peoplerater_container);

            mPeopleRater = new PeopleRater();
            LayoutInflater context_inflater = (LayoutInflater) AppContextProvider.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Starts with green-grey colours; setResultDetails switches them to green or red for
            // each row.
            mPeopleRater.createRater(context_inflater,
                    PeopleRaterPerson.PersonSpacing.SUMMARY,
                    PeopleRaterPerson.PersonColor.GREEN_GREY,
                    people_container);
        }

        mAvatarSize = AppContextProvider.getContext().getResources()
                .getDimensionPixelSize(R.dimen.blinds_summary_avatar_size);
    }

    /**
     * turned uses the same encoding as the adapters, where 0 means turned. pct_in is shown for
     * turned rows and pct_out for the rest; for example turned 0 with pct_in 62 shows a green
     * "62%" and sets the rater to 62. isPreview skips the avatar and shows the tablet indents.
     */
    public void setResultDetails(int turned, String name, String headImage, int pct_in, int pct_out, boolean enableDivider,
                                 boolean enableHeader, boolean isPreview) {

        mTextContestantName.setText(name);
        // Preview rows never touch the avatar, so its visibility is left as the layout set it.
        if (!isPreview && mContestantAvatar != null) {
            if (headImage != null && !headImage.isEmpty()) {
                Picasso.with(mContext)
                        .load(ParamStringUtils.createParamUrl(headImage, mAvatarSize, mAvatarSize))
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .into(mContestantAvatar);
            } else {
                // Cancels any load still pending for this recycled view, so that it cannot
                // overwrite the placeholder set on the next line.
                Picasso.with(mContext).cancelRequest(mContestantAvatar);
                mContestantAvatar.setImageResource(R.drawable.circle_black);
            }
            mContestantAvatar.setVisibility(View.VISIBLE);
        }
        // The indents exist only in the tablet layout; phones skip them even when the views are
        // found.
        if (Utils.isTablet() && mTabPreviewLeftIndent != null && mTabPreviewRightIndent != null) {
            mTabPreviewLeftIndent.setVisibility(isPreview ? View.VISIBLE : View.GONE);
            mTabPreviewRightIndent.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        }

        if (turned == 0) { // The user turned this on
            mTextPercent.setText(pct_in + "%");
            if (!isPreview) {
                // On this branch the rater colour depends only on whether the device is a tablet,
                // and the spacing stays SUMMARY.
                mPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.SUMMARY,
                        Utils.isTablet() ? PeopleRaterPerson.PersonColor.LARGE_GREEN_WHITE : PeopleRaterPerson.PersonColor.GREEN_WHITE);
            } else {
                mPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.SUMMARY,
                        Utils.isTablet() ? PeopleRaterPerson.PersonColor.LARGE_GREEN_WHITE : PeopleRaterPerson.PersonColor.GREEN_WHITE);
            }
            mTextPercent.setTextColor(mContext.getResources().getColor(R.color.text_green));
            mPeopleRater.setPercent(pct_in);
            if (mTurnedHeader != null && mDidntTurnHeader != null) {
                // Only the turned header can appear on this branch; the not-turned header is
                // always hidden so a recycled row cannot show both.
                if (enableHeader) {
                    mTurnedHeader.setVisibility(View.VISIBLE);
                    mDidntTurnHeader.setVisibility(View.GONE);
                    mTurnedHeader.setText(GameConfig.getInstance().getGameConfigJson().voiceYouTurnedFor);
                } else {
                    mTurnedHeader.setVisibility(View.GONE);
                    mDidntTurnHeader.setVisibility(View.GONE);
                }
            }
        } else { // user didn't turn it on
            mTextPercent.setText(pct_out + "%");
            if (!isPreview) {
                mPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.SUMMARY,
                        Utils.isTablet() ? PeopleRaterPerson.PersonColor.LARGE_RED_WHITE : PeopleRaterPerson.PersonColor.RED_WHITE);
            } else {
                mPeopleRater.updateSpacingAndColor(PeopleRaterPerson.PersonSpacing.SUMMARY,
                        Utils.isTablet() ? PeopleRaterPerson.PersonColor.LARGE_RED_WHITE : PeopleRaterPerson.PersonColor.RED_WHITE);
            }
            mTextPercent.setTextColor(mContext.getResources().getColor(R.color.game_red));
            mPeopleRater.setPercent(pct_out);
            if (mTurnedHeader != null && mDidntTurnHeader != null) {
                // Mirrors the turned branch: only the not-turned header can appear, with its text
                // from the game config.
                if (enableHeader) {
                    mDidntTurnHeader.setVisibility(View.VISIBLE);
                    mTurnedHeader.setVisibility(View.GONE);
                    mDidntTurnHeader.setText(GameConfig.getInstance().getGameConfigJson().voiceYouDidntTurnFor);
                } else {
                    mTurnedHeader.setVisibility(View.GONE);
                    mDidntTurnHeader.setVisibility(View.GONE);
                }
            }
        }

        if (mDivider != null) {
            // The adapter hides the divider on the last row and on the row just before the first
            // not-turned row.
            mDivider.setVisibility(enableDivider ? View.VISIBLE : View.GONE);
        }
    }

}
