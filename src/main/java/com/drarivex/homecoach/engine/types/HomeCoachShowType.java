package com.drarivex.homecoach.engine.types;

//for the show_type key (NOT the state...)
public class HomeCoachShowType {
    /**
     * These values are matched case-insensitively against the event's show_type by the intro
     * screens.
     */
    public final static String BLIND_PREVIEW = "blind_pre";
    public final static String BLIND = "blind";
    public final static String KNOCKOUTS = "knockout";
    public final static String LIVES = "lives";
    public final static String BATTLE = "battle";
}
