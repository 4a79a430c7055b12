package process;

import android.app.Activity;

public class AppTerminator {

    /** Closes this activity and every activity below it in the task. */
    public static void terminate(Activity activity) {
        activity.finishAffinity();
    }
}
