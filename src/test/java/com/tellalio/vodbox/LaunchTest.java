/*
 * Starts the launch activity as the home launcher would and checks its two outcomes. Normally the
 * version label is shown, and after a short delay the site list is opened and the launch screen
 * finishes. If the phone-state permission is refused, an error toast is shown and the screen
 * closes.
 */
package com.tellalio.vodbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launch screen, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * A MAIN intent with the LAUNCHER category matches the one the home screen sends. setup() runs
     * create, start and resume, so the views exist before anything is asserted.
     */
    private static ActivityLoadManager launch() {
        return Robolectric.buildActivity(ActivityLoadManager.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void launcherShowsVersionThenSiteList() {
        Device.setUp();
        ActivityLoadManager activity = launch();
        assertEquals("버전 1.0.0", ((TextView) activity.findViewById(R.id.launching_version)).getText().toString());
        // The two idle steps bracket the delay. At 1400 ms nothing has been started yet, and by
        // 1500 ms in total the site list intent has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySiteList.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPhoneStateShowsTheErrorAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityLoadManager activity = launch();
        // Robolectric only records a permission request and never answers it. The test therefore
        // reads back exactly what was asked, and the denial is delivered by calling the callback
        // directly, with every requested permission marked denied.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(22, asked, denied);
        assertEquals(activity.getString(R.string.msg_permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
