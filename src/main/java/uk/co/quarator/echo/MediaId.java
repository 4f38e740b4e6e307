package uk.co.quarator.echo;

/**
 * One identifier of a piece of media (version, clip, episode, service or vp id). An absent or
 * blank value is not valid.
 */
public class MediaId {

    private final String value;

    public MediaId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isValueValid() {
        return value != null && value.trim().length() > 0;
    }
}
