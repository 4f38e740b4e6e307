package uk.co.braratra.android.sdk.util;

import android.net.Uri;
import android.util.Pair;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import java.util.Comparator;
import java.util.List;

/**
 * Helpers for talking to the store's server: the HTTP client, the query string, the OAuth consumer
 * and the result codes requests report.
 */
public final class SDIServerUtil {

    /**
     * Orders query parameters by key, as OAuth 1.0 expects.
     */
    public static final Comparator<Pair<String, String>> SORT_ALPHABETICAL_BY_KEY = new Comparator<Pair<String, String>>() {
        @Override
        public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
            return lhs.first.compareTo(rhs.first);
        }
    };

    private SDIServerUtil() {
    }

    public static HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Joins the pairs as "key=value&key=value", percent-encoding both sides; a null value is sent
     * empty ("period=").
     */
    public static String buildUrlParameterString(List<Pair<String, String>> parameters) {
        final StringBuilder sb = new StringBuilder();
        for (Pair<String, String> parameter : parameters) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(parameter.first)).append('=');
            if (parameter.second != null) {
                sb.append(Uri.encode(parameter.second));
            }
        }
        return sb.toString();
    }

    /**
     * The partner's OAuth consumer key and secret.
     */
    public static final class OauthConsumer {

        private final String mKey;
        private final String mSecret;

        public OauthConsumer(String key, String secret) {
            mKey = key;
            mSecret = secret;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * @return (key, secret)
         */
        public Pair<String, String> toTuple() {
            return new Pair<>(mKey, mSecret);
        }
    }

    /**
     * Result codes shared by the SDK's requests: 101 success, 102 failure.
     */
    public static class GenericNetworkResultCode {

        public static final int SUCCESS = 101;
        public static final int FAILURE = 102;

        public static boolean isSuccess(int resultCode) {
            return resultCode == SUCCESS;
        }

        public static boolean isFailure(int resultCode) {
            return resultCode == FAILURE;
        }
    }
}
