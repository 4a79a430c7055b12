/*
 * Sets the app's one theme on an activity before its views exist.
 */
package theme;

import android.app.Activity;

import com.tellalio.vodbox.R;

public class ThemeHelper {

    /** Call before super.onCreate. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
