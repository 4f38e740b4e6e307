/*
 * Routes the app's analytics calls to two sinks. View and user-action events go to an EchoClient,
 * while named events and parameter maps go to AppAnalytics. A lazily built singleton decides once,
 * on its first getInstance call, whether Echo is active, from a configured on/off flag and a
 * random 1..100 sample checked against a configured threshold. When Echo is inactive no EchoClient
 * exists and the Echo forwarders do nothing, but AppAnalytics events are still sent. Page methods
 * pass a label through logEchoPage and logFlurryPage; action methods fetch labels from GameUtils
 * and call userActionEvent, often next to an AppAnalytics event. SharedConfig must hold its JSON
 * and AppContextProvider must have a context before the first getInstance call.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import uk.co.quarator.echo.EchoClient;
import uk.co.quarator.echo.enumerations.ApplicationType;

/**
 * The instance holds the counter format string and the EchoClient, while the enable flag and the
 * instance are static, so the sampling decision is shared by the whole process.
 */
public class EchoAnalytics {
    public static final String EVENT_TAG = "thevoiceuk_event";
    public static final String MODE_TAG = "thevoiceuk_mode";
    /**
     * Label key under which logVideoPlayback stores the video id in the Echo labels map.
     */
    public static final String YOUTUBE_CLICK = "youtube-click";
    /**
     * Starts true and is set to false by getInstance when the sample or the config flag excludes
     * this run. Nothing here sets it back to true, so an excluded process stays excluded even if
     * the config changes later.
     */
    private static boolean mEnableEcho = true;

    /**
     * Copied from voiceEchoClientCounterName in init and returned by getCounterFormatString
     * whether or not Echo is enabled.
     */
    private String mCounterFormatString;
    /**
     * Stays null when Echo is disabled, because init builds it only inside the mEnableEcho branch;
     * the forwarding methods test it alongside the flag.
     */
    private EchoClient mEcho;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EchoAnalytics mInstance;

    /**
     * Echo action-type strings, passed as the first argument of userActionEvent. HOMECOACH_CLICK
     * carries the value "blinds-control", and LOGIN and LOGOUT are passed in the action-name slot
     * by logSocialLogin and logSocialLogout.
     */
    public static class ActionType {
        public static final String CHOOSE       = "choose";
        public static final String SELECT       = "select";
        public static final String CLICK        = "click";
        public static final String SHARE        = "share";
        public static final String RATE         = "rate";
        public static final String RATE_LEFT    = "rate-left";
        public static final String RATE_RIGHT   = "rate-right";
        public static final String EXTLINK      = "extlink";
        public static final String HOMECOACH_CLICK = "blinds-control";
        public static final String LOGIN        = "login";
        public static final String LOGOUT       = "logout";
        public static final String RESULT       = "result";
        public static final String CATEGORY_CLICK = "category-click";
    }

    public static class Mode {
        public static final String PLAYALONG = "playalong";
        public static final String PRE_TX = "pre-tx";
    }

    /**
     * Page labels used as Echo counter names, via GameUtils.formatEchoCounter, and as the text
     * after "viewpage:" in AppAnalytics page events.
     */
    public static class Label {
        public static final String SPLASH    = "splash";
        public static final String PROFILE   = "profile";
        public static final String COMPETITION = "competition";
        public static final String SCOREBOARD   = "scoreboard";

        public static final String YOURTEAM = "yourteam";
        public static final String YOURTEAM_CHALLENGES = "yourteam.challenges";
        public static final String YOURTEAM_PLAY    = "yourteam.play";
        /**
         * A format pattern, not a finished label: logYourTeamPlayRoundPage fills %d with the
         * round, so round 3 gives "yourteam.play_round3".
         */
        public static final String YOURTEAM_PLAY_ROUND_N = "yourteam.play_round%d";
        public static final String YOURTEAM_PLAY_SUMMARY = "yourteam.play_summary";

        public static final String VOTE         = "vote";

        public static final String YOURTEAM_MANAGE = "yourteam.manage";

        public static final String LATEST = "latest";
        public static final String LATEST_ARTICLE = "latest.article";
        public static final String LATEST_GALLERY = "latest.gallery";
        public static final String LATEST_GALLERY_PHOTO = "latest.gallery.photo";
        public static final String LATEST_VIDEO_PLAYER = "latest.video";
        public static final String LATEST_VIDEO_DETAIL = "latest.videodetail";

