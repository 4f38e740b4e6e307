/*
 * Static helpers that open sponsor, popup, terms and FAQ pages, update or hide the next-show
 * banner inside a given view, and return the current activity. URLs come from the SharedConfig and
 * Config singletons, so those must hold loaded config before any launcher here runs.
 */
package com.drarivex.core.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.ui.activities.WebviewActivity;
import com.drarivex.game.ui.activities.Html5Activity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.utils.BaseApp;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class AppUtils {
    /**
     * The tracking event is sent before the URL is checked, so a click is counted even when the
     * configured URL is empty and nothing opens. Tooltip clicks open the tooltip URL in whichever
     * app handles ACTION_VIEW; other clicks load the sponsor link inside Html5Activity through the
     * HTML5_URL extra.
     */
    public static void showSponsorLink(Activity parent, boolean istooltip) {
        if (!istooltip) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.CLICK_THRU);
        } else {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.TOOLTIP_CLICK);
        }
        // This is passed as the format argument, so a numeric placeholder in the configured URL
        // gets a new value on each call; a format without one is returned unchanged.
        long rand = System.nanoTime();
        SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();
        if (istooltip){
            String url = String.format(config.sponsorTooltipConfig.url, rand);
            if (url.length() > 0){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                parent.startActivity(browserIntent);
            }
        } else {
            String url = String.format(config.sponsorLink, rand);
            if (url.length() > 0){
                Intent i = new Intent(parent, Html5Activity.class);
                i.putExtra( "HTML5_URL", url);
                parent.startActivity(i);
            }
        }
    }
    /**
     * An empty URL is ignored; a non-empty one goes to any app registered for ACTION_VIEW.
     */
    public static void showPopupLink(Context parent, String url) {
        if (url.length() > 0){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            parent.startActivity(browserIntent);
        }
    }
    public static void updateNextShowBanner(View view) {
        // A saved next_show preference wins; otherwise the config default is shown.
        String next_show = GameUtils.getStringPref("next_show", Config.getInstance().getConfigJson().defaultNextShow);
        // Update the next show banner
        TextView nextShowTime = (TextView) view.findViewById(R.id.nextShowTimeText);
        // A layout without the banner text, or a null value, leaves the view as it was.
        if (nextShowTime != null && next_show != null) {
            nextShowTime.setText(next_show);
        }
    }

    public static void hideNextShowBanner(View view){
        RelativeLayout nextShowBanner = (RelativeLayout)view.findViewById(R.id.next_show_banner);
        if (nextShowBanner != null){
            nextShowBanner.setVisibility(View.GONE);
        }
    }

    public static void showTermsAndConditions(Context ctx){
        String termsUrl = Config.getInstance().getConfigJson().termsLink;
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", termsUrl);
        ctx.startActivity(i);
    }

    public static void showFAQ(Context ctx){
        String faqUrl = Config.getInstance().getConfigJson().faqLink;
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", faqUrl);
        ctx.startActivity(i);
    }

    public static Activity getCurrentActivity(){
        // The application context must be a BaseApp; any other type fails this cast.
        return ((BaseApp) AppContextProvider.getContext()).getCurrentActivity();
    }

}
