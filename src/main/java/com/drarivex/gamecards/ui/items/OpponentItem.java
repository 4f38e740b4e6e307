/*
 * Shows an opponent's name and round avatar. setDetails falls back to a default name string when
 * the name is null or empty, and to the bundled generic avatar when no image URL is given.
 * Otherwise it sizes the URL to the avatar dimension and loads that picture cropped to a circle.
 */
package com.drarivex.gamecards.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.gamecards.R;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.CircleTransform;

public class OpponentItem extends FrameLayout {

    private Context mContext = null;
    private TextView mName;
    private ImageView mImage;

    public OpponentItem(Context context) {
        this(context, null, 0);
    }

    public OpponentItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here; the context is kept for the Picasso loads.
     */
    public OpponentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }


    @Override
    protected void onFinishInflate() {

        // Call superclass implementation
        super.onFinishInflate();

        // Skip Android issues in design mode
        if (isInEditMode()) {
            return;
        }

        // Both fields stay null in edit mode; setDetails checks the name view before using it.
        mImage = (ImageView) findViewById(R.id.avatar);
        mName = (TextView) findViewById(R.id.text_name);
    }

    public void setDetails(String name, String image) {

        // Set name
        if (mName != null) {
            // Null and empty names both fall back to the default player name resource.
            if (name != null && !name.isEmpty()) {
                mName.setText(name);
            } else {
                mName.setText(getResources().getString(R.string.default_player_name));
            }
        }

        // Set image
        if (mImage != null && image != null && !image.isEmpty()) {

            // Get the avatar size from resource
            int avatar_size = (int) getResources().getDimension(R.dimen.avatar_size);

            // Request the avatar image sized to avatar-size
            String resized_url = ParamStringUtils.createParamUrl(image, avatar_size, avatar_size);
            // The same two-step sizing as LockableAvatarItem, except that getSizedAvatarUrl gets
            // its flag as false.
            resized_url = GameUtils.getSizedAvatarUrl(resized_url, false, avatar_size, avatar_size);
            // The black circle shows while loading; CircleTransform crops the result round and
            // fit() sizes it to the measured view.
            Picasso.with(mContext)
                    .load(resized_url)
                    .placeholder(R.drawable.circle_black)
                    .transform(new CircleTransform())
                    .fit()
                    .into(mImage);
        }

        // Not set, use the generic avatar
        else {
            // With no URL, the bundled generic avatar is loaded through the same placeholder and
            // circle crop.
            Picasso.with(mContext)
                    .load(R.drawable.player_generic_avatar)
                    .placeholder(R.drawable.circle_black)
                    .transform(new CircleTransform())
                    .fit()
                    .into(mImage);
        }
    }

}
