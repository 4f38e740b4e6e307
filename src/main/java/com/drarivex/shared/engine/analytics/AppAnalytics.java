/*
 * Single shared analytics facade for the app. getInstance lazily builds one AppAnalytics, whose
 * inherited constructor creates the Flurry and Crashlytics loggers. Each named method turns a UI,
 * playback or login event into an event id plus an optional map of strings. Maps are started with
 * buildParams and extended with put, and every method ends in the inherited onLogEvent,
 * onStartTimedEvent, onEndTimedEvent or onError. Timed events are opened and closed by separate
 * start/end methods that share the same event id string, so the logger can pair them.
 */
package com.drarivex.shared.engine.analytics;

import com.drarivex.shared.engine.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppAnalytics extends AnalyticsWrapper {

    /**
     * Set by the first getInstance call and kept afterwards; nothing in this class clears it.
     */
    private static AppAnalytics mInstance = null;

    /**
     * The first call constructs the loggers, which read resources through AppContextProvider, so
     * that context must already be available; later calls return the same object.
     */
    public static AppAnalytics getInstance() {
        if (mInstance == null) {
            mInstance = new AppAnalytics();
        }
        return mInstance;
    }

    /**
     * Adds no shared keys. A null map becomes a new empty HashMap and a non-null map is returned
     * as is, so loggers reached through onLogEvent and onStartTimedEvent never receive null.
     */
    @Override
    protected Map<String, String> addGenericParams(Map<String, String> parameters) {
        if (null == parameters) {
            parameters = new HashMap<String, String>();
        }
        return parameters;
    }

    /**
     * Puts the name under the ScreenName key; a null name gives an empty map.
     */
    private Map<String, String> buildScreenParams(String screenName) {
        return buildParams("ScreenName", screenName);
    }

    /**
     * Returns a new mutable map holding k=v, or an empty map if either argument is null, and
     * callers add further keys with put. For example, buildParams("ID", "42") gives {ID=42}, and a
     * later put("title", t) makes two entries even when t is null, since HashMap accepts null
     * values.
     */
    public Map<String, String> buildParams(String k, String v) {
        Map<String, String> res = new HashMap<String, String>(1);
        if (k != null && v != null) {
            res.put(k, v);
        }
        return res;
    }

    /**
     * Called by AnalyticsActivityHelper with the activity's simple class name, it logs an ordinary
     * ScreenStart event rather than calling the logger's own onScreenStart.
     */
    public void onScreenStart(String screenName) {
        onLogEvent("ScreenStart", buildScreenParams(screenName));
    }

    /**
     * Logged as a separate ScreenEnd event, not as the end of a timed event.
     */
    public void onScreenEnd(String screenName) {
        onLogEvent("ScreenEnd", buildScreenParams(screenName));
    }

    public void onSponsorSplashScreenShown() {
        onLogEvent("Sponsor splash screen shown");
    }

    /**
     * Opens a timed event that endApplicationDidBecomeActive closes with the same id.
     */
    public void beginApplicationDidBecomeActive() {
        onStartTimedEvent("App:applicationDidBecomeActive");
    }

    public void endApplicationDidBecomeActive() {
        onEndTimedEvent("App:applicationDidBecomeActive");
    }

    public void galleryViewed(long id, String title) {
        // The id is logged as its decimal string, so 42 becomes "42", and the title is added even
        // when it is null.
        Map<String, String> params = buildParams("ID", Long.toString(id));
        params.put("title", title);
        onLogEvent("Gallery Viewed", params);
    }

    public void newsArticleViewed(long id, String title) {
        // Same ID-and-title map as galleryViewed, under its own event id.
        Map<String, String> params = buildParams("ID", Long.toString(id));
        params.put("title", title);
        onLogEvent("News Article Viewed", params);
    }

    public void videoDetailViewed(long id, String title) {
        Map<String, String> params = buildParams("ID", Long.toString(id));
        params.put("title", title);
        onLogEvent("Video Detail Viewed", params);
    }

    public void videoViewedByFilter(long id, String filter) {
        // Carries the filter in place of a title and logs under the shared Video Viewed id.
        Map<String, String> params = buildParams("ID", Long.toString(id));
        params.put("filter", filter);
        onLogEvent("Video Viewed", params);
    }

    public void goodItemForMainVideo() {
        onLogEvent("Good item for main video");
    }

    public void clickedExternal360DegreeYouTubeVideo(long id, String title) {
        Map<String, String> params = buildParams("ID", Long.toString(id));
        params.put("title", title);
        onLogEvent("360 degree YouTube video viewed", params);
    }

    public void mainVideoImpression(String url) {
        // A null url leaves the map empty, because buildParams drops the pair when the value is
        // null.
        onLogEvent("Video:Impression - user started watching main video", buildParams(
                "url", url));
    }

    public void advertVideoImpression() {
        onLogEvent("Video:Impression - user started watching new ad");
    }

    public void mainVideoCmsLoadFailed(String url) {
        onLogEvent("Main video CMS load failed", buildParams("CMSURL", url));
    }

    /**
     * Opens the timed event that endVideoViewOnScreen closes by the same id.
     */
    public void startVideoViewOnScreen() {
        onStartTimedEvent("Video:viewOnScreen");
    }

    public void endVideoViewOnScreen() {
        onEndTimedEvent("Video:viewOnScreen");
    }

    public void videoMainVideoFailed() {
        onLogEvent("Video:mainVideoFailed");
    }

    public void videoPlaybackError(int what, int extra) {
        // hasNetwork is the result of Utils.hasInternet() at the time of the error, written as
        // "true" or "false". what and extra are added as decimal strings, so (3, 7) gives what=3
        // and extra=7.
        Map<String, String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
        params.put("what", Integer.toString(what));
        params.put("extra", Integer.toString(extra));
        onLogEvent("VideoPlaybackError", params);
    }

    public void youTubeInitializationFailure(int error) {
        // Same network flag as videoPlaybackError, with the YouTube error code stored under the
        // what key.
        Map<String, String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
        params.put("what", Integer.toString(error));
        onLogEvent("YouTubeInitializationFailure", params);
    }

    public void youTubePlaybackError(int error) {
        Map<String, String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
        params.put("what", Integer.toString(error));
        onLogEvent("YouTubePlaybackError", params);
    }

    // type: 0 = article, 1 = video, 2 = gallery
    public void shareCmsItemNoUrlStarted(int type) {
        // Any type outside 0 to 2 leaves eventId null, so nothing is logged; type 3, for example,
        // is dropped silently.
        String eventId = null;
        switch (type) {
            case 0:
                eventId = "News Article:shareArticleNoURLStarted";
                break;
            case 1:
                eventId = "Video:shareVideoNoURLStarted";
                break;
            case 2:
                eventId = "Gallery:shareGalleryNoURLStarted";
                break;
        }
        if (eventId != null) {
            onLogEvent(eventId);
        }
    }

    public void shareCmsItemUrlStarted(long id, int type, String title, String web_url) {
        // Uses the same type mapping as shareCmsItemNoUrlStarted. The map is built only after a
        // type matches, so an unknown type logs nothing.
        String eventId = null;
        switch (type) {
            case 0:
                eventId = "News Article:shareArticleURLStarted";
                break;
            case 1:
                eventId = "Video:shareVideoURLStarted";
                break;
            case 2:
                eventId = "Gallery:shareGalleryURLStarted";
                break;
        }
        if (eventId != null) {
            Map<String, String> params = buildParams("ID", Long.toString(id));
            params.put("URL", web_url);
            params.put("title", title);
            onLogEvent(eventId, params);
        }
    }

    public void configFileLoadFromServerSucceeded() {
        onLogEvent("Config: file load from server succeeded");
    }

    public void configFileLoadFromServerFailed(Exception e) {
        // Expects a non-null exception, whose toString (class name plus any message) is logged
        // under the error key.
        onLogEvent("Config: file load from server failed", buildParams("error", e.toString()));
    }

    public void interactionSeenEventStateChange() {
        onLogEvent("Interaction seen event state change");
    }

    public void facebookAuthenticationError(int httpResponseErrorCode, int facebookErrorCode, int facebookSubErrorCode,
                                            String errorType, String errorMessage) {
        // This map is sent through onError rather than onLogEvent, so it skips addGenericParams
        // and reaches the logger's error call exactly as built here.
        Map<String, String> params = buildParams("httpResponseErrorCode", Integer.toString(httpResponseErrorCode));
        params.put("facebookErrorCode", Integer.toString(facebookErrorCode));
        params.put("facebookSubErrorCode", Integer.toString(facebookSubErrorCode));
        params.put("errorType", errorType);
        params.put("errorMessage", errorMessage);
        onError("facebookAuthenticationError", params);
    }

    public void facebookAuthenticationFailed() {
        onLogEvent("FB Authentication Failed");
    }

    public void facebookConnectPressed() {
        onLogEvent("FB Connect Pressed");
    }

    public void facebookCancelPressed() {
        onLogEvent("FB Cancel Pressed");
    }

    public void facebookAuthenticationSuccess() {
        onLogEvent("FB Authentication Success");
    }

    public void facebookRequestFailed() {
        onLogEvent("FB request failed");
    }

    public void facebookLogoutMenuPressed() {
        onLogEvent("FB Logout Menu Pressed");
    }

    public void gameTappedTwitterLogin() {
        onLogEvent("Playalong View:Tapped twitter login");
    }

    public void twitterLogoutMenuPressed() {
        onLogEvent("Twitter Logout Menu Pressed");
    }

    public void socialViewTwitterDidLogin() {
        onLogEvent("Social View:Twitter did login");
    }

    public void socialViewTwitterDidNotLogin(int errorCode) {
        // String concatenation gives the same decimal digits as the Integer.toString used in
        // twitterError.
        Map<String, String> params = buildParams("code", "" + errorCode);
        onLogEvent("Social View:Twitter did not login - error", params);
    }

    public void socialViewTwitterFailedToGetRequestToken(int errorCode) {
        Map<String, String> params = buildParams("code", "" + errorCode);
        onLogEvent("Social View:Twitter fetch request token failed - error", params);
    }

    /**
     * This overload takes no code and logs under a different event id from the coded version.
     */
    public void socialViewTwitterDidNotLogin() {
        onLogEvent("Social View:Twitter did not login");
    }

    public void twitterError(int code) {
        Map<String, String> params = buildParams("code", Integer.toString(code));
        onLogEvent("Twitter error", params);
    }

    /**
     * Opens the timed event that endSocialView closes by the same id.
     */
    public void startSocialView() {
        onStartTimedEvent("Social View:viewDidAppear");
    }

    public void endSocialView() {
        onEndTimedEvent("Social View:viewDidAppear");
    }

    public void socialViewTappedTwitterLogin() {
        onLogEvent("Social View:Tapped twitter login");
    }

    public void socialViewTweetProfileFromListView() {
        onLogEvent("Social View:tweet profile from list view");
    }

    public void socialViewTweetFromSocialView() {
        onLogEvent("Social View:Tweet from social view");
    }

    public void socialViewRetweet() {
        onLogEvent("Social View:Retweet");
    }

    public void socialViewRemoveRetweet() {
        onLogEvent("Social View:Remove Retweet");
    }

    public void socialViewFavouriteTweet() {
        onLogEvent("Social View:Favourite tweet");
    }

    public void socialViewUnfavouriteTweet() {
        onLogEvent("Social View:Unfavourite tweet");
    }

    public void socialViewTweetReply() {
        onLogEvent("Social View:Tweet reply");
    }

    public void socialViewTweetFollow() {
        onLogEvent("Social View:Tweet follow");
    }

    public void socialViewTweetLinkPressed() {
        onLogEvent("Social View:Tweet link pressed");
    }

    public void socialViewTweetExpand() {
        onLogEvent("Social View:Tweet expand pressed");
    }

    public void startLatestView() {
        onStartTimedEvent("Latest View:viewDidAppear");
    }

    public void endLatestView() {
        onEndTimedEvent("Latest View:viewDidAppear");
    }

    public void startContestantsView(int id, String contestant) {
        // The int id is widened to long before formatting, which yields the same digits as
        // Integer.toString.
        Map<String, String> params = buildParams("id", Long.toString(id));
        params.put("contestant", contestant);
        // Parameters are attached when the timed event starts; endContestantsView closes it by id
        // alone.
        onStartTimedEvent("Contestants View:viewDidAppear", params);
    }

    public void endContestantsView() {
        onEndTimedEvent("Contestants View:viewDidAppear");
    }

    public void startContestantDetailView(int id, String contestant) {
        Map<String, String> params = buildParams("id", Long.toString(id));
        params.put("contestant", contestant);
        onStartTimedEvent("Contestants: Tablet detail view", params);
    }

    public void endContestantDetailView() {
        onEndTimedEvent("Contestants: Tablet detail view");
    }

    public void startContestantsVideoView() {
        onStartTimedEvent("Contestants Video View:viewDidAppear");
    }

    public void endContestantsVideoView() {
        onEndTimedEvent("Contestants Video View:viewDidAppear");
    }

    public void startVoteView() {
        onStartTimedEvent("Vote View:viewDidAppear");
    }

    public void endVoteView() {
        onEndTimedEvent("Vote View:viewDidAppear");
    }

    public void socialViewTappedVotingTerms() {
        onLogEvent("Voting: Voting terms pressed");
    }

    public void socialViewTappedVotingFAQ() {
        onLogEvent("Voting: FAQs pressed");
    }

    public void socialViewTappedVotingHistory() {
        onLogEvent("Voting: History pressed");
    }

    public void contestantsTappedTwitterFollow(long id, String name) {
        Map<String, String> params = buildParams("id", Long.toString(id));
        params.put("name", name);
        onLogEvent("Contestants: User pressed Twitter follow", params);
    }

    public void contestantsTappedInstagramFollow(long id, long instagram, String name) {
        Map<String, String> params = buildParams("id", Long.toString(id));
        params.put("instagram", Long.toString(instagram));
        params.put("name", name);
        onLogEvent("Contestants: User pressed Instagram follow", params);
    }

    public void startContestantsTabView(int id, String contestant, String tabName) {
        Map<String, String> params = buildParams("id", Long.toString(id));
        params.put("contestant", contestant);
        params.put("tab", tabName);
        // Opens the timed event that endContestantsTabView closes by the same id, with the
        // contestant and tab name attached at the start.
        onStartTimedEvent("Content tab changed", params);
    }

    public void endContestantsTabView() {
        onEndTimedEvent("Content tab changed");
    }

    public void blindPreviewPauseTimerCallbackError(int contestantIndex) {
        Map<String, String> params = buildParams("contestantIndex", Integer.toString(contestantIndex));
        onLogEvent("BlindPreview: PauseTimerCallbackError", params);
    }

    public void blindDuringVote(long eventid, long contestantid, int tagChoiceId) {
        // Both blindDuring methods send the same three keys and differ only in event id.
        Map<String, String> params = buildParams("eventid", Long.toString(eventid));
        params.put("contestantid", Long.toString(contestantid));
        params.put("choice", Integer.toString(tagChoiceId));
        onLogEvent("HomeCoach:BlindDuring:Playalong", params);
    }

    public void blindDuringResults(long eventid, long contestantid, int tagChoiceId) {
        Map<String, String> params = buildParams("eventid", Long.toString(eventid));
        params.put("contestantid", Long.toString(contestantid));
        params.put("choice", Integer.toString(tagChoiceId));
        onLogEvent("HomeCoach:BlindDuring:Results", params);
    }

    public void voteAlertPopupError(int contestantId, String contestantName) {
        Map<String, String> params = buildParams("contestantid", Integer.toString(contestantId));
        params.put("contestantname", contestantName);
        onLogEvent("Contestants:voteAlertPopupError", params);
    }

    /**
     * Only delegates to the base class, which forwards to the crash logger when one is set.
     */
    @Override
    public void onHandledException(Exception e) {
        super.onHandledException(e);
    }

    @Override
    public void setUserId(String userId) {
        super.setUserId(userId);
    }

    public void startYourTeamView() {
        onStartTimedEvent("YourTeam View:viewDidAppear");
    }

    /**
     * Closes the timed event opened by startYourTeamView, matched by the identical id string.
     */
    public void endYourTeamView() {
        onEndTimedEvent("YourTeam View:viewDidAppear");
    }

}
