/*
 * Shows a round player avatar that can be locked behind a score. setDetails loads either a sized
 * remote picture or the bundled generic avatar, both cropped to a circle. When the avatar is
 * locked, setDetails also dims it and shows a lock icon and label, and tapping the lock shows a
 * toast with the required score. The child views come from onFinishInflate, so setDetails must run
 * after inflation.
 */
package com.drarivex.gamecards.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

public class LockableAvatarItem extends FrameLayout {

    private Context mContext = null;

    private ImageView mImageAvatar;
    private ImageView mImageLock;

    /**
     * Read by the lock's click listener at tap time, so the toast shows the score from the latest
     * setDetails.
     */
    private int mUnlockScore = 0;
    private boolean mLocked = false;

    public LockableAvatarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public LockableAvatarItem(Context context) {
        this(context, null, 0);
    }

    public LockableAvatarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onFinishInflate() {

        // Call superclass implementation
        super.onFinishInflate();

        // Skip Android issues in design mode
        if (isInEditMode()) {
            return;
        }

        // Set reference to child UI elements
        mImageAvatar = (ImageView) findViewById(R.id.image_avatar);
        mImageLock = (ImageView) findViewById(R.id.image_lock);
    }

    public void setDetails(String image, boolean locked, int unlock_score) {
        mUnlockScore = unlock_score;
        mLocked = locked;

        // Set image, or apply default circle as base
        if (mImageAvatar != null && image != null && !image.isEmpty()) {

            // Get the avatar size from resource
            int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);

            // Request the avatar image sized to avatar-size
            String resized_url = ParamStringUtils.createParamUrl(image, avatar_size, avatar_size);
            // The URL goes through both helpers: first sized by createParamUrl, then by
            // getSizedAvatarUrl with its flag set to true.
            resized_url = GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);
            // The black circle shows while loading; CircleTransform crops the result round and
            // fit() sizes it to the measured view.
            Picasso.with(mContext)
                    .load(resized_url)
                    .placeholder(R.drawable.circle_black)
                    .transform(new CircleTransform())
                    .fit()
                    .into(mImageAvatar);

        }

        // Default avatar image
        else {
            // With no URL, the bundled generic avatar goes through the same circle crop.
            Picasso.with(mContext)
                    .load(R.drawable.player_generic_avatar)
                    .placeholder(R.drawable.circle_black)
                    .transform(new CircleTransform())
                    .fit()
                    .into(mImageAvatar);
        }

        // Set locked or unlocked state
        if (mLocked) {
            // Dimmed to 60 percent opacity while locked; the unlocked branch restores full
            // opacity.
            mImageAvatar.setAlpha(0.6f);
            mImageLock.setVisibility(View.VISIBLE);
            mImageLock.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toast text is the required-score string followed directly by the number,
                    // e.g. a score of 500 appends "500".
                    Toast.makeText(view.getContext(),
                            getResources().getString(R.string.required_score) + mUnlockScore,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mImageAvatar.setAlpha(1.0f);
            mImageLock.setVisibility(View.GONE);
        }
        // the lock's word shows and hides with it
        findViewById(R.id.image_lock_label).setVisibility(mImageLock.getVisibility());
    }

}
