/*
 * Shows the text message of one vote history entry, using a text view looked up once the view has
 * been inflated from a layout.
 */
package com.drarivex.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivex.core.R;

/**
 * View for a vote history item.
 */
public class VoteHistoryItem extends FrameLayout {

    private TextView mTextMessage;

    public VoteHistoryItem(Context context) {
        this(context, null);
    }

    public VoteHistoryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteHistoryItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview the lookup is skipped, leaving mTextMessage null.
        if (isInEditMode()) {
            return;
        }

        mTextMessage = (TextView) findViewById(R.id.text_item);
    }

    public void setMessage(String message) {
        // Requires normal inflation first, since mTextMessage is assigned only in onFinishInflate.
        mTextMessage.setText(message);
    }
}
