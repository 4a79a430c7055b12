package util;

/**
 * Device models that hide the player settings, and licences whose playing_ratio_status events are
 * kept offline. No list is known, so all are empty.
 */
public class DeviceBlacklist {

    public static final String[] excludedModels1 = {};

    public static final String[] excludedModels2 = {};

    public static final String[] excludedModels3 = {};

    public static final String[] licenses = {};
}
