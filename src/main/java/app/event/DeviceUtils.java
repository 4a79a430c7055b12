/*
 * Reads and writes named flags, numbers and paths in the private SharedPreferences file
 * "settings", and answers whether the screen counts as large. Each getter supplies its own default
 * when its key has never been written. Boolean settings share the get and put helpers, while int
 * and string ones call prefs() directly. Writes use apply(), so the new value is visible to the
 * next read at once while the disk write finishes in the background.
 */
package app.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import kr.co.tellalio.libaxis.util.AxisUtil;

/**
 * The user's settings, kept in SharedPreferences, and facts about the device.
 */
public class DeviceUtils {

    /**
     * Every call opens the same named file, so each caller sees the same stored values.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout; comparing with >= makes both large and
        // extra-large screens count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isContinuePlay(Context context) {
        // Defaults differ by key: continue_play, use_gesture and limit_mobile start true, and the
        // other boolean settings start false.
        return get(context, "continue_play", true);
    }

    public static void setContinuePlay(Context context, boolean value) {
        put(context, "continue_play", value);
    }

    public static boolean isFixLandscape(Context context) {
        return get(context, "fix_landscape", false);
    }

    public static void setFixLandscape(Context context, boolean value) {
        put(context, "fix_landscape", value);
    }

    public static boolean isUseGesture(Context context) {
        return get(context, "use_gesture", true);
    }

    public static void setUseGesture(Context context, boolean value) {
        put(context, "use_gesture", value);
    }

    /** On by default: on a mobile network, playing and downloading ask first. */
    public static boolean isLimitMobile(Context context) {
        return get(context, "limit_mobile", true);
    }

    public static void setLimitMobile(Context context, boolean value) {
        put(context, "limit_mobile", value);
    }

    public static boolean isMobileDataAllowed(Context context) {
        // The inverse of limit_mobile, so with nothing stored it returns false.
        return !isLimitMobile(context);
    }

    public static boolean isUseBasePlayer(Context context) {
        return get(context, "use_base_player", false);
    }

    public static void setUseBasePlayer(Context context, boolean value) {
        put(context, "use_base_player", value);
    }

    /** -1 AU, 0 SW, 1 or 2 HW. */
    public static int getRendererMode(Context context) {
        // With nothing stored the mode is -1.
        return prefs(context).getInt("renderer_mode", -1);
    }

    public static void setRendererMode(Context context, int mode) {
        prefs(context).edit().putInt("renderer_mode", mode).apply();
    }

    public static boolean isHwAccelerationModeSet(Context context) {
        return get(context, "hw_acceleration_mode_set", false);
    }

    public static void setHwAccelerationModeSet(Context context, boolean value) {
        put(context, "hw_acceleration_mode_set", value);
    }

    public static boolean isRgb32(Context context) {
        return get(context, "rgb32", false);
    }

    public static void setRgb32(Context context, boolean value) {
        put(context, "rgb32", value);
    }

    public static boolean isRgb16(Context context) {
        return get(context, "rgb16", false);
    }

    public static void setRgb16(Context context, boolean value) {
        put(context, "rgb16", value);
    }

    public static boolean isYuv(Context context) {
        return get(context, "yuv", false);
    }

    public static void setYuv(Context context, boolean value) {
        put(context, "yuv", value);
    }

    public static boolean isAllowExternalPlayer(Context context) {
        return get(context, "allow_external_player", false);
    }

    public static void setAllowExternalPlayer(Context context, boolean value) {
        put(context, "allow_external_player", value);
    }

    public static boolean isUseSecondPlayer(Context context) {
        return get(context, "use_second_player", false);
    }

    public static void setUseSecondPlayer(Context context, boolean value) {
        put(context, "use_second_player", value);
    }

    /** Seconds per seek step. */
    public static int getSeekUnit(Context context) {
        // Ten seconds until a value is stored; setSeekUnit stores any int without a range check.
        return prefs(context).getInt("seek_unit", 10);
    }

    public static void setSeekUnit(Context context, int seconds) {
        prefs(context).edit().putInt("seek_unit", seconds).apply();
    }

    /** Where downloads and the app's data go; the internal storage by default. */
    public static String getStoragePath(Context context) {
        // The fallback is looked up on each call, so an unset path follows whatever the internal
        // storage path is at that moment.
        return prefs(context).getString("storage_path", AxisUtil.getInternalStorage().getPath());
    }

    public static void setStoragePath(Context context, String path) {
        prefs(context).edit().putString("storage_path", path).apply();
    }

    /** The path of the storage picked in the settings, before any substitution. */
    public static String getStoragePathName(Context context) {
        // Kept under its own key, separate from storage_path, so the two can hold different
        // values; both fall back to the same internal storage path.
        return prefs(context).getString("storage_path_name", AxisUtil.getInternalStorage().getPath());
    }

    public static void setStoragePathName(Context context, String path) {
        prefs(context).edit().putString("storage_path_name", path).apply();
    }
}
