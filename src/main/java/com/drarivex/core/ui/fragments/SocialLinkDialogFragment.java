/*
 * Opens a dialog listing links passed in through newInstance, and opens the tapped one with a view
 * intent. The list travels in the fragment arguments under the key "links", so the dialog can be
 * rebuilt from them.
 */
package com.drarivex.core.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.drarivex.core.ui.adapters.Link;
import com.drarivex.core.ui.adapters.LinkAdapter;

import java.util.ArrayList;

public class SocialLinkDialogFragment extends DialogFragment {

    public static SocialLinkDialogFragment newInstance(ArrayList<Link> links) {
        SocialLinkDialogFragment frag = new SocialLinkDialogFragment();
        Bundle args = new Bundle();
        // Stored in arguments instead of a field so the list survives fragment recreation.
        args.putParcelableArrayList("links", links);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back with the same key used in newInstance.
        final ArrayList<Link> links = getArguments().getParcelableArrayList("links");

        // and build the dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
        .setTitle("Links")
        .setAdapter(new LinkAdapter(getActivity(), links), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The index from the click matches the same list the adapter shows.
                Link link = links.get(which);
                // The link string is parsed as a URI and passed to whichever app handles viewing
                // it.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link.getLink())));
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel closes the dialog without opening anything.
                SocialLinkDialogFragment.this.dismiss();
            }
        });

        return alertDialogBuilder.create();
    }
}
