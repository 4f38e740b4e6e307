/*
 * Builds navigation drawer rows from the config's ordered list of option names, turning each
 * recognised name into a titled entry with a button type. FACEBOOK and TWITTER choose a login or
 * logout entry from the current connection state, so createNavEntries must be called to fill the
 * list and again to update those labels. One view is prebuilt per entry and getView hands these
 * out, and the selected row is tracked by index, with Integer.MIN_VALUE for none, and highlighted
 * on those views.
 */
package com.drarivex.core.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.types.ConfigJson;
import com.drarivex.core.ui.widgets.NavDrawerListItem;
import com.drarivex.shared.engine.OAuthController;

import java.util.ArrayList;
import java.util.List;

public class NavigationListAdapter extends BaseAdapter {

    public enum NavbarButtonType {
        TERMS, FAQ, LOGIN_FACEBOOK, LOGOUT_FACEBOOK, LOGIN_TWITTER, LOGOUT_TWITTER, VOTING_HELP, VOTE
    };

    static public class NavbarButtonEntry {
        public String title;
        public NavbarButtonType type;
    }

    private final Context mContext;
    private final List<NavDrawerListItem> mViews = new ArrayList<>();
    private final List<NavbarButtonEntry> mEntries = new ArrayList<>();

    private int mSelectedIndex = Integer.MIN_VALUE;

    public NavigationListAdapter(Context context) {
        mContext = context;
    }

    public void createNavEntries() {
        // create the entries from list of entries in the configuration.

        ConfigJson config = Config.getInstance().getConfigJson();
        // Names are matched ignoring case; unrecognised names are skipped and repeated names add
        // repeated entries, so the entry count can differ from the option count.
        mEntries.clear();


        for (String option : config.navMenuOptions) {
            NavbarButtonEntry entry = new NavbarButtonEntry();

            if (option.equalsIgnoreCase("TERMS")) {
                entry.title = config.navMenuTerms;
                entry.type = NavbarButtonType.TERMS;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("FAQ")) {
                entry.title = config.navMenuFAQ;
                entry.type = NavbarButtonType.FAQ;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("FACEBOOK")) {

                if (!OAuthController.getInstance().isFBConnected()) {
                    entry.title = config.navMenuFacebookLogin;
                    entry.type = NavbarButtonType.LOGIN_FACEBOOK;
                }
                else {
                    entry.title = config.navMenuFacebookLogout;
                    entry.type = NavbarButtonType.LOGOUT_FACEBOOK;
                }

                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("TWITTER")) {

                if (!OAuthController.getInstance().isTwitterConnected()) {
                    entry.title = config.navMenuTwitterLogin;
                    entry.type = NavbarButtonType.LOGIN_TWITTER;
                }
                else {
                    entry.title = config.navMenuTwitterLogout;
                    entry.type = NavbarButtonType.LOGOUT_TWITTER;
                }

                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("VOTEHELP")) {
                entry.title = config.navMenuVotingHelp;
                entry.type = NavbarButtonType.VOTING_HELP;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("VOTE")) {
                entry.title = config.navMenuVote;
                entry.type = NavbarButtonType.VOTE;
                mEntries.add(entry);
            }
        }


        // Views are rebuilt from scratch and all start unselected, while mSelectedIndex keeps its
        // previous value.
        mViews.clear();
        for( int i = 0; i < mEntries.size(); i++) {
            NavDrawerListItem view = getNavView(null, i);
            mViews.add(view);
        }

        notifyDataSetChanged();
    }


    /**
     * Reuses the given view if there is one, else inflates; createNavEntries always passes null.
     */
    private NavDrawerListItem getNavView(NavDrawerListItem navDrawerListItem, int pos) {
        NavDrawerListItem view = navDrawerListItem;
        if(view == null)
            view = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem, null);

        NavbarButtonEntry entry = mEntries.get(pos);

        String title = entry.title;
        view.setLabel(title);
        view.setItemSelected(false);
        view.setPosition(pos);
        return view;
    }

    /**
     * An index at or past the view count returns false and changes nothing; a negative index
     * clears the selection. Example with 4 views and 1 selected: 3 unhighlights view 1 and
     * highlights view 3, returning true; 4 returns false; -1 unhighlights view 1 and stores
     * Integer.MIN_VALUE.
     */
    public boolean setSelectedIndex(int index) {
        boolean result = false;

        if(mViews.size() <= index) {
            result = false;
        } else {
            result = true;

            if(mSelectedIndex >= 0 && mSelectedIndex < mViews.size())
                mViews.get(mSelectedIndex).setItemSelected(false);

            if(index >= 0) {
                mSelectedIndex = index;
                mViews.get(mSelectedIndex).setItemSelected(true);
            } else {
                mSelectedIndex = Integer.MIN_VALUE;
            }
        }

        return result;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the prebuilt view for the position and ignores convertView, so the highlight set
        // by setSelectedIndex stays on the view actually shown.
        return mViews.get(position);
    }
}
