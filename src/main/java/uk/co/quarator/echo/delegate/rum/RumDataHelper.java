package uk.co.quarator.echo.delegate.rum;

/**
 * The state RumDelegate copies onto its events: the current counter name, the trace value from
 * config, and the media fields from the last setMedia.
 */
public class RumDataHelper {

    public String counterName = null;
    public String trace = null;

    public String mediaContentId = null;
    public String mediaAVType = null;
    public boolean mediaIsOnDemand = false;
    public String mediaRetrievalType = null;
    public long mediaLength = 0;
    public Integer mediaBitrate = null;
    public String mediaCDN = null;
}
