package com.drarivex.shared.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * An indeterminate progress dialog with an optional title and a message.
 */
public class ProgressDialogFragment extends DialogFragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/**
	 * The caller keeps the result to dismiss it when the work is done.
	 */
	public static ProgressDialogFragment show(FragmentManager fm, String title, String message, String tag) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		fragment.show(fm, tag);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		ProgressDialog dialog = new ProgressDialog(getActivity());
		String title = args.getString(ARG_TITLE);
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(args.getString(ARG_MESSAGE));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
