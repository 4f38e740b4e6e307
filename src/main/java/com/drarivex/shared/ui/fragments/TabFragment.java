package com.drarivex.shared.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tab screens: the view is inflated from the layout the subclass names.
 */
public abstract class TabFragment extends Fragment {
	/**
	 * The layout inflated by onCreateView; 0 gives no view.
	 */
	protected abstract int getLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutId = getLayoutId();
		if (layoutId == 0) {
			return null;
		}
		return inflater.inflate(layoutId, container, false);
	}
}