        public static final String SOCIAL = "social";
        public static final String SOCIAL_DETAIL = "social.tweetdetail";

        public static final String HOMECOACH = "homecoach";
        public static final String HOMECOACH_INTRO_LIVE = "homecoach.intro_live";
        public static final String HOMECOACH_INTRO_MIDWEEK = "homecoach.intro_midweek";
        public static final String HOMECOACH_OFFLINE = "homecoach.offline";
        public static final String HOMECOACH_BLINDS_REVEAL = "homecoach.blinds_reveal";
        public static final String HOMECOACH_BLINDS_SINGING_NEXT = "homecoach.blinds_singingnext";
        public static final String HOMECOACH_BLINDS_AUDITION = "homecoach.blinds_audition";
        public static final String HOMECOACH_BLINDS_SUMMARY = "homecoach.blinds_summary";
        public static final String HOMECOACH_BLINDS_RATE_PERFORMANCE = "homecoach.blinds_rateperformance";
        public static final String HOMECOACH_BLINDS_RATER_REVEAL = "homecoach.blinds_raterreveal";
        public static final String HOMECOACH_BATTLES_BATTLE = "homecoach.battles_battle";
        public static final String HOMECOACH_BATTLES_RESULT_REVEAL = "homecoach.battles_resultreveal";
        public static final String HOMECOACH_BATTLES_WEEKLY_RESULTS = "homecoach.battles_weeklyresults";
        public static final String HOMECOACH_TRIVIA = "homecoach.trivia";
        public static final String HOMECOACH_POLL = "homecoach.poll";
    }

    /**
     * Action names passed as the second argument of userActionEvent; for HomeCoach clicks they are
     * also appended to the AppAnalytics event name, so "HomeCoach:click:" plus TURN gives
     * "HomeCoach:click:turn".
     */
    public static class ActionName {
        public static final String OPPONENT_FRIEND  = "friend";
        public static final String OPPONENT_RANDOM  = "random";
        public static final String SPIN             = "spin";
        public static final String CARD             = "card";

        public static final String VIEW_RESULTS      = "view-results";
        public static final String WON              = "won";
        public static final String LOST             = "lost";
        public static final String DRAW             = "draw";

        public static final String NEXT_ROUND       = "next-round";
        public static final String QUIT_GAME        = "quit-game";
        public static final String PLAY_AGAIN       = "play-again";

        public static final String AUDITIONS        = "auditions";
        public static final String VIDEOS           = "videos";
        public static final String GALLERY          = "gallery";
        public static final String NEWS             = "news";

        public static final String FACEBOOK         = "facebook";
        public static final String TWITTER          = "twitter";
        public static final String YOUTUBE          = "youtube";

        public static final String TURN             = "turn";
        public static final String HIDDEN           = "hidden";
        public static final String PLAY             = "play";
        public static final String PAUSE            = "pause";
        public static final String SKIP             = "skip";
        public static final String REPEAT           = "repeat";
        public static final String RESTART          = "restart";

        /**
         * logUserRated lowercases the incoming button label, so a label "WOW" yields "wow", the
         * same text as RATER_WOW.
         */
        public static final String RATER_WOW        = "wow";
        public static final String RATER_GREAT      = "great";
        public static final String RATER_GOOD       = "good";
        public static final String RATER_OK         = "ok";
        public static final String ANSWER_SELECTED  = "answer-selected";

        public static final String SHARE_VIA_CHOOSER = "share-via-chooser";
        public static final String VOTE = "vote";
        public static final String REPLACE = "replace";
        public static final String ADD = "add";
        public static final String AUTOFILL = "autofill";

        /**
         * Begins with a hyphen; the see-more name below is this value followed by "-see-more".
         */
        public static final String SONG_DOWNLOAD_7DIGITAL           = "-7digital";
        public static final String SONG_DOWNLOAD_7DIGITAL_SEE_MORE  = SONG_DOWNLOAD_7DIGITAL + "-see-more";
    }

    /**
     * Prefixes for AppAnalytics page-event names. HOMECOACH ends in a colon with no space and is
     * followed directly by "viewpage:", while YOURTEAM is concatenated into a label by
     * logYourTeamViewResultsView.
     */
    public static class FlurryPrefix {
        public static final String YOURTEAM = "Your Team: ";
        public static final String HOMECOACH = "HomeCoach:";
    }

