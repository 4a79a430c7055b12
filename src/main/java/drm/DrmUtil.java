package drm;

import android.net.Uri;

/**
 * DRM content is a URL whose file name ends in ".drm".
 */
public class DrmUtil {

    public static boolean isDrmContent(String url, String referer) {
        if (url == null) {
            return false;
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name != null && name.toLowerCase().endsWith(".drm");
    }
}
