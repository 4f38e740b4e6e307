/*
 * Turns twitter4j Status objects into display text and makes regex matches in a TextView
 * clickable. The TextView addLinks copies the text into a SpannableString. The Spannable overload
 * runs the pattern over it, filters each match, builds the URL with makeUrl and attaches a span
 * through applyLink. The view is updated and given a link movement method only when at least one
 * link was added. The tweet helpers use the retweeted status instead of the outer one when the
 * status is a retweet, so text, author and follow checks refer to the original post. Three URLSpan
 * subclasses log analytics, pick the app that opens a link, or drop the underline.
 */
package com.drarivex.core.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.drarivex.core.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.TweetStore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class SocialViewUtils {

    /**
     * Implemented by a caller to receive follow, unfollow and login taps.
     */
    public interface TwitterClickListener {
        public void followContestantClicked();
        public void unfollowContestantClicked();
        public void twitterLoginClicked();
    }
    public static final Pattern mentionPattern = Pattern.compile("");
    public static final Pattern hashtagPattern = Pattern.compile("");
    /**
     * Prefixes for mention and hashtag links; they are not final, so they can be reassigned at
     * runtime.
     */
    public static String mentionScheme = "https://twitter.com/intent/user?screen_name=";
    public static String hashtagScheme = "https://mobile.twitter.com/search/";
    public static final Pattern urlPattern = Patterns.WEB_URL;

    /**
     * Uses the whole match as the link target.
     */
    public static final Linkify.TransformFilter sLinkificationFilter = new Linkify.TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return match.group();
        }
    };
    /**
     * Uses only the first capture group, so any pattern paired with this filter must define one.
     * For example, a group around the tag word leaves the leading marker out of the link.
     */
    public static final Linkify.TransformFilter sHashtagLinkificationFilter = new Linkify.TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return match.group(1);
        }
    };

    public static void addLinks(TextView text, final Pattern p, final String scheme,
                                 final Linkify.MatchFilter matchFilter, final Linkify.TransformFilter transformFilter, boolean overrideUrl) {
        // This works on a copy. The view receives it only if a link was added, so text with no
        // matches keeps its original form.
        final SpannableString s = SpannableString.valueOf(text.getText());

        if (addLinks(s, p, scheme, matchFilter, transformFilter, overrideUrl)) {
            text.setText(s);
            addLinkMovementMethod(text);
        }
    }

    public static void addLinkMovementMethod(@NonNull TextView t) {
        final MovementMethod m = t.getMovementMethod();

        // Without LinkMovementMethod, URL spans are drawn but do not react to taps. An existing
        // LinkMovementMethod is kept, and views with linksClickable turned off are left alone.
        if ((m == null || !(m instanceof LinkMovementMethod)) && t.getLinksClickable()) {
            t.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static boolean addLinks(@NonNull Spannable s, @NonNull Pattern p, @Nullable String scheme,
                                    @Nullable Linkify.MatchFilter matchFilter, @Nullable Linkify.TransformFilter transformFilter,
                                    boolean overrideUrl
    ) {
        boolean hasMatches = false;
        // The scheme is lowercased so that the case-insensitive prefix check in makeUrl can
        // rewrite a mixed-case match to this exact form.
        if (scheme == null) {
            scheme = "";
        } else {
            scheme = scheme.toLowerCase();
        }

        final Matcher m = p.matcher(s);

        // Each accepted match gets its own span over exactly its characters, and true is returned
        // if any span was added.
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();

            boolean allowed = true;

            if (matchFilter != null) {
                allowed = matchFilter.acceptMatch(s, start, end);
            }

            if (allowed) {
                final String url = makeUrl(m.group(0), new String[]{scheme}, m, transformFilter);

                applyLink(url, start, end, s, overrideUrl);
                hasMatches = true;
            }
        }

        return hasMatches;
    }

    public static String makeUrl(@NonNull String url, @NonNull String[] prefixes,
                                  @NonNull Matcher m, @Nullable Linkify.TransformFilter filter) {
        if (filter != null) {
            url = filter.transformUrl(m, url);
        }

        boolean hasPrefix = false;

        for (String prefix : prefixes) {
            if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, prefix, 0, prefix.length())) {
                    url = prefix + url.substring(prefix.length());
                }

                break;
            }
        }

        if (!hasPrefix) {
            url = prefixes[0] + url;
        }

        return url;
    }

    public static void applyLink(@NonNull String url, int start, int end, @NonNull Spannable text, boolean overrideUrl) {
        URLSpan span;
        // Both span types log a tap. ForcedURLSpan also trims a trailing symbol and skips the app
        // chooser.
        if (overrideUrl) {
            span = new ForcedURLSpan(url);
        } else {
            span = new AnalyticURLSpan(url);
        }
        // The span is exclusive at both ends, so text inserted at the edges of the match does not
        // extend the link.
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static String getTweetUser(Status status, Context context) {
        String ret = "";
        // Set the user
        if (status != null && status.getUser() != null
                && status.getUser().getScreenName() != null) {
            ret = "@" + status.getUser().getScreenName();
            if (status.isRetweet() && status.getRetweetedStatus() != null
                    && status.getRetweetedStatus().getUser() != null
                    && status.getRetweetedStatus().getUser().getScreenName() != null) {
                ret = context.getString(R.string.social_retweet_user_fmt, status.getRetweetedStatus().getUser().getScreenName(), status.getUser().getScreenName());
            }
            ret += " ";
        }
        return ret;
    }

    /**
     * Returns the display name of the original author for a retweet, otherwise of the poster.
     * Unlike getTweetUser, it returns null when the name is unavailable.
     */
    public static String getTweetAuthor(Status status) {
        String ret = null;
        if (status != null && status.getUser() != null
                && status.getUser().getName() != null) {
            ret = status.getUser().getName();
            if (status.isRetweet() && status.getRetweetedStatus() != null
                    && status.getRetweetedStatus().getUser() != null
                    && status.getRetweetedStatus().getUser().getName() != null) {
                ret = status.getRetweetedStatus().getUser().getName();
            }
        }
        return ret;
    }

    /**
     * There are no null checks: the status must be non-null and, if it is a retweet, must carry
     * its retweeted status. The chosen text then passes through handle_spl_char.
     */
    public static String getTweetStatus(Status status) {
        String ret = status.getText();
        if (status.isRetweet()) {
            ret = status.getRetweetedStatus().getText();
        }
        return handle_spl_char(ret);
    }

    public static String getStatusWithDisplayURLs(Status status) {
        String converted = getTweetStatus(status);

        // Every occurrence of each entity's short URL in the text is replaced by its display form.
        // Media entities are handled the same way after URL entities, and entities absent from the
        // text are skipped.
        for (URLEntity entity : status.getURLEntities()) {
            if (converted.contains(entity.getURL())) {
                converted = converted.replace(entity.getURL(), entity.getDisplayURL());
            }
        }
        for (MediaEntity entity : status.getMediaEntities()) {
            if (converted.contains(entity.getURL())) {
                converted = converted.replace(entity.getURL(), entity.getDisplayURL());
            }
        }
        return converted;
    }

    /**
     * Replaces every URL span in the text with one that is drawn without an underline.
     */
    public static void removeUnderlines(Spannable text) {
        // Spans are collected first, so removing and re-adding them inside the loop does not
        // disturb the iteration. Each replacement keeps the original URL and range but is set with
        // flags 0.
        final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            final int start = text.getSpanStart(span);
            final int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            text.setSpan(span, start, end, 0);
        }
    }

    public static String getStatusWithDisplayURLsAndLinks(Status status) {
        final String twitter_url = "https://twitter.com/";
        // Newlines are stripped before linking, so the result is a single line of HTML-style
        // markup.
        String converted = getTweetStatus(status).replaceAll("\n", "");
        for (URLEntity entity : status.getURLEntities()) {
            if (converted.contains(entity.getURL())) {
                converted = converted.replace(entity.getURL(), "<a href='" + entity.getURL() + "'>" + entity.getDisplayURL() + "");
            }
        }
        for (MediaEntity entity : status.getMediaEntities()) {
            if (converted.contains(entity.getURL())) {
                converted = converted.replace(entity.getURL(), "<a href='" + entity.getURL() + "'>" + entity.getDisplayURL() + "");
            }
        }
        // Mentions and hashtags use replaceFirst, so each entity rewrites only the first "@name"
        // or "#tag" still in the text, and the entity value acts as a regex pattern there.
        // Mentions link to the profile page, and hashtags link to a search with "#" written as
        // %23.
        for (UserMentionEntity entity : status.getUserMentionEntities()) {
            if (converted.contains(entity.getScreenName())) {
                converted = converted.replaceFirst("@" + entity.getScreenName(), "<a href='" + twitter_url + entity.getScreenName() + "'>@" + entity.getScreenName() + "");
            }
        }
        for (HashtagEntity entity : status.getHashtagEntities()) {
            if (converted.contains(entity.getText())) {
                converted = converted.replaceFirst("#" + entity.getText(), "<a href='" + twitter_url + "search?q=%23" + entity.getText() + "'>#" + entity.getText() + "");
            }
        }

        return converted;
    }

    /**
     * For "@" and then "#", finds the next occurrence that has a character after it. Everything up
     * to and including that character is moved into tempStatus, and the search continues on the
     * rest. The loop ends when no such occurrence remains, and the collected prefix is then
     * rejoined with the remainder.
     */
    public static String handle_spl_char(String ret) {
        String spl_char[] = {"@", "#"};
        for (String aSpl_char : spl_char) {
            boolean isSplCharAvl = true;
            String tempStatus = "";

            while (isSplCharAvl) {
                int IndexOfChar = ret.indexOf(aSpl_char);

                if (IndexOfChar != -1
                        && (IndexOfChar + 1) < ret.length()) {
                    boolean engChar = String.valueOf(ret.charAt(IndexOfChar + 1)).matches("");
                        if (engChar) {
                            ret = ret.replace(aSpl_char, "" + aSpl_char);
                            tempStatus += ret.substring(0, IndexOfChar + 2);
                            ret = ret.substring(IndexOfChar + 2, ret.length());
                        } else {
                            ret = ret.replace(aSpl_char, "" + aSpl_char);
                            tempStatus += ret.substring(0, IndexOfChar + 2);
                            ret = ret.substring(IndexOfChar + 2, ret.length());
                        }

                } else {
                    break;
                }
            }
            ret = tempStatus + ret;
        }
        return ret;
    }

    /**
     * Checks against the account held by TweetStore, using the original author for a retweet.
     */
    public static Boolean isFollowingAuthor(Status status) {
        if (status.isRetweet()) {
            return TweetStore.getInstance().getAccount().isFriend(status.getRetweetedStatus().getUser());
        } else {
            return TweetStore.getInstance().getAccount().isFriend(status.getUser());
        }
    }

    /**
     * True when the user id of the original author (for a retweet) or of the poster equals the
     * stored account's user id.
     */
    public static Boolean isUsersTweet(Status status) {
        if (status.isRetweet()) {
            return status.getRetweetedStatus().getUser().getId() == TweetStore.getInstance().getAccount().getUserId();
        } else {
            return status.getUser().getId() == TweetStore.getInstance().getAccount().getUserId();
        }
    }

    /**
     * Callbacks a list row uses to request follow, favourite, retweet, reply and login actions;
     * socialListItemAttemptingFollow returns a boolean to the row.
     */
    public interface SocialListItemListener {
        boolean socialListItemAttemptingFollow(User user);
        void socialListItemRequestLogin();
        void socialListItemRetweetPressed(Status status);
        void socialListItemFollowRequested(Status status);
        void socialListItemUnfollowRequested(Status status);
        void socialListItemFavouriteRequested(Status status);
        void socialListItemUnfavouriteRequested(Status status);
        void socialListItemReplyRequested(Status status);
    }

    public static class ForcedURLSpan extends URLSpan {

        @SuppressWarnings("unused")
        public ForcedURLSpan(String url) {
            super((!Character.isLetter(url.charAt(url.length() - 1)) && !Character.isDigit(url.charAt(url.length() - 1))) ? url.substring(0, url.length() - 1) : url);
        }

        @Override
        public void onClick(@NonNull View widget) {
            AppAnalytics.getInstance().socialViewTweetLinkPressed();

            try {
                final PackageManager pm = widget.getContext().getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ComponentName cn = intent.resolveActivity(pm);
                // When resolution lands on the system ResolverActivity, the last activity returned
                // by queryIntentActivities is launched directly, so no chooser appears. With no
                // candidates, or with a direct handler, the default URLSpan behaviour runs.
                if (cn != null && cn.getClassName().contains(".ResolverActivity")) {
                    List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (appList.size() > 0) {
                        ResolveInfo resolver = appList.get(appList.size() - 1);
                        ActivityInfo target = resolver.activityInfo;
                        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())).setClassName(target.packageName, target.name));
                    } else {
                        super.onClick(widget);
                    }
                } else {
                    super.onClick(widget);
                }
            } catch (ActivityNotFoundException e) {
                super.onClick(widget);
            }
        }
    }

    public static class AnalyticURLSpan extends URLSpan {

        @SuppressWarnings("unused")
        public AnalyticURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(@NonNull View widget) {
            // Records the tap before the default URLSpan behaviour opens the link.
            AppAnalytics.getInstance().socialViewTweetLinkPressed();
            super.onClick(widget);
        }
    }

    public static class URLSpanNoUnderline extends URLSpan {

        @SuppressWarnings("unused")
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The superclass sets the link colour first; only the underline is turned off
            // afterwards.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
