package com.drarivex.core.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.core.R;

/**
 * custom view for drawer item.
 * Extend the RelativeLayout and embodies all the logic for the highlight.
 */
public class NavDrawerListItem extends RelativeLayout {

    private TextView mDrawerLabel;
    /**
     * These hold colour resource ids, not colours; they are resolved through getColor on each
     * selection change.
     */
    private int mSelectedColor = R.color.navitem_selected;
    private int mUnSelectedColor = R.color.navitem_unselected;
    private boolean mDrawerSelected = false;
    /**
     * Stays -1 until setPosition is called.
     */
    private int mPosition = -1;

    public NavDrawerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }

        mDrawerLabel = (TextView) findViewById(R.id.txt_drawer_label);
    }

    /**
     * Select the item.
     *
     * @param selected true if the item is selected, false otherwise.
     */
    public void setItemSelected(boolean selected) {
        // This flag is kept apart from View's own selected state, and isSelected reports this flag
        // rather than View.setSelected.
        mDrawerSelected = selected;
        if (mDrawerSelected) {
            // Unlike setLabel, this does not check mDrawerLabel, which is null in the layout
            // editor.
            mDrawerLabel.setTextColor(getResources().getColor(mSelectedColor));
        } else {
            mDrawerLabel.setTextColor(getResources().getColor(mUnSelectedColor));
        }
    }

    /**
     * @return true if the item is selected, false otherwise.
     */
    @Override
    public boolean isSelected() {
        return mDrawerSelected;
    }

    /**
     * Set the label.
     *
     * @param label label string.
     */
    public void setLabel(String label) {
        if (mDrawerLabel != null) {
            mDrawerLabel.setText(label);
        }
    }

    /**
     * Set position in the list.
     *
     * @param pos position.
     */
    public void setPosition(int pos) {
        mPosition = pos;
    }

    /**
     * @return position in the list.
     */
    public int getPosition() {
        return mPosition;
    }
}
