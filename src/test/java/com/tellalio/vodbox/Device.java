/*
 * Test fixture that makes the Robolectric device look like a user's phone and gives the tests ways
 * to wait on it. setUp grants permissions, mounts storage, fixes ANDROID_ID and connects Wi-Fi,
 * and network can change the connection later. waitFor drives the main looper while real time
 * passes, and dialog and settle are built on it. encode produces the XOR-then-Base64 text that a
 * site sends, and png renders an activity or dialog window to an image file.
 */
package com.tellalio.vodbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A device as a user has it: permissions granted, storage mounted, ANDROID_ID, a network. */
public final class Device {

    /**
     * Fixed device id that setUp writes into Settings.Secure. The download tests use its bytes as
     * the XOR key they expect in saved files.
     */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    public static Application setUp() {
        // Boolean.getBoolean reads the system property, so log output goes to stdout only when
        // vodbox.log is set to "true".
        if (Boolean.getBoolean("vodbox.log")) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        // Written after the permissions are granted, so anything the app reads at startup sees
        // this id rather than an unset one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        network(ConnectivityManager.TYPE_WIFI);
        return app;
    }

    /** TYPE_WIFI, TYPE_MOBILE, or -1 for no network. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.CONNECTIVITY_SERVICE);
        // A negative type stores a null active NetworkInfo, which reads as "no network". Any other
        // type becomes a CONNECTED, available network of that type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper, its clock moving with real time, letting background tasks post back,
     * until cond holds (or 10 s).
     */
    public static boolean waitFor(BooleanSupplier cond) {
        // The deadline is wall-clock time, so a condition that never holds fails after about 10 s
        // of real time, however far the looper clock has moved.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The looper's clock is moved 20 ms before each check, so callbacks that were posted
            // with a delay also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                // A real pause lets threads off the main looper make progress and post back before
                // the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked failure rather than being swallowed.
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /** Text as a site encodes it for app.event.Decoder: each byte XORed with the key's, then Base64. */
    public static String encode(String text, String key) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            // The key is applied cyclically. With a 6-character key, byte 7 uses key byte 1 (7 %
            // 6).
            data[i] ^= key.getBytes()[i % key.length()];
        }
        // NO_WRAP keeps the result on one line, with no line breaks, so it fits in a URI query or
        // a response body.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Waits for a dialog showing this message and returns it. */
    static AlertDialog dialog(String message) {
        // All three checks run on the latest dialog each time, so a dialog that was shown earlier
        // with another message does not count. On timeout the test fails with "dialog: " followed
        // by the message.
        assertTrue("dialog: " + message, waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets background work settle for a while. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition becomes true only after ms of real time, so the looper keeps running until
        // then. Because waitFor gives up at 10 s, no settle lasts longer than that.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static File png(Activity activity, String name) throws IOException {
        return png(activity.getWindow().getDecorView(), name);
    }

    static File png(Dialog dialog, String name) throws IOException {
        return png(dialog.getWindow().getDecorView(), name);
    }

    private static File png(View view, String name) throws IOException {
        // A width of 0 means the view was never laid out. It is then measured at an exact 720 px
        // width with free height and laid out at that size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so images land under target/screens next
        // to the build output.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
