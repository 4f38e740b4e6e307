package uk.co.braratra.android.sdk.util;

import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import uk.co.braratra.android.sdk.core.SDIConstants;
import uk.co.braratra.android.sdk.core.SDICore;

/**
 * OAuth values for store requests. The timestamp is taken from the store's clock, so a device
 * with a wrong clock still makes valid requests.
 */
public final class SDIOauthHelper {

    private SDIOauthHelper() {
    }

    /**
     * Asks the store's status endpoint for its time, answered as
     * {"status":"ok","serverTime":"2016-05-01T20:15:00Z"}.
     *
     * @param consumer (key, secret) of the OAuth consumer
     * @return the server time in seconds since the epoch, as OAuth's oauth_timestamp wants it
     */
    public static String getServerTime(HttpClient client, Pair<String, String> consumer) throws IOException {
        final HttpGet get = new HttpGet(SDIConstants.ENDPOINT_STATUS + "?oauth_consumer_key=" + Uri.encode(consumer.first));
        get.setHeader("Accept", "application/json");
        final HttpResponse response = client.execute(get);
        final int status = response.getStatusLine().getStatusCode();
        final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (status / 100 != 2) {
            throw new IOException("server time request failed: HTTP " + status);
        }

        final JsonNode json = SDICore.getMapper().readTree(body);
        final JsonNode serverTime = json.get("serverTime");
        if (!"ok".equals(json.path("status").asText()) || serverTime == null) {
            throw new IOException("server time missing: " + body);
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            final Date date = format.parse(serverTime.asText());
            return Long.toString(date.getTime() / 1000);
        } catch (ParseException e) {
            throw new IOException("server time unreadable: " + serverTime.asText(), e);
        }
    }

    /**
     * The HMAC-SHA1 oauth_signature of a request made without a token.
     *
     * @param parameters the query's parameters, sorted by key
     * @param consumer (key, secret) of the OAuth consumer
     */
    public static String getSignature(String method, String url, List<Pair<String, String>> parameters, Pair<String, String> consumer) {
        final String baseString = method + "&" + Uri.encode(url) + "&" + Uri.encode(SDIServerUtil.buildUrlParameterString(parameters));
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((Uri.encode(consumer.second) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random single-use value for oauth_nonce.
     */
    public static String getNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
