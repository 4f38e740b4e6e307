/*
 * Builds plain-text share intents and starts them from the given activity. The news-item overload
 * picks the share text from the shared config and analytics, then hands the title and text to the
 * generic chooser overload. The package overload sends text either to a Twitter activity, to a
 * Twitter web intent, or to the Facebook OAuth singleton.
 */
package com.drarivex.shared.engine.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.List;

public class ShareHelper {

	public static void share(NewsItemBase item, Activity activity) {
		SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();

		// format the share text depending on type
		String text = null, shareTitle = null;
		// A null or empty web_url shares the configured offline text as both subject and body and
		// logs the no-URL analytics event.
		if (TextUtils.isEmpty(item.web_url)) {
			text = shareTitle = config.sharetextOffline;
			AppAnalytics.getInstance().shareCmsItemNoUrlStarted(item.type);
		} else {
			String format = null;
			shareTitle = item.title;
			// Any type other than article, gallery or video leaves format null, so text stays null
			// and the check further down skips sharing.
			switch (item.type) {
			case NewsItemBase.TYPE_ARTICLE:
				format = config.newsShareText;
				break;
			case NewsItemBase.TYPE_GALLERY:
				format = config.galleryShareText;
				break;
			case NewsItemBase.TYPE_VIDEO:
				format = config.videoShareText;
				break;
			}
			if (format != null) {
				// The config format's single placeholder receives both the title and the URL.
				String url = shareTitle + " " + item.web_url;
				text = String.format(format, url);
				AppAnalytics.getInstance().shareCmsItemUrlStarted(item.id, item.type, item.title, item.web_url);
				if (item.type == NewsItemBase.TYPE_VIDEO) {
				}
			}
		}

		if (text != null) {
			share(shareTitle, text, activity);
		}
	}

	/**
	 * The subject is set as both title and subject extras only when non-empty; the body is always
	 * sent and the chooser is titled with R.string.share.
	 */
	public static void share(String subject, String body, Activity activity) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(subject)) {
			sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, subject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		sharingIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share)));
	}

	public static void share(SharePackage pack, String body, Activity activity) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		sharingIntent.setType("text/plain");
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);

		switch (pack) {
		case TWITTER:
			boolean found = false;
			String packagename = "com.twitter.android";
			for (ResolveInfo app : activityList) {
				// Matching is by package-name prefix, and the first matching activity in the query
				// result is the one targeted.
				if (app.activityInfo.packageName.startsWith(packagename)) {
					sharingIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
					found = true;
					break;
				}
			}

			if (found) {
				activity.startActivity(sharingIntent);
			} else {
				// '#' must be percent-encoded or the web intent would treat the rest of the text
				// as a URL fragment.
				body = body.replace("#", "%23");
				Intent twitterIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + body));
				activity.startActivity(Intent.createChooser(twitterIntent, activity.getString(R.string.share)));
			}
			// Logged whether the native app or the web intent was used.
			AppAnalytics.getInstance().onLogEvent("Share:ViaTwitter");
			break;
		case FACEBOOK:
			shareFacebookViaSDK(body);
			break;
		}
	}

	public static void shareFacebookViaSDK(String message) {
		AppAnalytics.getInstance().onLogEvent("Share:ViaFacebook");
		TellyToFacebookOAuth.getInstance().shareResult(message);
	}

	public enum SharePackage
	{
		TWITTER,
		FACEBOOK
	}
}