    /**
     * Builds the singleton on first use and makes the Echo decision before the constructor and
     * init run, because init reads mEnableEcho to choose whether to create the EchoClient.
     */
    public static EchoAnalytics getInstance() {
        if (null == mInstance) {
            Random rand = new Random();
            // sample in the range 1..100 against the configured percentage
            int value = rand.nextInt(100) + 1;
            // Echo is turned off if the sample exceeds voiceEchoRandomNumber or
            // voiceEchoLoggingEnabled is false. With a threshold of 25, samples 1..25 keep Echo on
            // and 26..100 turn it off, so about 25 runs in 100 report. A threshold of 0 turns it
            // off in every case, and 100 or more keeps it on whenever the flag is true.
            if ( (value > SharedConfig.getInstance().getSharedConfigJson().voiceEchoRandomNumber) || (SharedConfig.getInstance().getSharedConfigJson().voiceEchoLoggingEnabled == false) ) {
                mEnableEcho = false;
            }

            // init runs right after construction with the application context from
            // AppContextProvider, so the shared config must already be loaded at this point.
            mInstance = new EchoAnalytics();
            mInstance.init(AppContextProvider.getContext());
        }

        return mInstance;
    }

    /**
     * Reads the shared config once; later config changes do not reach mCounterFormatString or the
     * EchoClient.
     */
    private void init(Context context) {
        SharedConfigJson sc = SharedConfig.getInstance().getSharedConfigJson();

        // we need this even when echo logging disabled
        mCounterFormatString = sc.voiceEchoClientCounterName;

        if (mEnableEcho) {
            // The configured parameter map goes straight to the EchoClient constructor along with
            // the application name, the MOBILE_APP type and the start name from the same config.
            HashMap<String, String> params = sc.voiceEchoConfigParams;

            mEcho = new EchoClient(
                sc.voiceEchoClientApplicationName,
                ApplicationType.MOBILE_APP,
                sc.voiceEchoClientStartName,
                context,
                params);
        }
    }

    /**
     * Usable whether or not Echo is enabled, since init assigns it before the mEnableEcho check.
     */
    public String getCounterFormatString() {
        return mCounterFormatString;
    }

    /**
     * The four forwarders below share one guard: with Echo disabled or no client, the call is
     * dropped and the labels are ignored.
     */
    public void appForegroundedEvent(HashMap<String, String> labels) {
        if (mEnableEcho && mEcho != null) {
            mEcho.appForegrounded(labels);
        }
    }

    public void appBackgroundedEvent(HashMap<String, String> labels) {
        if (mEnableEcho && mEcho != null) {
            mEcho.appBackgrounded(labels);
        }
    }

    /**
     * Sends a view under the given counter name; page methods reach it through logEchoPage.
     */
    public void viewEvent(String counterName, HashMap<String, String> labels) {
        if (mEnableEcho && mEcho != null) {
            mEcho.viewEvent(counterName, labels);
        }
    }

    /**
     * Sends an Echo user action; the log methods below pair a type from ActionType with a name
     * from ActionName and labels from GameUtils.
     */
    public void userActionEvent(String actionType, String actionName, HashMap<String, String> labels) {
        if (mEnableEcho && mEcho != null) {
            mEcho.userActionEvent(actionType, actionName, labels);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Various tracking events for Flurry and Echo
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public void logSplashScreen() {
        // Sends an Echo view but no AppAnalytics page event for the splash screen.
        logEchoPage(Label.SPLASH);
    }

    /**
     * The usual page pair: an Echo view for the label, then an AppAnalytics event named
     * "viewpage:scoreboard", because the one-argument logFlurryPage uses an empty prefix.
     */
    public void logScoreboardViewed() {
        logEchoPage(Label.SCOREBOARD);
        logFlurryPage(Label.SCOREBOARD);
    }

    /**
     * AppAnalytics only, with a single "filter" parameter holding the button name; nothing is sent
     * to Echo.
     */
    public void logScoreboardFilterButton(String name) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("filter", name);
        AppAnalytics.getInstance().onLogEvent("Scoreboard: Scoreboard filter", params);
    }

    public void logScoreboardChallengeBack(String against) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("against", against);
        AppAnalytics.getInstance().onLogEvent("Scoreboard: Challenge back", params);
    }

    public void logUserProfileViewed() {
        logEchoPage(Label.PROFILE);
        logFlurryPage(Label.PROFILE);
    }

    public void logYourTeamTopLevelPage() {
        logEchoPage(Label.YOURTEAM);
        logFlurryPage(Label.YOURTEAM);
    }

