/*
 * Shows one game card inside an inflated layout: the artist picture, name, team avatar and four
 * stat values, each stat also copied into a highlighted variant that one category can reveal.
 * Child views are looked up once in onFinishInflate. Callers then set the card and flags (shadow,
 * throbber, click-to-add, highlight), and updateUI redraws the views from that state. updateUI
 * runs by itself once after the first global layout pass and again whenever a caller invokes it;
 * setThrobberEnabled, setClickToAddVisible and setCard only store state for it. Detaching from the
 * window calls destroy, which cancels the picture load, stops the throbber and drops every view
 * reference, so later updateUI calls return without touching anything.
 */
package com.drarivex.gamecards.ui.items;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.shared.engine.ParamStringUtils;

/***
 * Card presents the information for a card: the artist image, name, team avatar and the
 * stats values, each of which has a highlighted variant that can be shown per category.
 */

public class CardItem extends FrameLayout {

    /**
     * Categories a stat can be highlighted for; NONE leaves all four highlighted containers
     * hidden.
     */
    public enum CardCategory {
        COACH_TURNS,
        HOMECOACH_TURNS,
        RATING,
        FOLLOWING,
        NONE
    }

    // View references
    private RelativeLayout mCardLayout, mCardFront, mCardBack;
    private ImageView mCardStatsBG;
    private ImageView mImage, mImageTeam, mImageUserTurnedFor;
    private TextView mTextArtistName, mTextArtistLabel;
    private LinearLayout mLayoutCardStats;
    private LinearLayout mLayoutCardStatsHi;
    private ThrobberItem mThrobber;
    /**
     * Plain stat value views; each has a highlighted twin below that updateUI fills with the same
     * number.
     */
    private TextView mTextCoachTurnsValue;
    private TextView mTextHomeCoachTurnsValue;
    private TextView mTextLatestRatingValue;
    private TextView mTextFollowingValue;
    private TextView mTextCoachTurnsHiValue;
    private TextView mTextHomeCoachTurnsHiValue;
    private TextView mTextLatestRatingHiValue;
    private TextView mTextFollowingHiValue;
    /**
     * Containers of the highlighted values; setCardHighlight makes at most one of them visible at
     * a time.
     */
    private FrameLayout mLayoutCoachTurnsHi;
    private FrameLayout mLayoutHomeCoachTurnsHi;
    private FrameLayout mLayoutLatestRatingHi;
    private FrameLayout mLayoutFollowingHi;
    private TextView mTextClickToAdd;
    private FrameLayout mCardShadow;
    private FrameLayout mLayoutAnchor;

    // Internal card data
    private GameCardJson mCard;

    // Dynamic state
    private boolean mGlobalLayout = false;
    /**
     * True once the picture for the current card has been requested; setCard clears it so the next
     * updateUI loads the new card's picture.
     */
    private boolean mImageRequested = false;

    /**
     * Used for every Picasso call; destroy sets it to null.
     */
    private Context mContext = null;
    /**
     * Remembered so updateUI can reapply it after filling the stats, and so a category set before
     * inflation still takes effect.
     */
    private CardCategory mHighlightCategory = CardCategory.NONE;
    /**
     * Stored only; updateUI shows the text while this is set and no card is present.
     */
    private boolean mShowClickToAdd = false;
    /**
     * Stored only; updateUI runs the throbber while this is set and no card is present.
     */
    private boolean mThrobberEnabled = false;
    /**
     * Shadow flag; updateUI forces it to true for an unplayable card, and it stays true until
     * setCardShadowed(false) is called.
     */
    private boolean mShadowed = false;


    public CardItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public CardItem(Context context) {
        this(context, null, 0);
        mContext = context;
    }

