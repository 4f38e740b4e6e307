package uk.co.quarator.echo.util.cleansing;

import java.util.Locale;

/**
 * Normalises counter names, label keys and label values before they reach the delegates. Null in
 * gives null out.
 */
public class LabelCleanser {

    private static final String COUNTER_NAME_LABEL = "name";

    /**
     * Lower case, whitespace runs become "_", and anything but a-z, 0-9, ".", "_" and "-" is
     * dropped: " Your Team.Play Round3 " gives "your_team.play_round3".
     */
    public String cleanCountername(String counterName) {
        if (counterName == null) {
            return null;
        }
        return counterName.trim()
                .toLowerCase(Locale.ENGLISH)
                .replaceAll("\\s+", "_")
                .replaceAll("[^a-z0-9._\\-]", "");
    }

    /**
     * Label keys follow the same rules as counter names.
     */
    public String cleanLabelKey(String key) {
        return cleanCountername(key);
    }

    /**
     * The "name" label holds a counter name and is cleaned as one; other values are trimmed with
     * each whitespace run (including line breaks) turned into a single space.
     */
    public String cleanLabelValue(String key, String value) {
        if (value == null) {
            return null;
        }
        if (COUNTER_NAME_LABEL.equals(key)) {
            return cleanCountername(value);
        }
        return value.trim().replaceAll("\\s+", " ");
    }
}
