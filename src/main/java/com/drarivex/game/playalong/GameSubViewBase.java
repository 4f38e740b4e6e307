/*
 * Fragment base for sub-views owned by a GameController. start inflates getLayoutResID and passes
 * the view to attachView. getView returns that view, so it is null before start. getLastEvent
 * reads the parent's stored event, and is null without a parent or before any serverUpdate.
 */
package com.drarivex.game.playalong;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.game.engine.types.EventJson;

public abstract class GameSubViewBase extends Fragment {
    protected GameController mParent = null;
    protected ViewGroup mView;

    public GameController getParent() {
        return mParent;
    }

    public void setParent(GameController parent) {
        mParent = parent;
    }

    public EventJson getLastEvent() {
        // It reads the protected field directly, which works because both classes share a package.
        return mParent != null ? mParent.mLastEvent : null;
    }

    public void start(LayoutInflater inflater) {
        mView = (ViewGroup) inflater.inflate(getLayoutResID(), null);
        attachView(mView);
    }

    @Override
    public View getView() {
        return mView;
    }

    public abstract void onDestroyView();

    protected abstract int getLayoutResID();
    public abstract void attachView(View v);
    public abstract void safeServerUpdate(EventJson result);

    public abstract void doAnimateViewIn();

    public int getCurrentShowingPollIndex() {
        return 0;
    }
}
