package com.tellalio.vodbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.db.LicenseDb;
import eventserver.EventServer;
import model.AccountInfo;

/**
 * Starts the app in its host, not a test: `mvn test -Dtest=StartApp` launches it as the launcher
 * does; with -Dvodbox.uri=... it makes that VIEW call instead, the call's site stored with its
 * event URL on the event server stand-in. Each screen and dialog reached goes to
 * target/screens/ as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.setUp();
        EventServer events = new EventServer(0);
        events.start();
        String uri = System.getProperty("vodbox.uri");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            AccountInfo site = new AccountInfo(Uri.parse(uri).getQueryParameter("license"),
                    Uri.parse(uri).getQueryParameter("user_id"));
            site.setEventKey(events.getUrl());
            LicenseDb db = new LicenseDb(StarplayerApplication.getAppContext());
            db.saveAccount(site);
            db.close();
        }
        Activity current = Robolectric.buildActivity(ActivityLoadManager.class, intent).setup().get();
        Dialog shown = null;
        for (int step = 1; current != null && step < 10; step++) {
            System.out.println("screen: " + Device.png(current, step + "-" + current.getClass().getSimpleName()));
            Device.settle(2000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("dialog: " + Device.png(dialog, step + "-dialog"));
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            current = (next == null || next.getComponent() == null) ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        events.stop();
    }
}
