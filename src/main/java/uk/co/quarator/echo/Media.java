/*
 * Holds one piece of media. The AV type and consumption mode are fixed when it is built, while
 * length, bitrate, CDN and five ids sit in plain fields. The consumption mode drives the isLive,
 * isOnDemand and isDownload checks and the retrieval type. The constructor accepts a null type or
 * mode, and only the isValid methods report it.
 */
package uk.co.quarator.echo;

import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.enumerations.MediaRetrievalType;

/**
 * The media being played, as passed to {@link EchoClient#setMedia(Media)}. Length is in
 * milliseconds. Ids without a value are kept as invalid {@link MediaId}s, never null.
 */
public class Media {

    private final MediaAvType avType;
    private final MediaConsumptionMode consumptionMode;
    private long length = 0;
    private int bitrate = 0;
    private String cdn = null;
    /**
     * Each id starts as a MediaId with a null value, so isValueValid on it is false and
     * getServiceId or getVpId returns null.
     */
    private MediaId versionId = new MediaId(null);
    private MediaId clipId = new MediaId(null);
    private MediaId episodeId = new MediaId(null);
    private MediaId serviceId = new MediaId(null);
    private MediaId vpId = new MediaId(null);

    public Media(MediaAvType avType, MediaConsumptionMode consumptionMode) {
        this.avType = avType;
        this.consumptionMode = consumptionMode;
    }

    /**
     * Copies every field into a new Media. The clone refers to the same MediaId objects, and their
     * value field is final, so neither copy can change the other's ids through them.
     */
    public Media getClone() {
        Media clone = new Media(avType, consumptionMode);
        clone.length = length;
        clone.bitrate = bitrate;
        clone.cdn = cdn;
        clone.versionId = versionId;
        clone.clipId = clipId;
        clone.episodeId = episodeId;
        clone.serviceId = serviceId;
        clone.vpId = vpId;
        return clone;
    }

    public MediaConsumptionMode getConsumptionMode() {
        return consumptionMode;
    }

    public MediaAvType getAvType() {
        return avType;
    }

    /**
     * Downloaded media is retrieved as a download; everything else is streamed.
     */
    public MediaRetrievalType getRetrievalType() {
        // Only DOWNLOAD maps to DOWNLOAD. LIVE, ON_DEMAND and a null mode all give STREAM, because
        // isDownload is false for each of them.
        return isDownload() ? MediaRetrievalType.DOWNLOAD : MediaRetrievalType.STREAM;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getCDN() {
        return cdn;
    }

    /**
     * Returns the raw value, so an id that was never given one yields null, not an empty string.
     */
    public String getServiceId() {
        return serviceId.getValue();
    }

    public String getVpId() {
        return vpId.getValue();
    }

    public MediaId getClipIdObject() {
        return clipId;
    }

    public MediaId getEpisodeIdObject() {
        return episodeId;
    }

    public MediaId getServiceIdObject() {
        return serviceId;
    }

    public MediaId getVersionIdObject() {
        return versionId;
    }

    public MediaId getVpIdObject() {
        return vpId;
    }

    public boolean isLive() {
        return consumptionMode == MediaConsumptionMode.LIVE;
    }

    public boolean isOnDemand() {
        return consumptionMode == MediaConsumptionMode.ON_DEMAND;
    }

    public boolean isDownload() {
        return consumptionMode == MediaConsumptionMode.DOWNLOAD;
    }

    /**
     * avType and consumptionMode are final, so both checks give the same answer for the object's
     * whole life.
     */
    public boolean isValidAvType() {
        return avType != null;
    }

    public boolean isValidConsumptionMode() {
        return consumptionMode != null;
    }
}
