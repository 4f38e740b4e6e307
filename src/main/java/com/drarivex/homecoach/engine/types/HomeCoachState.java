/*
 * String names for the screen states that arrive in server events, kept apart from the show_type
 * values in HomeCoachShowType. Controllers match these strings case-insensitively in
 * canHandleState: HomeCoachIntroController takes NOTHING and HomeCoachFirstRunController takes
 * ENTER_PROFILE. The string values do not always follow the constant names (BLINDS_PREVIEW is
 * "blind_preview" while the show type is "blind_pre"), so compare against the constant rather than
 * a typed literal.
 */
package com.drarivex.homecoach.engine.types;

public class HomeCoachState {
    public final static String STATE_ADVERT = "advert";
    public final static String NOTHING = "nothing";
    public final static String NO_CONNECTION = "no_connection";

    public final static String BLINDS_PREVIEW = "blind_preview"; //intro for preview blinds
    public final static String BLINDS_STARTING_SOON = "blind_starting"; //time to tune in message
    public final static String BLINDS_SINGING_NOW = "blind_during";  //a singer comes onto stage
    public final static String BLINDS_SINGING_NEXT = "blind_next";

    public final static String BLINDS_RESULTS = "blind_results";

    public final static String BLINDS_REVEAL = "blind_reveal";

    public final static String RATER = "rater";
    public final static String RATER_REVEAL = "rater_reveal";

    /**
     * Results states, one for each show format.
     */
    public final static String LIVES_RESULTS = "live_results";
    public final static String KNOCKOUTS_RESULTS = "knockout_results";
    public final static String BATTLES_RESULTS = "battle_results";

    public final static String ENTER_PROFILE = "enter_profile";
    public final static String SONG_ADVERT = "song_advert";
    public final static String SONG_DOWNLOAD = "song_download";
    public final static String LOADING = "loading";

    /**
     * Unlike most values here, this one has no underscore between its words.
     */
    public final static String APP_NOT_AVAILABLE = "appnotavailable";

    /**
     * The battle rater pair mirrors RATER and RATER_REVEAL above.
     */
    public final static String NOT_HERE = "not_here";
    public final static String BATTLES_RATER = "battle_rater";
    public final static String BATTLES_RATER_REVEAL = "battle_rater_reveal";
}
