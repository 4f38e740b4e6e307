/*
 * A single person figure drawn as a foreground image over a background image. The foreground width
 * shows how much of the figure is filled. setSpacingAndColor picks the drawable pair, the full
 * width and the spacing. createPerson reads that spacing to choose a layout, so setSpacingAndColor
 * must come first for the layout choice to take effect. The width setters use mForeground without
 * a null check, so they need createPerson to have found the foreground view.
 */
package com.drarivex.homecoach.shared;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarivex.homecoach.R;
import com.drarivex.shared.engine.AppContextProvider;

/**
 * Renders a single person, with foreground and background images,
 * and an id for ordering.
 */
public class PeopleRaterPerson extends Fragment {

    public enum PersonSpacing { SUMMARY, PLAYALONG }
    public enum PersonColor { LARGE_RED_GREEN, LARGE_GREEN_RED, LARGE_GREEN_WHITE, LARGE_RED_WHITE, RED_GREEN, GREEN_RED, GREEN_GREY, RED_GREY, GREEN_WHITE, RED_WHITE }
    private View mView;
    private ImageView mBackground = null;
    private ImageView mForeground = null;
    private Drawable mForegroundDrawable = null;
    private Drawable mBackgroundDrawable = null;
    private int mPersonWidth;
    private PersonSpacing mPersonSpacing = PersonSpacing.PLAYALONG;
    /**
     * Stays -1 until createPerson assigns the id used for ordering.
     */
    private int mId = -1;

    /**
     * Resources and both widths are read when the object is constructed, so the application
     * context must already be available then.
     */
    private final Resources mResources = AppContextProvider.getContext().getResources();
    private final int mNormalWidth = mResources.getDimensionPixelSize(R.dimen.person_width);
    private final int mLargeWidth = mResources.getDimensionPixelSize(R.dimen.large_person_width);

    public int Id() { return mId; }

    public void setSpacingAndColor(PersonSpacing personSpacing, PersonColor color){
        mPersonSpacing = personSpacing;
        // For each colour the first name is the foreground and the second the background. For
        // example, RED_GREY draws red over the "off" figure. LARGE_ variants use the blinds
        // drawables and the large width, and the others use the normal width.
        switch(color){
            case LARGE_RED_GREEN:
                mForegroundDrawable = mResources.getDrawable(R.drawable.blinds_people_red_lrg);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.blinds_people_green_lrg);
                mPersonWidth = mLargeWidth;
                break;
            case LARGE_GREEN_RED:
                mForegroundDrawable = mResources.getDrawable(R.drawable.blinds_people_green_lrg);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.blinds_people_red_lrg);
                mPersonWidth = mLargeWidth;
                break;
            case LARGE_GREEN_WHITE:
                mForegroundDrawable = mResources.getDrawable(R.drawable.blinds_people_green_lrg);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.blinds_people_off_lrg);
                mPersonWidth = mLargeWidth;
                break;
            case LARGE_RED_WHITE:
                mForegroundDrawable = mResources.getDrawable(R.drawable.blinds_people_red_lrg);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.blinds_people_off_lrg);
                mPersonWidth = mLargeWidth;
                break;
            case RED_GREEN:
                mForegroundDrawable = mResources.getDrawable(R.drawable.people_red);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.people_green);
                mPersonWidth = mNormalWidth;
                break;
            case GREEN_RED:
                mForegroundDrawable = mResources.getDrawable(R.drawable.people_green);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.people_red);
                mPersonWidth = mNormalWidth;
                break;
            case GREEN_GREY:
                mForegroundDrawable = mResources.getDrawable(R.drawable.people_green);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.people_off);
                mPersonWidth = mNormalWidth;
                break;
            case RED_GREY:
                mForegroundDrawable = mResources.getDrawable(R.drawable.people_red);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.people_off);
                mPersonWidth = mNormalWidth;
                break;
            case GREEN_WHITE:
                mForegroundDrawable = mResources.getDrawable(R.drawable.people_green);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.people_white_off);
                mPersonWidth = mNormalWidth;
                break;
            case RED_WHITE:
                mForegroundDrawable = mResources.getDrawable(R.drawable.people_red);
                mBackgroundDrawable = mResources.getDrawable(R.drawable.people_white_off);
                mPersonWidth = mNormalWidth;
                break;
        }

        // If the views already exist, the new drawables are applied at once. Otherwise they are
        // only stored until createPerson applies them. A spacing change made after createPerson
        // does not re-inflate the layout.
        if(mForeground != null) mForeground.setImageDrawable(mForegroundDrawable);
        setBackground(mBackgroundDrawable);
    }

    @Override
    public View getView(){
        return mView;
    }

    public void createPerson(LayoutInflater layoutInflater,
                             int personId,
                             ViewGroup parent) {

        // Any spacing other than SUMMARY uses the play-along layout.
        switch(mPersonSpacing){
            case SUMMARY:
                mView = layoutInflater.inflate(R.layout.homecoach_shared_person_summary, parent);
                break;
            case PLAYALONG:
            default:
                mView = layoutInflater.inflate(R.layout.homecoach_shared_person_playalong, parent);
        }

        mBackground = (ImageView)mView.findViewById(R.id.layout_person_background);
        mForeground = (ImageView)mView.findViewById(R.id.image_person_foreground);

        // Applies the drawables chosen by an earlier setSpacingAndColor call to the newly found
        // views.
        if(mForeground != null) mForeground.setImageDrawable(mForegroundDrawable);
        setBackground(mBackgroundDrawable);
        mId = personId;
    }

    public void setFullWidth(){
        // set the foreground to full width
        mForeground.setVisibility(View.VISIBLE);
        mForeground.getLayoutParams().width = mPersonWidth;
        mForeground.requestLayout();

        // A full foreground covers the whole figure, so the background image is cleared.
        setBackground(null);
    }

    public void setZeroWidth(){
        mForeground.setVisibility(View.INVISIBLE);
        setBackground(mBackgroundDrawable);
    }

    public void setPctWidth(float pct){
        // With a width of 40 px and pct 0.7 the foreground is 28 px. With pct 0.01 it would round
        // to 0, so it is raised to 1 px to keep a nonzero share visible.
        int new_width = (int)(mPersonWidth * pct);
        if(pct > 0 && new_width < 1) new_width = 1;

        // set the foreground to pct width
        // leave the background
        mForeground.setVisibility(View.VISIBLE);
        mForeground.getLayoutParams().width = new_width;
        mForeground.requestLayout();
        // Restores the background in case an earlier setFullWidth cleared it.
        setBackground(mBackgroundDrawable);

    }

    /**
     * mBackground is null before createPerson or when the layout has no background view. In that
     * case the call does nothing.
     */
    private void setBackground(Drawable background){
        if(mBackground != null)
            mBackground.setImageDrawable(background);
    }
}
