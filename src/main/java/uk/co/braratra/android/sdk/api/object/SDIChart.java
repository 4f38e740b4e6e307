package uk.co.braratra.android.sdk.api.object;

import java.util.List;

import uk.co.braratra.android.sdk.api.request.abs.SDIAbsJsonRequest;

/**
 * A chart page. The request that builds it fills in items.
 */
public class SDIChart {

    public final String type;
    public final String period;
    public final String fromDate;
    public final String toDate;

    public List<SDIChartItem<SDIRelease>> items;

    public SDIChart(SDIAbsJsonRequest.JsonChart<?> chart) {
        type = chart.mType;
        period = chart.mPeriod;
        fromDate = chart.mFromDate;
        toDate = chart.mToDate;
    }
}
