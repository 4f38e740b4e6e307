/*
 * Holds the app's shared configuration as parsed from a JSON document, one field per hyphenated
 * key named in each JsonParsableAttribute, plus nested types for tooltip, form-error and
 * error-message entries. A few setters let callers replace the host, slug and service id after
 * parsing, ignoring null or empty input. The URL getters build endpoints by plain string
 * concatenation of host, API path, slug and fixed suffixes. copy makes an independent deep copy
 * through Java serialization, which is why every nested type implements Serializable, and
 * findTECErrorForMessage searches the parsed error-message array by type.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class SharedConfigJson implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Prefix added by setHostname when neither it nor the secure scheme is present; both are
     * matched ignoring case.
     */
    private static final String HTTP_SCHEME = "http://";

    /**
     * Like the other nested types, this implements Serializable because copy serializes the whole
     * object graph.
     */
    public static class ConfigSponsorTooltip implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public int delay;
        @JsonParsableAttribute(required = false)
        public String url;
        @JsonParsableAttribute(required = false)
        public String title;
        @JsonParsableAttribute(required = false)
        public String subtitle;

        /**
         * Leaves every field at its default value, 0 or null.
         */
        public ConfigSponsorTooltip() { }

        public ConfigSponsorTooltip(int delay, String url, String title, String subtitle) {
            this.delay = delay;
            this.url = url;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public static class ConfigVotingFormError implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public String message;
        @JsonParsableAttribute
        public String title;
    }

    public static class ConfigVotingFormErrors implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = true)
        public ConfigVotingFormError email;

        @JsonParsableAttribute(required = true)
        public ConfigVotingFormError postcode;

        @JsonParsableAttribute(required = true)
        public ConfigVotingFormError phone;

        @JsonParsableAttribute(required = true, name="?")
        public ConfigVotingFormError all;
    }

    /**
     * Entries are looked up by their type field in findTECErrorForMessage.
     */
    public static class TECErrorMessage implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute
        public String type;

        @JsonParsableAttribute
        public String title;

        @JsonParsableAttribute
        public String message;

        @JsonParsableAttribute
        public String tryagain;

        public TECErrorMessage() { }

        public TECErrorMessage(String type, String title, String message, String tryagain) {
            this.type = type;
            this.title = title;
            this.message = message;
            this.tryagain = tryagain;
        }
    }

    // Social
    @JsonParsableAttribute(name = "news-share-text")
    public String newsShareText;

    @JsonParsableAttribute(name = "gallery-share-text")
    public String galleryShareText;

    @JsonParsableAttribute(name = "video-share-text")
    public String videoShareText;

    @JsonParsableAttribute(name = "share-default-link")
    public String defaultShareLink;

    @JsonParsableAttribute(name = "twitter-hash-tag")
    public String twitterHashTag;

    @JsonParsableAttribute(name = "social-twitproxy-url")
    public String socialTwitproxyUrl;

    @JsonParsableAttribute(name = "social-twitproxy-lists-url")
    public String socialTwitproxyListsUrl;

    @JsonParsableAttribute(name = "sharetext-offline")
    public String sharetextOffline;

    @JsonParsableAttribute(name = "social-twitter-poll-interval")
    public long socialTwitterPollInterval;


    // Server
    @JsonParsableAttribute(name = "server-access-point")
    public String serverAccesspoint;

    @JsonParsableAttribute(name = "server-api-path")
    public String serverApiPath;

    @JsonParsableAttribute(name = "server-app-slug")
    public String serverAppSlug;

    @JsonParsableAttribute(name = "server-poll-state")
    public String serverPollState;

    @JsonParsableAttribute(name = "server-poll-history")
    public String serverPollHistory;

    @JsonParsableAttribute(name = "server-over-capacity")
    public String serverOverCapacity;

    @JsonParsableAttribute(name="server-user-agent-android")
    public String trackingUserAgentAndroid;

    @JsonParsableAttribute(name="server-socketio-namespace")
    public String serverSocketIONamespace;

    @JsonParsableAttribute(name="server-socketio-enabled")
    public boolean serverSocketIOEnabled;


    // InApp Voting
    @JsonParsableAttribute(name = "inapp-voting-tecsid")
    public String inappVotingTecsid;

    @JsonParsableAttribute(name = "inapp-voting-vote-visible-override")
    public boolean inappVotingVoteVisibleOverride;

    /**
     * Returns the parsed server-access-point value unless setHostname has replaced it. Only
     * setHostname adds the scheme prefix, so a parsed value comes back exactly as parsed.
     */
    public String getCurrentHostname() {
        return serverAccesspoint;
    }

    public void setHostname(String hostname) {
        if ((hostname == null) || (hostname.length() == 0))
            return;

        if (!hostname.regionMatches(true, 0, HTTP_SCHEME, 0, HTTP_SCHEME.length())
                && !hostname.regionMatches(true, 0, "https://", 0, "https://".length())) {
            hostname = HTTP_SCHEME + hostname;
        }

        this.serverAccesspoint = hostname;
    }

    public String getCurrentSlug() {
        return serverAppSlug;
    }

    /**
     * Same guard as setHostname: null or empty leaves the current slug in place. Any other value
     * is stored as given with no slash added, even though the URL getters append text straight
     * after it.
     */
    public void setSlug(String slug) {
        if ((slug == null) || (slug.length() == 0))
            return;

        this.serverAppSlug = slug;
    }

    public boolean getOverrideVoteVisible() {
        return inappVotingVoteVisibleOverride;
    }

    /**
     * Unlike the other setters this has no guard, since a boolean has no empty case. It simply
     * overwrites the parsed inapp-voting-vote-visible-override value.
     */
    public void setOverrideVoteVisible(boolean overrideVoteVisible) {
        inappVotingVoteVisibleOverride = overrideVoteVisible;
    }

    public String getTECServiceId() {
        return inappVotingTecsid;
    }

    /**
     * Null or empty leaves the parsed service id in place.
     */
    public void setTECServiceID(String tecId) {
        if ((tecId == null) || (tecId.length() == 0))
            return;

        inappVotingTecsid = tecId;
    }

    @JsonParsableAttribute(name = "inapp-voting-error-title")
    public String inappVotingErrorTitle;

    @JsonParsableAttribute(name = "inapp-voting-error-message")
    public String inappVotingErrorMessage;

    /**
     * This field and the following timeout, ping and enabled settings are boxed Integer and
     * Boolean. Unlike the primitive fields they can hold null, so callers must check before
     * unboxing or get a NullPointerException.
     */
    @JsonParsableAttribute(name = "inapp-voting-ok-timeout")
    public Integer inappVotingOkTimeout;

    @JsonParsableAttribute(name = "inapp-voting-tec-vote-timeout")
    public Integer inappVotingTecVoteTimeout;

    @JsonParsableAttribute(name = "inapp-voting-tec-min-ping-time")
    public Integer inappVotingTecMinPingTime;

    @JsonParsableAttribute(name = "inapp-voting-tec-vote-timeout-enabled")
    public Boolean inappVotingTecVoteTimeoutEnabled;

    @JsonParsableAttribute(name = "inapp-voting-tec-vote-timeout-error-title")
    public String inappVotingTecVoteTimeoutErrorTitle;

    @JsonParsableAttribute(name = "inapp-voting-tec-vote-timeout-error-button")
    public String inappVotingTecVoteTimeoutErrorButton;

    @JsonParsableAttribute(name = "inapp-voting-tec-vote-timeout-error-message")
    public String inappVotingTecVoteTimeoutErrorMessage;

    @JsonParsableAttribute(name = "voting-loading-header")
    public String votingLoadingHeader;

    @JsonParsableAttribute(name = "voting-loading-text")
    public String votingLoadingText;


    @JsonParsableAttribute(name = "inapp-voting-livemsgtitle")
    public String inappVotingLivemsgtitle;

    @JsonParsableAttribute(name = "inapp-voting-livemsgbutton")
    public String inappVotingLivemsgbutton;

    @JsonParsableAttribute(name = "inapp-voting-questions")
    public String inappVotingQuestions;

    @JsonParsableAttribute(name = "voting-report-fields")
    public String[] inappVotingReportFields;

    @JsonParsableAttribute(name = "inapp-voting-register")
    public String inappVotingRegister;

    @JsonParsableAttribute(name = "inapp-voting-conditions")
    public String inappVotingConditions;

    @JsonParsableAttribute(name = "inapp-voting-log-datefmt")
    public String inappVotingLogDatefmt;

    @JsonParsableAttribute(name = "inapp-voting-json-logging")
    public String[] inappVotingJsonLogging;


    @JsonParsableAttribute(name = "voting-email-regexp")
    public String inappVotingEmailRegexp;

    @JsonParsableAttribute(name = "voting-postcode-regexp")
    public String inappVotingPostcodeRegexp;


    /**
     * Nested object whose four entries are each marked required in ConfigVotingFormErrors.
     */
    @JsonParsableAttribute(name = "voting-form-errors")
    public ConfigVotingFormErrors inappVotingFormErrors;


    @JsonParsableAttribute(name = "voting-vote-for")
    public String inappVotingVoteFor;

    @JsonParsableAttribute(name = "voucher-ends-in")
    public String voucherEndsIn;

    @JsonParsableAttribute(name = "voucher-no-expiry")
    public String voucherNoExpiry;

    @JsonParsableAttribute(name = "voucher-issued")
    public String voucherIssued;

    @JsonParsableAttribute(name = "voting-one-vote")
    public String votingOneVote;

    @JsonParsableAttribute(name = "voting-votes-left")
    public String votingVotesLeft;

    @JsonParsableAttribute(name = "voting-no-votes")
    public String votingNoVotes;

    @JsonParsableAttribute(name = "voting-winner-text")
    public String inappVotingWinnerText;

    @JsonParsableAttribute(name = "voting-gone-out")
    public String inappVotingGoneOut;

    @JsonParsableAttribute(name = "voting-not-registered-header")
    public String votingNotRegisteredHeader;

    @JsonParsableAttribute(name = "voting-not-registered-text-1")
    public String votingNotRegisteredText1;

    @JsonParsableAttribute(name = "voting-not-registered-text-2")
    public String votingNotRegisteredText2;

    @JsonParsableAttribute(name = "voting-not-registered-text-3")
    public String votingNotRegisteredText3;

    @JsonParsableAttribute(name = "voting-closed-header")
    public String votingClosedHeader;

    @JsonParsableAttribute(name = "voting-closed-text-1")
    public String votingClosedText1;

    @JsonParsableAttribute(name = "voting-closed-text-2")
    public String votingClosedText2;

    @JsonParsableAttribute(name = "voting-limit-reached-header")
    public String votingLimitReachedHeader;

    @JsonParsableAttribute(name = "voting-limit-reached-text-1")
    public String votingLimitReachedText1;

    @JsonParsableAttribute(name = "voting-limit-reached-text-2")
    public String votingLimitReachedText2;


    @JsonParsableAttribute(name = "sponsor-splash-tracking")
    public String sponsorSplashTracking;

    @JsonParsableAttribute(name = "sponsor-splash-tracking-tablet")
    public String sponsorSplashTrackingTablet;

    @JsonParsableAttribute(name = "sponsor-logo-tracking")
    public String sponsorLogoTracking;

    @JsonParsableAttribute(name = "sponsor-logo-tracking-tablet")
    public String sponsorLogoTrackingTablet;

    @JsonParsableAttribute(name = "sponsor-clickthru-tracking-tablet")
    public String sponsorClickthruTrackingTablet;

    @JsonParsableAttribute(name = "sponsor-clickthru-tracking")
    public String sponsorClickthruTracking;

    @JsonParsableAttribute(name = "sponsor-link")
    public String sponsorLink;

    @JsonParsableAttribute(name = "sponsor-tooltip-config")
    public ConfigSponsorTooltip sponsorTooltipConfig;

    @JsonParsableAttribute(name = "sponsor-tracking-enabled")
    public Boolean sponsorTrackingEnabled;

    @JsonParsableAttribute(name = "contestant-feed-url")
    public String contestantFeedUrl;


    @JsonParsableAttribute(name = "showapp-app-uid")
    public String appUid;

    @JsonParsableAttribute(name = "echo-random-number")
    public int voiceEchoRandomNumber;

    @JsonParsableAttribute(name = "echo-api-key")
    public String voiceEchoApiKey;

    @JsonParsableAttribute(name = "echo-app-name")
    public String voiceEchoClientApplicationName;

    @JsonParsableAttribute(name = "echo-counter-name")
    public String voiceEchoClientCounterName;

    @JsonParsableAttribute(name = "echo-client-start")
    public String voiceEchoClientStartName;

    @JsonParsableAttribute(name = "echo-logging-enabled")
    public boolean voiceEchoLoggingEnabled;

    /**
     * The only top-level field that sets required = false explicitly. hashMapValueType names
     * String as the type of the map's values.
     */
    @JsonParsableAttribute(required = false, name = "echo-config-param", hashMapValueType = String.class)
    public HashMap<String, String> voiceEchoConfigParams;

    @JsonParsableAttribute(name = "hardware-device-id")
    public Boolean hardwareDeviceId;

    @JsonParsableAttribute(name = "inapp-sample-license")
    public Boolean inappSampleLicense;

    @JsonParsableAttribute(name = "inapp-sample-license-base64_license")
    public String inappSampleLicenseBase64License;

    @JsonParsableAttribute(name = "inapp-sample-license-signature")
    public String inappSampleLicenseSignature;


    @JsonParsableAttribute(name = "html5-js-uuid")
    public String htmlJsUuidSeparator;

    @JsonParsableAttribute(name = "cms-googly-eyes")
    public boolean cmsGooglyEyes;

    @JsonParsableAttribute(name = "inapp-voting-tec-error-messages")
    public TECErrorMessage[] inappVotingTECErrorMessages;

    /**
     * Deep copy through serialization; returns null if that fails.
     */
    public static SharedConfigJson copy(SharedConfigJson orig) {
        // orig is written to an in-memory byte stream and read straight back, so the result shares
        // no objects with orig. Any field value that is not Serializable makes writeObject throw
        // NotSerializableException, which is an IOException, so the trace is printed and null
        // returned. A null orig also round-trips as null.
        Object obj;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(orig);
            out.flush();
            // Flushing and closing before toByteArray makes sure all buffered object data is in
            // bos before it is read back.
            out.close();

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            obj = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            return null;
        }
        return (SharedConfigJson)obj;
    }

    /**
     * The URL getters join fields without adding any separator, so serverApiPath and serverAppSlug
     * must carry their own trailing slashes. A null field becomes the text "null" through Java
     * string concatenation rather than throwing.
     */
    public String getServerApiPathUrl() {
        return serverAccesspoint + serverApiPath;
    }

    /**
     * Built without the slug, unlike the leaderboard and poll URLs.
     */
    public String getServerScoreUrl() {
        return serverAccesspoint + serverApiPath + "score";
    }

    /**
     * Returned exactly as parsed rather than built from the host, so setHostname has no effect on
     * it.
     */
    public String getServerContestantsUrl() {
        return contestantFeedUrl;
    }

    public String getServerLeaderboardUrl() {
        return serverAccesspoint + serverApiPath + serverAppSlug + "leaderboard";
    }

    /**
     * Same prefix as the leaderboard URL, but it ends with the configured server-poll-state text
     * instead of a fixed word.
     */
    public String getServerPollUrl() {
        return serverAccesspoint + serverApiPath + serverAppSlug + serverPollState;
    }

    public String getServerHistoryUrl(String uid, long eventid) {
        return serverAccesspoint + serverApiPath + eventid + "/user/" +
                uid + "/" + serverPollHistory;
    }

    /**
     * Example: uid "u1" gives host plus API path plus "alerts/u1/", always ending in a slash.
     */
    public String getServerAlertsUrl(String uid) {
        return serverAccesspoint + serverApiPath + "alerts/" + uid + "/";
    }

    /**
     * Linear search that returns the first entry whose type equals msgType ignoring case, so a
     * duplicate type after the first is never returned. A null or empty array, no match, or a null
     * msgType all give null, since equalsIgnoreCase returns false for null. An entry whose own
     * type is null throws NullPointerException when the loop reaches it.
     */
    @SuppressWarnings("SameParameterValue")
    public TECErrorMessage findTECErrorForMessage(String msgType) {
        if ((inappVotingTECErrorMessages != null) && (inappVotingTECErrorMessages.length != 0)) {
            for (TECErrorMessage msg: inappVotingTECErrorMessages) {
                if (msg.type.equalsIgnoreCase(msgType))
                    return msg;
            }
        }
        return null;
    }
}
