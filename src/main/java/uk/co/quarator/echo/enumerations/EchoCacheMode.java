package uk.co.quarator.echo.enumerations;

/**
 * How delegates treat events. The config carries the mode as its name ("cache_mode").
 */
public enum EchoCacheMode {
    ALL,
    OFFLINE,
    NON_AV;

    /**
     * Reads a mode from its name, ignoring case; a null or unknown name throws.
     */
    public static EchoCacheMode fromString(String mode) {
        return EchoCacheMode.valueOf(mode.trim().toUpperCase(java.util.Locale.ENGLISH));
    }
}
