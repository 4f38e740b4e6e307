/*
 * Holds the app's main remote configuration as one flat object whose public fields JsonParser
 * fills from the hyphenated keys named in each annotation. The class is Serializable so that copy
 * can make an independent deep clone by writing the object to a byte array and reading it back.
 * The fields cover push registration, navigation menu labels, ad settings, video and CMS feed
 * paths, upgrade and hello prompts, and voting. Only enableV2Views is a boxed Boolean, so unlike
 * the primitive flags it can hold null.
 */
package com.drarivex.core.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ConfigJson implements Serializable {

    /**
     * Written into the byte stream that copy produces and checked when that stream is read back.
     */
    private static final long serialVersionUID = 1L;

    public ConfigJson() {}

    // Deep clone using Java Serialization
    public static ConfigJson copy(ConfigJson orig) {
        // Stays null if writing or reading fails, so copy then returns null rather than throwing.
        Object obj = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every object reachable from orig must be Serializable; Strings, String arrays and
            // Boolean are. A null orig is written and read back as null.
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(orig);
            out.flush();
            // flush and close ensure all bytes are in bos before toByteArray is called below.
            out.close();

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            // Reading back creates new objects, so the clone shares no arrays, such as
            // navMenuOptions, with orig.
            obj = in.readObject();
        }
        catch(IOException e) {
            // Both failures are only printed; callers receive null and have to check for it.
            e.printStackTrace();
        }
        catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return (ConfigJson) obj;
    }

    /**
     * Push registration settings: the URL, an int interval and a probability held as a double.
     */
    @JsonParser.JsonParsableAttribute(name = "gcm-registration-url")
    public String gcmRegistrationUrl;

    @JsonParser.JsonParsableAttribute(name = "gcm-registration-interval")
    public int gcmRegistrationInterval;

    @JsonParser.JsonParsableAttribute(name = "gcm-re-registration-probability")
    public double gcmReregisterProbability;

    /**
     * Navigation menu labels; navMenuOptions is a String array, so its key has to hold a JSON
     * array.
     */
    @JsonParser.JsonParsableAttribute(name = "nav-menu-vote")
    public String navMenuVote;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-terms")
    public String navMenuTerms;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-faq")
    public String navMenuFAQ;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-options")
    public String[] navMenuOptions;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-twitter-login")
    public String navMenuTwitterLogin;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-twitter-logout")
    public String navMenuTwitterLogout;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-facebook-login")
    public String navMenuFacebookLogin;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-facebook-logout")
    public String navMenuFacebookLogout;

    @JsonParser.JsonParsableAttribute(name = "social-config-file")
    public String socialConfigFile;

    /**
     * Interstitial ad switches are booleans, with a String naming the ad space.
     */
    @JsonParser.JsonParsableAttribute(name = "interstitial-ad-android-enabled")
    public boolean interstitialAdAndroidEnabled;

    @JsonParser.JsonParsableAttribute(name = "interstitial-ad-space-name")
    public String interstitialAdSpaceName;

    @JsonParser.JsonParsableAttribute(name = "interstitial-ad-preroll")
    public boolean interstitialAdPreroll;

    @JsonParser.JsonParsableAttribute(name = "interstitial-ad-postroll")
    public boolean interstitialAdPostroll;

    /**
     * Banner ad settings, with a separate tablet URL and a refresh interval held as a long.
     */
    @JsonParser.JsonParsableAttribute(name = "banner-ad-android-enabled")
    public boolean bannerAdAndroidEnabled;

    @JsonParser.JsonParsableAttribute(name = "banner-ad-space-name")
    public String bannerAdSpaceName;

    @JsonParser.JsonParsableAttribute(name = "banner-ad-source")
    public String bannerAdSource;

    @JsonParser.JsonParsableAttribute(name = "banner-ad-url")
    public String bannerAdUrl;

    @JsonParser.JsonParsableAttribute(name = "banner-ad-url-tablet")
    public String bannerAdUrlTablet;

    @JsonParser.JsonParsableAttribute(name = "banner-ad-refresh-interval")
    public long bannerAdRefreshInterval;

    @JsonParser.JsonParsableAttribute(name = "youtube-api-key")
    public String youtubeApiKey;

    /**
     * Video ad server paths come in phone and tablet variants; the preroll and postroll ad counts
     * are ints.
     */
    @JsonParser.JsonParsableAttribute(name = "video-adserver-path-android")
    public String videoAdserverPathAndroid;

    @JsonParser.JsonParsableAttribute(name = "video-adserver-path-android-tablet")
    public String videoAdserverPathAndroidTablet;

    @JsonParser.JsonParsableAttribute(name = "prerollads-android")
    public int videoPrerollAds;

    @JsonParser.JsonParsableAttribute(name = "postrollads-android")
    public int videoPostrollAds;

    @JsonParser.JsonParsableAttribute(name = "you-tube-embed-html")
    public String youTubeEmbedHtml;

    /**
     * getDataFeedUrl in CategoryJson concatenates cmsDomain and cmsListPath directly, so the path
     * must supply any separator the domain lacks.
     */
    @JsonParser.JsonParsableAttribute(name = "cms-domain")
    public String cmsDomain;

    @JsonParser.JsonParsableAttribute(name = "cms-list-path")
    public String cmsListPath;

    @JsonParser.JsonParsableAttribute(name = "cms-list-articles")
    public String cmsListArticles;

    @JsonParser.JsonParsableAttribute(name = "cms-list-photos")
    public String cmsListPhotos;

    @JsonParser.JsonParsableAttribute(name = "cms-list-videos")
    public String cmsListVideos;

    @JsonParser.JsonParsableAttribute(name = "cms-list-all")
    public String cmsListAll;

    @JsonParser.JsonParsableAttribute(name = "cms-detail-path")
    public String cmsDetailPath;

    /**
     * The poll interval is a long and the feed count an int.
     */
    @JsonParser.JsonParsableAttribute(name = "cms-poll-interval")
    public long cmsPollInterval;

    @JsonParser.JsonParsableAttribute(name = "cms-feed-path")
    public String cmsFeedPath;

    @JsonParser.JsonParsableAttribute(name = "cms-feed-count")
    public int cmsFeedCount;

    @JsonParser.JsonParsableAttribute(name = "cms-manual-additions")
    public String cmsManualAdditions;

    @JsonParser.JsonParsableAttribute(name = "instagram-photo-feed")
    public String instagramPhotoFeed;

    @JsonParser.JsonParsableAttribute(name = "android-terms-link")
    public String termsLink;

    @JsonParser.JsonParsableAttribute(name = "android-faq-link")
    public String faqLink;

    /**
     * Upgrade prompt settings; the version field is a String array, so the JSON has to hold an
     * array under that key.
     */
    @JsonParser.JsonParsableAttribute(name = "upgrade-app-link-android")
    public String serverUpgradeLink;

    @JsonParser.JsonParsableAttribute(name = "upgrade-app-link-amazon")
    public String serverUpgradeLinkAmazon;

    @JsonParser.JsonParsableAttribute(name = "server-upgrade-title-android")
    public String serverUpgradeTitle;

    @JsonParser.JsonParsableAttribute(name = "server-upgrade-message-android")
    public String serverUpgradeMessage;

    @JsonParser.JsonParsableAttribute(name = "server-upgrade-version-android")
    public String[] serverUpgradeVersion;

    /**
     * Suffix strings for preroll and postroll video ads.
     */
    @JsonParser.JsonParsableAttribute(name = "video-ad-preroll-postfix")
    public String videoAdPrerollPostfix;

    @JsonParser.JsonParsableAttribute(name = "video-ad-postroll-postfix")
    public String videoAdPostrollPostfix;

    /**
     * Hello prompt: a title, a message, a String array of versions and a repeat flag.
     */
    @JsonParser.JsonParsableAttribute(name = "server-hello-title-android")
    public String serverHelloTitle;

    @JsonParser.JsonParsableAttribute(name = "server-hello-message-android")
    public String serverHelloMessage;

    @JsonParser.JsonParsableAttribute(name = "server-hello-version-android")
    public String[] serverHelloVersion;

    @JsonParser.JsonParsableAttribute(name = "server-hello-repeat-android")
    public boolean serverHelloRepeat;

    @JsonParser.JsonParsableAttribute(name = "app-not-available-android")
    public boolean appNotAvailable;

    /**
     * A Boolean rather than a boolean, so it stays null when never set.
     */
    @JsonParser.JsonParsableAttribute(name = "enable-v2-views")
    public Boolean enableV2Views;

    @JsonParser.JsonParsableAttribute(name = "default-next-show")
    public String defaultNextShow;

    /**
     * Voting settings: a menu label, a help label and a URL.
     */
    @JsonParser.JsonParsableAttribute(name = "voting-menu-option-android")
    public String votingMenuOption;

    @JsonParser.JsonParsableAttribute(name = "nav-menu-voting-help")
    public String navMenuVotingHelp;

    @JsonParser.JsonParsableAttribute(name = "voting-url-android")
    public String votingUrl;

}