    public CardItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }


    /**
     * Tears the item down before the superclass detaches, so a removed item cancels its pending
     * picture load and stops the throbber animation.
     */
    @Override
    protected void onDetachedFromWindow() {

        // Call our own destructor
        destroy();

        super.onDetachedFromWindow();
    }


    /**
     * Resets both dynamic flags, cancels any picture request bound to the picture view and nulls
     * every view reference and the context. Afterwards updateUI returns at once because the
     * click-to-add view is null, setCardHighlight and the front, back and shadow setters skip
     * their view work, and every getter returns null.
     */
    public void destroy() {

        mGlobalLayout = false;
        mImageRequested = false;
        mCard = null;

        // Stops the animation before dropping the reference, since nothing can reach the throbber
        // once the field is null.
        if (mThrobber != null) {
            mThrobber.stopThrobberAnim();
            mThrobber = null;
        }

        mCardLayout = null;
        mCardFront = null;
        mCardBack = null;
        mCardStatsBG = null;
        mTextClickToAdd = null;
        mCardShadow = null;

        // Cancel first so Picasso does not deliver a bitmap into a view that is being removed.
        if (mImage != null) {
            Picasso.with(mContext).cancelRequest(mImage);
            removeView(mImage);
        }
        mImage = null;
        mImageUserTurnedFor = null;
        mImageTeam = null;
        mTextArtistName = null;
        mTextArtistLabel = null;
        mLayoutCardStats = null;
        mLayoutCardStatsHi = null;
        mTextCoachTurnsValue = null;
        mTextHomeCoachTurnsValue = null;
        mTextLatestRatingValue = null;
        mTextFollowingValue = null;
        mTextCoachTurnsHiValue = null;
        mTextHomeCoachTurnsHiValue = null;
        mTextLatestRatingHiValue = null;
        mTextFollowingHiValue = null;
        mLayoutCoachTurnsHi = null;
        mLayoutHomeCoachTurnsHi = null;
        mLayoutLatestRatingHi = null;
        mLayoutFollowingHi = null;
        mLayoutAnchor = null;
        mContext = null;
    }


    @Override
    protected void onFinishInflate() {

        // Call superclass implementation
        super.onFinishInflate();

        // Skip Android issues in design mode
        if (isInEditMode()) {
            // In the layout editor the lookups and listener are skipped, so every view field stays
            // null and updateUI returns early.
            return;
        }

        // Get references to everything that we need to access as a class variable

        mCardLayout = (RelativeLayout) findViewById(R.id.card_clickable_area);

        mCardFront = (RelativeLayout) findViewById(R.id.card_frontside);

        mCardBack = (RelativeLayout) findViewById(R.id.card_backside);

        mCardStatsBG = (ImageView) findViewById(R.id.card_stats_bg);

        mTextClickToAdd = (TextView) findViewById(R.id.text_click_to_add);
        // Only stores the flag; the text's visibility is first set when updateUI runs.
        setClickToAddVisible(false);

        mCardShadow = (FrameLayout) findViewById(R.id.card_shadow);

        mImage = (ImageView) findViewById(R.id.card_image_artist);

        mImageUserTurnedFor = (ImageView) findViewById(R.id.image_user_turned_for);

        mImageTeam = (ImageView) findViewById(R.id.card_image_team);

        mTextArtistName = (TextView) findViewById(R.id.text_artist_firstname);

        mTextArtistLabel = (TextView) findViewById(R.id.text_artist_label);

        mLayoutCardStats = (LinearLayout) findViewById(R.id.layout_stats);

        mLayoutCardStatsHi = (LinearLayout) findViewById(R.id.layout_stats_highlighted);

        mTextCoachTurnsValue = (TextView) findViewById(R.id.text_coach_turns_value);

        mTextHomeCoachTurnsValue = (TextView) findViewById(R.id.text_homecoach_turns_value);

        mTextLatestRatingValue = (TextView) findViewById(R.id.text_latest_rating_value);

        mTextFollowingValue = (TextView) findViewById(R.id.text_following_value);

        mTextCoachTurnsHiValue = (TextView) findViewById(R.id.text_coach_turns_value_highlighted);

        mTextHomeCoachTurnsHiValue = (TextView) findViewById(R.id.text_homecoach_turns_value_highlighted);

        mTextLatestRatingHiValue = (TextView) findViewById(R.id.text_latest_rating_value_highlighted);

        mTextFollowingHiValue = (TextView) findViewById(R.id.text_following_value_highlighted);

        mLayoutCoachTurnsHi = (FrameLayout) findViewById(R.id.layout_coach_turns_highlighted);

        mLayoutHomeCoachTurnsHi = (FrameLayout) findViewById(R.id.layout_homecoach_turns_highlighted);

        mLayoutLatestRatingHi = (FrameLayout) findViewById(R.id.layout_latest_rating_highlighted);

        mLayoutFollowingHi = (FrameLayout) findViewById(R.id.layout_following_highlighted);

        // Default to no highlight
        setCardHighlight(CardCategory.NONE);

        // Update the UI once the layout has been measured
        mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs after a layout pass, so the picture view is measured before updateUI starts the
            // load; the mGlobalLayout flag makes sure only the first call redraws the card.
            @Override
            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                // Only call this once when the global layout sizes of the screen have been defined
                if (!mGlobalLayout) {

                    // Remove the listener using the API available on this platform version
                    if (mImage != null) {
                        // The removal method name differs by platform level; older versions offer
                        // only the deprecated one.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                    // Set before updateUI so any repeated call of this listener skips the block.
                    mGlobalLayout = true;
                    updateUI();
                }
            }
        });

        mLayoutAnchor = (FrameLayout) findViewById(R.id.layout_anchor);

        mThrobber = (ThrobberItem) findViewById(R.id.layout_throbber);
        // Hidden until updateUI finds the throbber enabled and no card set.
        mThrobber.setVisibility(View.GONE);

    }


    /**
     * Stores the category even when the views are missing, then, if the containers exist, hides
     * all four and shows only the one matching the category. Only the first container is
     * null-checked because the four are looked up together in onFinishInflate and cleared together
     * in destroy. Example: RATING leaves only the latest-rating container visible, while NONE
     * leaves all four hidden.
     */
    public void setCardHighlight(CardCategory category) {
        mHighlightCategory = category;

        if (mLayoutCoachTurnsHi != null) {
            // Reset all highlight layouts
            mLayoutCoachTurnsHi.setVisibility(View.GONE);
            mLayoutHomeCoachTurnsHi.setVisibility(View.GONE);
            mLayoutLatestRatingHi.setVisibility(View.GONE);
            mLayoutFollowingHi.setVisibility(View.GONE);

            switch (category) {
                case COACH_TURNS:
                    mLayoutCoachTurnsHi.setVisibility(View.VISIBLE);
                    break;

                case HOMECOACH_TURNS:
                    mLayoutHomeCoachTurnsHi.setVisibility(View.VISIBLE);
                    break;

                case RATING:
                    mLayoutLatestRatingHi.setVisibility(View.VISIBLE);
                    break;

                case FOLLOWING:
                    mLayoutFollowingHi.setVisibility(View.VISIBLE);
                    break;

                case NONE:
                default:
                    // Do nothing here
                    break;
            }
        }
    }


    /**
     * Takes effect on the next updateUI, which shows and animates the throbber only while no card
     * is set.
     */
    public void setThrobberEnabled(boolean enabled) {
        mThrobberEnabled = enabled;
    }


    /**
     * Takes effect on the next updateUI, which shows the text only while no card is set.
     */
    public void setClickToAddVisible(boolean visible) {
        mShowClickToAdd = visible;
    }


    /**
     * Shows only the back. Alpha is reset to 1 on both sides, so a side left partly faded by
     * earlier code is fully opaque when shown again.
     */
    public void setCardOnBack() {
        if (mCardBack != null) {
            mCardBack.setVisibility(View.VISIBLE);
            mCardBack.setAlpha(1.0f);
        }
        if (mCardFront != null) {
            mCardFront.setVisibility(View.GONE);
            mCardFront.setAlpha(1.0f);
        }
    }


    /**
     * Returns the shadow view itself, or null before inflation or after destroy.
     */
    public FrameLayout getShadow() {
        return mCardShadow;
    }


    public RelativeLayout getCardFront() {
        return mCardFront;
    }


    public RelativeLayout getCardBack() {
        return mCardBack;
    }


    /**
     * Shows both sides and resets both to full alpha.
     */
    public void setCardFrontBackVisible() {
        if (mCardBack != null) {
            mCardBack.setVisibility(View.VISIBLE);
            mCardBack.setAlpha(1.0f);
        }
        if (mCardFront != null) {
            mCardFront.setVisibility(View.VISIBLE);
            mCardFront.setAlpha(1.0f);
        }
    }


    /**
     * Applied at once when the shadow view exists, and reapplied by every updateUI, which may turn
     * the flag back on for an unplayable card.
     */
    public void setCardShadowed(boolean shadowed) {
        mShadowed = shadowed;
        if (mCardShadow != null) {
            if (mShadowed) {
                mCardShadow.setVisibility(View.VISIBLE);
            } else {
                mCardShadow.setVisibility(View.GONE);
            }
        }
    }


    /***
     * setCard sets the card data shown by this item.
     *
     * Each setCard call resets the mImageRequested flag - even when
     * the passed card is null.
     *
     * @param card card data
     */

    public void setCard(GameCardJson card) {
        // A null card is accepted; updateUI then hides the card details.
        mCard = card;
        // Cleared even when the card is null or unchanged, so the next updateUI requests the
        // picture again for any non-null card.
        mImageRequested = false;
    }

    /***
     * getCard retrieves the java object of the card.
     * @return GameCardJson card
     */

    public GameCardJson getCard() {
        return mCard;
    }


    /***
     * updateUI takes care of the state and appearance of elements.
     * If the card data is null, the card details are hidden and the
     * "click to add" text or the throbber may be shown instead.
     */

    public void updateUI() {

        if (mTextClickToAdd == null) {
            // Before inflation or after destroy the views are missing; this one view stands in as
            // the check for all of them.
            return;
        }

        // If the card is not playable, shadow anyway...
        if (mCard != null && !mCard.playable) {
            // Forces the shadow for an unplayable card; the flag is never cleared here, so a later
            // playable card stays shadowed until setCardShadowed(false).
            mShadowed = true;
        }

        // Shadow?
        if (mShadowed) {
            mCardShadow.setVisibility(View.VISIBLE);
        } else {
            mCardShadow.setVisibility(View.GONE);
        }

        // Always take care of "Click to add" visible (may need to be on at card-select time
        if (mShowClickToAdd && mCard == null) {
            mTextClickToAdd.setVisibility(View.VISIBLE);
        } else {
            mTextClickToAdd.setVisibility(View.GONE);
        }

        // The throbber runs only while enabled and waiting for a card; on every other call it is
        // hidden and its animation stopped.
        if (mThrobberEnabled && mCard == null) {
            mThrobber.setVisibility(View.VISIBLE);
            mThrobber.startThrobberAnim();
        } else {
            mThrobber.setVisibility(View.GONE);
            mThrobber.stopThrobberAnim();
        }

        // Turn main card visibility on or off
        int visibility = (mCard == null ? View.GONE : View.VISIBLE);
        // Every detail view gets the same value: GONE without a card, VISIBLE with one. The
        // picture view is not part of this toggle.
        mCardStatsBG.setVisibility(visibility);
        mImageUserTurnedFor.setVisibility(visibility);
        mImageTeam.setVisibility(visibility);
        mTextArtistName.setVisibility(visibility);
        mTextArtistLabel.setVisibility(visibility);
        mLayoutCardStats.setVisibility(visibility);
        mLayoutCardStatsHi.setVisibility(visibility);

        if (mCard != null) {

            // Only request the image once per card
            if (mImageRequested == false) {

                // Get the card image dimensions from resources
                int height = getResources().getDimensionPixelSize(R.dimen.card_image_height);
                // Both sizes are pixel values for the current screen density.
                int width = getResources().getDimensionPixelSize(R.dimen.card_image_width);

                // Limit the requested size to the maximum card file size
                int max_width = getResources().getInteger(R.integer.card_file_width);
                int max_height = getResources().getInteger(R.integer.card_file_height);
                // Each side is clamped to the file size independently: e.g. a 600 px display width
                // with a file width of 400 requests 400, while 300 stays 300.
                if (width > max_width)
                    width = max_width;
                if (height > max_height)
                    height = max_height;

                // Request the sized image
                if (mCard != null && mCard.image != null && mCard.image.length() > 0 && mImage != null) {
                    // Set only on this branch; a card without a picture URL keeps it false, so
                    // every updateUI runs the placeholder branch again.
                    mImageRequested = true;
                    // The request URL is built from the card's image value and the clamped size.
                    String url = ParamStringUtils.createParamUrl(mCard.image, width, height);
                    // Drops any load still bound to this view so a previous card's picture cannot
                    // arrive after this one.
                    Picasso.with(mContext).cancelRequest(mImage);
                    // fit() waits for the view's measured size; the placeholder shows while
                    // loading and also replaces a failed load.
                    Picasso.with(mContext)
                            .load(url)
                            .fit()
                            .error(R.drawable.artist_placeholder_img)
                            .placeholder(R.drawable.artist_placeholder_img)
                            .into(mImage);
                } else if (mImage != null) {
                    // Without a picture URL, any pending load is dropped and the placeholder is
                    // shown directly.
                    Picasso.with(mContext).cancelRequest(mImage);
                    mImage.setImageResource(R.drawable.artist_placeholder_img);
                }
            }

            // Always set artist name
            if (mTextArtistName != null) {
                // Leading and trailing spaces are trimmed from the name before display.
                mTextArtistName.setText(mCard.name.trim());
            }

            // User had card turned for
            mImageUserTurnedFor.setVisibility(View.GONE);
            // Hidden first and shown only for a card that was turned for the user, since the
            // visibility pass above made it visible for any card.
            if (mCard.turned_for) {
                mImageUserTurnedFor.setVisibility(View.VISIBLE);
            }

            // Set the team image based on the card team data
            mImageTeam.setImageDrawable(null);
            // The drawable was cleared just before, so a team matching none of these checks shows
            // no avatar. Matching ignores case; the first check accepts four spellings of one
            // team, and the four checks test different names, so at most one applies.
            if (mCard.team.equalsIgnoreCase("george") || mCard.team.equalsIgnoreCase("boygeorge") || mCard.team.equalsIgnoreCase("boy_george") || mCard.team.equalsIgnoreCase("boy george")) {
                mImageTeam.setImageResource(R.drawable.card_coach1_avatar);
            }
            if (mCard.team.equalsIgnoreCase("paloma")) {
                mImageTeam.setImageResource(R.drawable.card_coach2_avatar);
            }
            if (mCard.team.equalsIgnoreCase("ricky")) {
                mImageTeam.setImageResource(R.drawable.card_coach3_avatar);
            }
            if (mCard.team.equalsIgnoreCase("will")) {
                mImageTeam.setImageResource(R.drawable.card_coach4_avatar);
            }

            // Get the rest of the data in there - duplication for hidden/shown states
            if (mTextCoachTurnsValue != null && mTextCoachTurnsHiValue != null) {
                // Each stat is written to both the plain and the highlighted view, so switching
                // the highlight later needs no text update.
                mTextCoachTurnsValue.setText(String.valueOf(mCard.turns));
                mTextCoachTurnsHiValue.setText(String.valueOf(mCard.turns));
            }
            if (mTextHomeCoachTurnsValue != null && mTextHomeCoachTurnsHiValue != null) {
                mTextHomeCoachTurnsValue.setText(String.valueOf(mCard.homecoach_turns));
                mTextHomeCoachTurnsHiValue.setText(String.valueOf(mCard.homecoach_turns));
            }
            if (mTextLatestRatingValue != null && mTextLatestRatingHiValue != null) {
                mTextLatestRatingValue.setText(String.valueOf(mCard.rating));
                mTextLatestRatingHiValue.setText(String.valueOf(mCard.rating));
            }
            if (mTextFollowingValue != null && mTextFollowingHiValue != null) {
                mTextFollowingValue.setText(String.valueOf(mCard.following));
                mTextFollowingHiValue.setText(String.valueOf(mCard.following));
            }

            // Always need to set this
            setCardHighlight(mHighlightCategory);

        } // End of if card not null

    }


    /**
     * Returns the anchor layout, or null before inflation or after destroy.
     */
    public FrameLayout getAnchor() {
        return mLayoutAnchor;
    }


    /**
     * Returns the layout looked up as the clickable area, not this FrameLayout itself, or null
     * before inflation or after destroy.
     */
    public RelativeLayout getClickableArea() {
        return mCardLayout;
    }


}
