/*
 * Builds an alert whose title and message are stored in the fragment's arguments Bundle, so a
 * fragment the framework recreates rebuilds the same dialog. show creates the fragment and
 * displays it in one call.
 */
package com.drarivex.shared.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * An alert with a title, a message and an OK button that closes it.
 */
public class ErrorDialogFragment extends DialogFragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	public static ErrorDialogFragment newInstance(String title, String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public static ErrorDialogFragment show(FragmentManager fm, String title, String message, String tag) {
		ErrorDialogFragment fragment = newInstance(title, message);
		fragment.show(fm, tag);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Relies on newInstance having set the arguments. A fragment made with the bare
		// constructor has none to read here.
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
