/*
 * Fetches one page of a release chart from the release-charts endpoint and returns it
 * synchronously as an SDIChart whose items hold SDIRelease objects. The execute overloads all lead
 * to the eleven-argument form, which checks its arguments and builds an OAuth-style signed query
 * from a server timestamp, a nonce and an HMAC-SHA1 signature over the sorted parameters. It then
 * runs a GET through Volley and reads the JSON body with Jackson into the private JsonResponse and
 * ReleaseChartItem classes. Those are copied into SDK objects and wrapped in a Result holding a
 * result code, the Volley cache entry and the chart.
 */
package uk.co.braratra.android.sdk.api.request.release;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import uk.co.braratra.android.sdk.api.object.SDIChart;
import uk.co.braratra.android.sdk.api.object.SDIChartItem;
import uk.co.braratra.android.sdk.api.object.SDIRelease;
import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;
import uk.co.braratra.android.sdk.core.SDIConstants;
import uk.co.braratra.android.sdk.core.SDICore;
import uk.co.braratra.android.sdk.util.SDIOauthHelper;
import uk.co.braratra.android.sdk.util.SDIServerUtil;
import uk.co.braratra.android.sdk.util.VolleyUtil;

public final class SDIGetReleaseChartsRequest extends SDIAbsJsonRequest<SDIGetReleaseChartsRequest.Result> {

    /**
     * Upper bound enforced in execute: a pageSize of 500 is accepted, 501 throws
     * IllegalArgumentException.
     */
    public static final int MAX_PAGE_SIZE = 500;

    /**
     * Page size used by the overloads that take none.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Sent as the period parameter whenever the caller passes a null period.
     */
    public static final String DEFAULT_PERIOD = "week";

    private static final String EXTRA_COUNTRY = "extra_country";
    private static final String EXTRA_IMAGE_SIZE = "extra_image_sizee";
    private static final String EXTRA_LICENSOR_ID = "extra_licensor_id";
    private static final String EXTRA_PAGE = "extra_page";
    private static final String EXTRA_PAGE_SIZE = "extra_page_size";
    private static final String EXTRA_PERIOD = "extra_period";
    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_STREAMABLE = "extra_streamable";
    private static final String EXTRA_TO_DATE = "extra_toDate";

    /**
     * Requests the given page with the default page size of 20 and period "week", leaving every
     * optional filter out of the query.
     */
    public static Result execute(
            Context context,
            SDIServerUtil.OauthConsumer consumer,
            RequestQueue queue,
            int page)
            throws InterruptedException, ExecutionException, JsonParseException, JsonMappingException, IOException, SignatureException {
        return execute(context, consumer, queue, page, DEFAULT_PAGE_SIZE, null, null, null, null, null, null);
    }

    /**
     * Same as the shortest overload but with a caller-chosen page size, still checked against
     * 1..MAX_PAGE_SIZE.
     */
    public static Result execute(
            Context context,
            SDIServerUtil.OauthConsumer consumer,
            RequestQueue queue,
            int page,
            int pageSize)
            throws InterruptedException, ExecutionException, JsonParseException, JsonMappingException, IOException, SignatureException {
        return execute(context, consumer, queue, page, pageSize, null, null, null, null, null, null);
    }

