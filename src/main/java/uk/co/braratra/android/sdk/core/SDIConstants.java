package uk.co.braratra.android.sdk.core;

/**
 * Addresses of the music store. Every endpoint is built on BASE_URL, the one place that names the
 * store's server; it points at the local store stand-in (the backend stand-in's /store/1.2).
 */
public final class SDIConstants {

    public static final String BASE_URL = "http://127.0.0.1:18080/store/1.2";

    /** Server clock, used as the OAuth timestamp. */
    public static final String ENDPOINT_STATUS = BASE_URL + "/status";

    public static final String ENDPOINT_RELEASE_CHARTS = BASE_URL + "/release/chart";

    public static final String ENDPOINT_TRACK_DETAILS = BASE_URL + "/track/details";

    /** Followed by the track id. */
    public static final String ENDPOINT_TRACK_PREVIEW = BASE_URL + "/clip/";

    /** The store's checkout page, shown by SDIPurchaseFragmentActivity. */
    public static final String ENDPOINT_PURCHASE = BASE_URL + "/instantpurchase";

    private SDIConstants() {
    }
}