    public void logYourTeamChallengesPage() {
        logEchoPage(Label.YOURTEAM_CHALLENGES);
        logFlurryPage(Label.YOURTEAM_CHALLENGES);
    }

    /**
     * Both challenge buttons log only to AppAnalytics; replay puts the name under "challenger" and
     * challenge-back puts it under "against".
     */
    public void logYourTeamChallengesReplayButton(String replayerName) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("challenger", replayerName);
        AppAnalytics.getInstance().onLogEvent("Challenges: Challenge replay", params);
    }

    public void logYourTeamChallengesChallengeBackButton(String replayerName) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("against", replayerName);
        AppAnalytics.getInstance().onLogEvent("Challenges: Challenge back", params);
    }


    public void logYourTeamPlayPage() {
        logEchoPage(Label.YOURTEAM_PLAY);
        logFlurryPage(Label.YOURTEAM_PLAY);
    }

    /**
     * isFriend is unboxed, so passing null throws NullPointerException. The chosen name feeds both
     * sinks: "against" is "friend" or "random" for AppAnalytics, and the same string is the Echo
     * action name under CHOOSE.
     */
    public void logYourTeamStartGame(String gameStateData, Boolean isFriend) {
        String name;
        if (isFriend) {
            name = ActionName.OPPONENT_FRIEND;
        } else {
            name = ActionName.OPPONENT_RANDOM;
        }
        Map<String, String> params = AppAnalytics.getInstance().buildParams("against", name);
        AppAnalytics.getInstance().onLogEvent("Your Team: Opponent", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();

        userActionEvent(ActionType.CHOOSE, name, labels);
    }

    public void logYourTeamPlayRoundPage(Integer onRound) {
        // String.format with the %d pattern: round 2 gives "yourteam.play_round2", and a null
        // round prints "null", giving "yourteam.play_roundnull". The formatted label serves both
        // the Echo view and the "viewpage:" event.
        String label = String.format(Label.YOURTEAM_PLAY_ROUND_N, onRound);
        logEchoPage(label);
        logFlurryPage(label);
    }

    /**
     * Echo only: the next-round and view-results buttons send a SELECT action with no AppAnalytics
     * event.
     */
    public void logYourTeamNextRoundButton() {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.NEXT_ROUND, labels);
    }

    /**
     * The category goes to AppAnalytics only; the Echo action carries just SELECT, "spin" and the
     * GameUtils labels.
     */
    public void logYourTeamCategorySpinner(String category) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("category", category);
        AppAnalytics.getInstance().onLogEvent("Your Team: Spin", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.SPIN, labels);
    }

    /**
     * buildParams seeds the map with the category, then the card id is added as a decimal string,
     * e.g. cardid "42".
     */
    public void logYourTeamUserPlayedCard(int cardId, String category) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("category", category);
        params.put("cardid", String.valueOf(cardId));
        AppAnalytics.getInstance().onLogEvent("Your Team: Card played", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.CARD, labels);
    }

    public void logYourTeamQuitGameButton(Integer onRoundNumber) {
        // The round is converted with String.valueOf(Object), so a null Integer becomes the text
        // "null" instead of throwing.
        Map<String, String> params = AppAnalytics.getInstance().buildParams("round", String.valueOf(onRoundNumber));
        AppAnalytics.getInstance().onLogEvent("Your Team: Quit game", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.QUIT_GAME, labels);
    }

    public void logYourTeamViewResultsButton() {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.VIEW_RESULTS, labels);
    }

    /**
     * Echo gets the summary label, while AppAnalytics gets "viewpage:Your Team: Results", because
     * the prefix is built into the label and logFlurryPage adds an empty prefix.
     */
    public void logYourTeamViewResultsView(String gameStateData) {
        logEchoPage(Label.YOURTEAM_PLAY_SUMMARY);
        logFlurryPage(FlurryPrefix.YOURTEAM + "Results");
    }

    /**
     * Win and loss share one parameter layout with both card ids; only the event name and the Echo
     * action, WON or LOST, differ.
     */
    public void logUserWonCardGame(String category, int winningCard, int losingCard) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("category", category);
        params.put("winning_card", String.valueOf(winningCard));
        params.put("losing_card", String.valueOf(losingCard));
        AppAnalytics.getInstance().onLogEvent("Your Team: Card win", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.RESULT, ActionName.WON, labels);
    }

    public void logUserLostCardGame(String category, int winningCard, int losingCard) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("category", category);
        params.put("winning_card", String.valueOf(winningCard));
        params.put("losing_card", String.valueOf(losingCard));
        AppAnalytics.getInstance().onLogEvent("Your Team: Card lose", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.RESULT, ActionName.LOST, labels);
    }

    /**
     * A draw has a single card, so it is written under both winning_card and losing_card to keep
     * the same keys as a win or a loss.
     */
    public void logUserDrewCardGame(String category, int card) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("category", category);
        params.put("winning_card", String.valueOf(card));
        params.put("losing_card", String.valueOf(card));
        AppAnalytics.getInstance().onLogEvent("Your Team: Card draw", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.RESULT, ActionName.DRAW, labels);
    }

    /**
     * Sends an AppAnalytics "view" action and an Echo view, but no "viewpage:" event.
     */
    public void logManageYourTeamPage() {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("action", "view");
        AppAnalytics.getInstance().onLogEvent("Your Team: Manage Team", params);

        logEchoPage(Label.YOURTEAM_MANAGE);
    }

    /**
     * AppAnalytics gets the "autofill" action under the shared Manage Team event name, and Echo
     * gets CLICK with "autofill".
     */
    public void logManageYourTeamAutoFill(int cardsAdded) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("action", "autofill");
        AppAnalytics.getInstance().onLogEvent("Your Team: Manage Team", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CLICK, ActionName.AUTOFILL, labels);
    }

    public void logManageYourTeamPageCardAdded(int cardId) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("action", "card added");
        params.put("cardid", String.valueOf(cardId));
        AppAnalytics.getInstance().onLogEvent("Your Team: Manage Team", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CLICK, ActionName.ADD, labels);
    }

    /**
     * Sends a "card auto" event, then delegates to logManageYourTeamPageCardAdded, so one auto-add
     * yields two Manage Team events ("card auto" and "card added") plus an Echo ADD action.
     */
    public void logManageYourTeamPageCardAutoAdded(int cardId) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("action", "card auto");
        params.put("cardid", String.valueOf(cardId));
        AppAnalytics.getInstance().onLogEvent("Your Team: Manage Team", params);

        logManageYourTeamPageCardAdded(cardId);
    }

    /**
     * Both ids go under keys containing a space, "old card" and "new card", unlike the "cardid"
     * key used by the add methods.
     */
    public void logManageYourTeamPageCardSwapped(int oldCardId, int newCardId) {
        Map<String, String> params = AppAnalytics.getInstance().buildParams("action", "card swapped");
        params.put("old card", String.valueOf(oldCardId));
        params.put("new card", String.valueOf(newCardId));
        AppAnalytics.getInstance().onLogEvent("Your Team: Manage Team", params);

        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CLICK, ActionName.REPLACE, labels);
    }

    /**
     * The filter string becomes the Echo action name under CATEGORY_CLICK; nothing goes to
     * AppAnalytics.
     */
    public void logCMSFilterChange(String filter) {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CATEGORY_CLICK, filter, labels);
    }

    /**
     * Like the splash screen, the latest list sends an Echo view without an AppAnalytics page
     * event, while the detail pages below send both.
     */
    public void logLatestView() {
        logEchoPage(EchoAnalytics.Label.LATEST);
    }

    /**
     * Detail pages send an Echo view and a "viewpage:" event under the same dotted label, e.g.
     * "viewpage:latest.article".
     */
    public void logArticleView() {
        logEchoPage(EchoAnalytics.Label.LATEST_ARTICLE);
        logFlurryPage(EchoAnalytics.Label.LATEST_ARTICLE);
    }

    public void logGalleryView() {
        logEchoPage(EchoAnalytics.Label.LATEST_GALLERY);
        logFlurryPage(EchoAnalytics.Label.LATEST_GALLERY);
    }

    public void logPhotoView() {
        logEchoPage(EchoAnalytics.Label.LATEST_GALLERY_PHOTO);
        logFlurryPage(EchoAnalytics.Label.LATEST_GALLERY_PHOTO);
    }

    public void logVideoDetailView() {
        logEchoPage(EchoAnalytics.Label.LATEST_VIDEO_DETAIL);
        logFlurryPage(EchoAnalytics.Label.LATEST_VIDEO_DETAIL);
    }

    /**
     * The player page view is sent first in every call; the external-link action follows only for
     * a non-null id, which is added to the GameUtils labels under YOUTUBE_CLICK before the EXTLINK
     * action goes out.
     */
    public void logVideoPlayback(String youTubeId) {
        logEchoPage(EchoAnalytics.Label.LATEST_VIDEO_PLAYER);
        if (null != youTubeId) {
            HashMap<String, String> labels = GameUtils.getEventLabels();
            labels.put(YOUTUBE_CLICK, youTubeId);
            userActionEvent(ActionType.EXTLINK, ActionName.YOUTUBE, labels);
        }
    }

    /**
     * The social list is Echo only; the tweet detail page below sends both events.
     */
    public void logTwitterPage() {
        logEchoPage(EchoAnalytics.Label.SOCIAL);
    }

    public void logTweetDetailPage() {
        logEchoPage(EchoAnalytics.Label.SOCIAL_DETAIL);
        logFlurryPage(EchoAnalytics.Label.SOCIAL_DETAIL);
    }

    /**
     * HomeCoach pages use the two-argument logFlurryPage, giving names such as
     * "HomeCoach:viewpage:homecoach.intro_live".
     */
    public void logHomeCoachIntroLive() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_INTRO_LIVE);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_INTRO_LIVE);
    }

    public void logHomeCoachIntroMidweek() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_INTRO_MIDWEEK);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_INTRO_MIDWEEK);
    }

    public void logHomeCoachOffline() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_OFFLINE);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_OFFLINE);
    }

    /**
     * HomeCoach controls fetch labels with getEventLabels(true), the same flag logEchoPage
     * forwards as includePreTX, and log an AppAnalytics event named "HomeCoach:click:" plus the
     * action name.
     */
    public void logUserTurnedOnBlindsPreview(long contestantId) {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.TURN, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.TURN);
    }

    /**
     * The During variants delegate to the Preview ones, so both phases produce identical events.
     */
    public void logUserTurnedOnBlindsDuring(long contestantId) {
        logUserTurnedOnBlindsPreview(contestantId);
    }

    public void logUserDidNotTurnOnBlindsPreview(long contestantId) {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.HIDDEN, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.HIDDEN);
    }

    public void logUserDidNotTurnOnBlindsDuring(long contestantId) {
        logUserDidNotTurnOnBlindsPreview(contestantId);
    }

    public void logUserPressedPlayOnBlindsPreview(long contestantId) {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.PLAY, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.PLAY);
    }

    public void logUserPressedPauseOnBlindsPreview(long contestantId) {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.PAUSE, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.PAUSE);
    }

    public void logUserPressedSkipOnBlindsPreview(long contestantId) {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.SKIP, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.SKIP);
    }

    public void logUserPressedRepeatOnBlindsPreview(long contestantId) {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.REPEAT, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.REPEAT);
    }

    /**
     * Same click pattern as the other controls, with "restart" as the action name.
     */
    public void logUserPressedRestartOnBlindsPreview() {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.HOMECOACH_CLICK, ActionName.RESTART, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:click:" + ActionName.RESTART);
    }

    /**
     * Same events as logBlindsDuringResults; the Echo view is sent with includePreTX true.
     */
    public void logBlindsResults() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_SUMMARY, true);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BLINDS_SUMMARY);
    }

    /**
     * The preview and during share methods send identical events: SHARE with "share-via-chooser"
     * to Echo and "HomeCoach:share:share-via-chooser" to AppAnalytics.
     */
    public void logUserSharedBlindsPreviewResults() {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.SHARE, ActionName.SHARE_VIA_CHOOSER, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:share:" + ActionName.SHARE_VIA_CHOOSER);
    }

    public void logUserSharedBlindsDuringResults() {
        HashMap<String, String> labels = GameUtils.getEventLabels(true);
        userActionEvent(ActionType.SHARE, ActionName.SHARE_VIA_CHOOSER, labels);
        AppAnalytics.getInstance().onLogEvent("HomeCoach:share:" + ActionName.SHARE_VIA_CHOOSER);
    }

    /**
     * The preview and singing-next calls are aliases of logBlindsDuringNext.
     */
    public void logBlindsPreviewNext(long contestantId) {
        logBlindsDuringNext(contestantId);
    }

    /**
     * Blinds stage pages pass includePreTX true to Echo and attach the contestant id as a
     * "contestantId" parameter on the AppAnalytics page event.
     */
    public void logBlindsDuringNext(long contestantId) {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_SINGING_NEXT, true);
        logFlurryPageWithContestant(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BLINDS_SINGING_NEXT, contestantId);
    }

    public void logSingingNext(long contestantId) {
        logBlindsDuringNext(contestantId);
    }

    /**
     * Alias of logBlindsDuringSingingNow, as is logAuditionStarted below.
     */
    public void logBlindsPreviewAudition(long contestantId) {
        logBlindsDuringSingingNow(contestantId);
    }

    public void logBlindsDuringSingingNow(long contestantId) {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_AUDITION, true);
        logFlurryPageWithContestant(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BLINDS_AUDITION, contestantId);
    }

    public void logAuditionStarted(long contestantId) {
        logBlindsDuringSingingNow(contestantId);
    }

    /**
     * Alias of logBlindsDuringReveal.
     */
    public void logBlindsPreviewOver(long contestantId) {
        logBlindsDuringReveal(contestantId);
    }

    public void logBlindsDuringReveal(long contestantId) {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_REVEAL, true);
        logFlurryPageWithContestant(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BLINDS_REVEAL, contestantId);
    }

    public void logBlindsDuringResults() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_SUMMARY, true);
        logFlurryPage(FlurryPrefix.HOMECOACH, Label.HOMECOACH_BLINDS_SUMMARY);
    }

    /**
     * Rater pages pass includePreTX true, but their AppAnalytics page event carries no contestant
     * id.
     */
    public void logBlindRater() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_RATE_PERFORMANCE, true);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BLINDS_RATE_PERFORMANCE);
    }

    public void logBlindRaterReveal() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BLINDS_RATER_REVEAL, true);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BLINDS_RATER_REVEAL);
    }

    /**
     * A null button label sends nothing. The label is lowercased with the default locale for both
     * the Echo action name and the event name, so "Great" gives RATE with "great" and
     * "HomeCoach:rate:great".
     */
    public void logUserRated(final String buttonLabel, String state, int percentage, long pollId) {
        if (buttonLabel != null) {
            HashMap<String, String> labels = GameUtils.getEventLabels(true);
            userActionEvent(ActionType.RATE, buttonLabel.toLowerCase(), labels);
            AppAnalytics.getInstance().onLogEvent("HomeCoach:rate:" + buttonLabel.toLowerCase());
        }
    }

    /**
     * Battle pages use the one-argument logEchoPage, so includePreTX is false, unlike the blinds
     * pages.
     */
    public void logBattleRater() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BATTLES_BATTLE);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BATTLES_BATTLE);
    }

    /**
     * Same shape as logUserRated but with RATE_LEFT, and its labels come from getEventLabels()
     * without the true flag.
     */
    public void logUserRatedLeftBattle(final String buttonLabel, String state, int percentage, long pollId) {
        if (buttonLabel != null) {
            HashMap<String, String> labels = GameUtils.getEventLabels();
            userActionEvent(ActionType.RATE_LEFT, buttonLabel.toLowerCase(), labels);
            AppAnalytics.getInstance().onLogEvent("HomeCoach:rate-left:" + buttonLabel.toLowerCase());
        }
    }

    /**
     * Mirror of the left rating, using RATE_RIGHT and the "HomeCoach:rate-right:" prefix.
     */
    public void logUserRatedRightBattle(final String buttonLabel, String state, int percentage, long pollId) {
        if (buttonLabel != null) {
            HashMap<String, String> labels = GameUtils.getEventLabels();
            userActionEvent(ActionType.RATE_RIGHT, buttonLabel.toLowerCase(), labels);
            AppAnalytics.getInstance().onLogEvent("HomeCoach:rate-right:" + buttonLabel.toLowerCase());
        }
    }

    public void logBattleRaterReveal() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BATTLES_RESULT_REVEAL);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BATTLES_RESULT_REVEAL);
    }

    public void logBattleWeeklyResults() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_BATTLES_WEEKLY_RESULTS);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_BATTLES_WEEKLY_RESULTS);
    }

    public void logTrivia() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_TRIVIA);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_TRIVIA);
    }

    /**
     * The Echo action carries no trivia id; AppAnalytics gets it under the "pollid" key with the
     * answer index under "choice".
     */
    public void logUserAnsweredTrivia(long triviaId, int answerIndex) {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.ANSWER_SELECTED, labels);
        Map<String, String> params = AppAnalytics.getInstance().buildParams("pollid", String.valueOf(triviaId));
        params.put("choice", String.valueOf(answerIndex));
        AppAnalytics.getInstance().onLogEvent("Trivia", params);
    }

    public void logPoll() {
        logEchoPage(EchoAnalytics.Label.HOMECOACH_POLL);
        logFlurryPage(FlurryPrefix.HOMECOACH, EchoAnalytics.Label.HOMECOACH_POLL);
    }

    /**
     * Identical to the trivia answer except for the "Poll" event name.
     */
    public void logUserAnsweredPoll(long pollId, int answerIndex) {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.SELECT, ActionName.ANSWER_SELECTED, labels);
        Map<String, String> params = AppAnalytics.getInstance().buildParams("pollid", String.valueOf(pollId));
        params.put("choice", String.valueOf(answerIndex));
        AppAnalytics.getInstance().onLogEvent("Poll", params);
    }

    /**
     * Sends Echo CLICK with "vote" plus a parameterless "Vote" AppAnalytics event.
     */
    public void logVote() {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CLICK, ActionName.VOTE, labels);
        AppAnalytics.getInstance().onLogEvent("Vote");
    }

    /**
     * The Echo action names here are the hyphen-led constants from ActionName; the AppAnalytics
     * event names are separate literals.
     */
    public void log7Digital() {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CLICK, ActionName.SONG_DOWNLOAD_7DIGITAL, labels);
        AppAnalytics.getInstance().onLogEvent("Song-Download-7Digital-Click");
    }

    public void log7DigitalSeeMore() {
        HashMap<String, String> labels = GameUtils.getEventLabels();
        userActionEvent(ActionType.CLICK, ActionName.SONG_DOWNLOAD_7DIGITAL_SEE_MORE, labels);
        AppAnalytics.getInstance().onLogEvent("Song-Download-7Digital-See-More-Click");
    }

    public void logCompetitionPage() {
        logEchoPage(EchoAnalytics.Label.COMPETITION);
        logFlurryPage(EchoAnalytics.Label.COMPETITION);
    }

    /**
     * AppAnalytics only; no Echo action is sent for an entry.
     */
    public void logCompetitionEntered() {
        AppAnalytics.getInstance().onLogEvent("Competition:Entered");
    }

    /**
     * Argument order differs from the other calls: socialType goes in the action-type slot and
     * "login" in the action-name slot. A null type sends nothing.
     */
    public void logSocialLogin(String socialType) {
        if(null != socialType) {
            HashMap<String, String> labels = GameUtils.getEventLabels();
            userActionEvent(socialType, ActionType.LOGIN, labels);
        }
    }

    /**
     * Mirror of logSocialLogin with "logout" as the action name.
     */
    public void logSocialLogout(String socialType) {
        if(null != socialType) {
            HashMap<String, String> labels = GameUtils.getEventLabels();
            userActionEvent(socialType, ActionType.LOGOUT, labels);
        }
    }

    /**
     * Null or empty labels are dropped before any side effect. The label is stored with
     * GameUtils.setEchoEventLabel even when Echo is disabled, since the enable check happens later
     * inside viewEvent; the counter name is the label passed through GameUtils.formatEchoCounter.
     */
    private void logEchoPage(String label, boolean includePreTX) {
        if ( (null != label) && (false == label.isEmpty()) ) {
            GameUtils.setEchoEventLabel(label);
            HashMap<String, String> labels = GameUtils.getEventLabels(includePreTX);
            viewEvent(GameUtils.formatEchoCounter(label), labels);
        }
    }

    /**
     * Default Echo page path, with includePreTX false.
     */
    private void logEchoPage(String label) {
        logEchoPage(label, false);
    }

    /**
     * Builds the event name as prefix + "viewpage:" + label; a null prefix would be concatenated
     * as the text "null".
     */
    private void logFlurryPage(String prefix, String label) {
        if ((null != label) && (false == label.isEmpty())) {
            AppAnalytics.getInstance().onLogEvent(prefix + "viewpage:" + label);
        }
    }

    /**
     * Checks the label, then delegates with an empty prefix, so "profile" becomes
     * "viewpage:profile".
     */
    private void logFlurryPage(String label) {
        if ((null != label) && (false == label.isEmpty())) {
            logFlurryPage("", label);
        }
    }

    /**
     * Uses the same event name as logFlurryPage plus a parameter map holding the contestant id as
     * a decimal string, e.g. 17 gives contestantId "17".
     */
    private void logFlurryPageWithContestant(String prefix, String label, long contestantId) {
        if ((null != label) && (false == label.isEmpty())) {

            Map<String, String> params = AppAnalytics.getInstance().buildParams("contestantId", String.valueOf(contestantId));
            AppAnalytics.getInstance().onLogEvent(prefix + "viewpage:" + label, params);
        }
    }

}