    /**
     * Throws NullPointerException for a null context or consumer and IllegalArgumentException for
     * an out-of-range page or page size. It throws IllegalStateException when no body comes back,
     * and lets Jackson exceptions propagate for malformed JSON. A body that parses but lacks an
     * "ok" status, a chart or its items gives a FAILURE Result instead.
     */
    public static Result execute(
            Context context,
            SDIServerUtil.OauthConsumer consumer,
            RequestQueue queue,
            int page,
            int pageSize,
            String period,
            String toDate,
            Boolean streamable,
            Integer licensorId,
            String country,
            Integer imageSize)
            throws InterruptedException, ExecutionException, JsonParseException, JsonMappingException, IOException, SignatureException {

        final ObjectMapper mapper = SDICore.getMapper();
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (consumer == null) {
            throw new NullPointerException("consumer cannot be null");
        }
        // A null queue is allowed and replaced by the queue from SDICore.getQueue.
        if (queue == null) {
            queue = SDICore.getQueue(context);
        }
        // Pages are one-based, so page 0 is rejected here rather than sent to the server.
        if (page < 1) {
            throw new IllegalArgumentException("page one-indexed, invalid page: " + page);
        }
        if (pageSize < 1) {
            throw new IllegalArgumentException("page size invalid: " + pageSize);
        }
        if (pageSize > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("page size: " + pageSize + " exceeds maximum: " + MAX_PAGE_SIZE);
        }

        // The timestamp comes from SDIOauthHelper.getServerTime, given an HTTP client and the
        // consumer tuple, rather than from the device clock.
        final String timestamp = SDIOauthHelper.getServerTime(SDIServerUtil.getHttpClient(), consumer.toTuple());
        final String nonce = SDIOauthHelper.getNonce();

        String url = SDIConstants.ENDPOINT_RELEASE_CHARTS;
        final List<Pair<String, String>> urlParameters = new ArrayList<>();
        urlParameters.add(new Pair<>("pageSize", Integer.toString(pageSize)));
        urlParameters.add(new Pair<>("page", Integer.toString(page)));
        urlParameters.add(new Pair<>("oauth_consumer_key", consumer.getKey()));
        urlParameters.add(new Pair<>("oauth_nonce", nonce));
        urlParameters.add(new Pair<>("oauth_signature_method", "HMAC-SHA1"));
        urlParameters.add(new Pair<>("oauth_timestamp", timestamp));
        // Period is always sent, so the server never sees a request without one.
        urlParameters.add(new Pair<>("period", period != null ? period : DEFAULT_PERIOD));
        // Each optional filter is added only when non-null, so an omitted filter is absent from
        // both the query string and the signed parameter set.
        if (toDate != null) {
            urlParameters.add(new Pair<>("toDate", toDate));
        }
        if (streamable != null) {
            urlParameters.add(new Pair<>("streamable", Boolean.toString(streamable)));
        }
        if (licensorId != null) {
            urlParameters.add(new Pair<>("licensorId", Integer.toString(licensorId)));
        }
        if (country != null) {
            urlParameters.add(new Pair<>("country", country));
        }
        if (imageSize != null) {
            urlParameters.add(new Pair<>("imageSize", Integer.toString(imageSize)));
        }
        // The signature is computed over the parameters in key order. For example, "page" sorts
        // before "pageSize", which sorts before "period". The signature itself is appended after
        // sorting, so it is last in the query and not part of what it signs.
        Collections.sort(urlParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        urlParameters.add(new Pair<>("oauth_signature", SDIOauthHelper.getSignature("GET", url, urlParameters, consumer.toTuple())));
        // The signature above was computed over the bare endpoint URL. The query string is
        // appended only afterwards.
        url += "?" + SDIServerUtil.buildUrlParameterString(urlParameters);

        final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(queue, Request.Method.GET, url);
        requestParams.addHeader("Accept", "application/json");
        addUserAgent(requestParams);
        final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeStringRequest(requestParams);
        // A missing response or body is treated as an error and thrown, not reported through
        // Result.
        if (response == null || response.getResponse() == null) {
            throw new IllegalStateException("response invalid: " + response);
        }

        final JsonResponse jsonResponse = mapper.readValue(response.getResponse(), JsonResponse.class);
        // Any missing piece yields a FAILURE Result with neither cache entry nor chart.
        if (jsonResponse == null
                || !"ok".equals(jsonResponse.mStatus)
                || jsonResponse.mChart == null
                || jsonResponse.mChart.mChartItems == null) {
            return new Result(SDIServerUtil.GenericNetworkResultCode.FAILURE);
        }

        // The chart's metadata is copied from the JSON chart, and its items list is then replaced
        // with converted entries.
        final SDIChart returnChart = new SDIChart(jsonResponse.mChart);
        final List<SDIChartItem<SDIRelease>> returnChartItems = new ArrayList<>();
        // Entries keep the JSON order. Position and change come through the SDIChartItem
        // constructor, while the release is converted separately into an SDIRelease and assigned
        // to mItem.
        for (ReleaseChartItem item : jsonResponse.mChart.mChartItems) {
            final SDIChartItem<SDIRelease> returnChartItem = new SDIChartItem<>(item);
            final SDIRelease returnRelease = new SDIRelease(item.getItem());
            returnChartItem.mItem = returnRelease;
            returnChartItems.add(returnChartItem);
        }
        returnChart.items = returnChartItems;
        return new Result(SDIServerUtil.GenericNetworkResultCode.SUCCESS, response.getCacheEntry(), returnChart);
    }

    //
    // RESPONSE POJO
    //

    private static final class JsonResponse {

        /**
         * Typed with ReleaseChartItem so each chart entry is read with its item under the
         * "release" key.
         */
        @JsonProperty("chart")
        private JsonChart<ReleaseChartItem> mChart;

        @JsonProperty("status")
        private String mStatus;

        @JsonProperty("version")
        private String mVersion;
    }

    /**
     * Implements SDIChartItem.Composition so the SDIChartItem constructor can read position and
     * change, while getItem hands the raw JsonRelease to the SDIRelease constructor.
     */
    private static final class ReleaseChartItem implements SDIChartItem.Composition {

        @JsonProperty("release")
        private JsonRelease mItem;

        /**
         * A primitive int, so a missing "position" in the JSON reads as 0.
         */
        @JsonProperty("position")
        private int mPosition;

        @JsonProperty("change")
        private String mChange;

        @Override
        public JsonRelease getItem() {
            return mItem;
        }

        @Override
        public int getPosition() {
            return mPosition;
        }

        @Override
        public String getChange() {
            return mChange;
        }
    }

    //
    // RESULT
    //

    public static class ResultCode extends SDIServerUtil.GenericNetworkResultCode {
    }

    /**
     * Immutable outcome of execute. The FAILURE constructor leaves the cache entry and chart null,
     * so callers should check isSuccess before calling getChart.
     */
    public static final class Result {

        private final int mResultCode;
        private final Cache.Entry mCacheEntry;
        private final SDIChart mChart;

        protected Result(int resultCode) {
            this(resultCode, null, null);
        }

        protected Result(int resultCode, Cache.Entry cacheEntry, SDIChart chart) {
            mResultCode = resultCode;
            mCacheEntry = cacheEntry;
            mChart = chart;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Cache.Entry getCacheEntry() {
            return mCacheEntry;
        }

        public SDIChart getChart() {
            return mChart;
        }

        /**
         * Both checks delegate to the static helpers on ResultCode, which extends
         * GenericNetworkResultCode.
         */
        public boolean isSuccess() {
            return ResultCode.isSuccess(mResultCode);
        }

        public boolean isFailure() {
            return ResultCode.isFailure(mResultCode);
        }
    }

}
