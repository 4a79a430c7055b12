/*
 * Tests the settings screen against the preferences it reads and writes through DeviceUtils. Each
 * test opens a fresh activity, changes a control, confirms or cancels any dialog, then reads the
 * stored value and often reopens the screen to see it shown again. site() makes an account current
 * with its events sent to a local EventServer, which changes the layout and enables device
 * registration. tearDown stops that server whenever a test has started one.
 */
package com.tellalio.vodbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.event.DeviceUtils;
import eventserver.EventServer;
import kr.co.tellalio.libaxis.util.AxisUtil;
import model.AccountInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application returned by the device setup. Every DeviceUtils read and write in these
     * tests goes through it.
     */
    private Application app;
    /**
     * Set only by site(). It stays null in tests that never make a site current, which is why
     * tearDown checks it.
     */
    private EventServer server;

    @Before
    public void setUp() {
        app = Device.setUp();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A new activity each time, so reopening reads the stored preferences again instead of reusing
     * the state of the previous views.
     */
    private ActivitySetting open() {
        return Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    /** Makes a site current as a menu does, its events going to the stand-in server. */
    private void site() {
        // The server is started before its URL is read into the site's event key. Registration
        // requests from the screen then reach this server, and the test can inspect them.
        server = new EventServer(0);
        server.start();
        AccountInfo site = new AccountInfo("LIC1", "user1");
        site.setEventKey(server.getUrl());
        StarplayerApplication.setAuthInfo(site);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a button on the latest dialog, then idles so that work the handler posts has run.
     */
    private static void press(int button) {
        AlertDialog d = dialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void click(ActivitySetting a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This checks only the view's own visibility flag. isShown, used for the register button, is
     * also false when an ancestor is hidden.
     */
    private static boolean shown(ActivitySetting a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean checked(ActivitySetting a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void layoutFollowsCurrentSite() {
        // With no current site there is a back button and a storage path row but no menu bar, and
        // the register button is not on screen.
        ActivitySetting a = open();
        assertEquals("버전 1.0.0", ((TextView) a.findViewById(R.id.setting_app_version)).getText().toString());
        assertTrue(shown(a, R.id.setting_btn_back));
        assertTrue(shown(a, R.id.setting_storage_path));
        assertFalse(shown(a, R.id.menu_bar));
        assertFalse(a.findViewById(R.id.setting_btn_device_regist).isShown());

        // With a current site the layout flips: menu bar, device registration and base-player rows
        // appear, while the back button and storage path are hidden.
        site();
        a = open();
        assertTrue(shown(a, R.id.menu_bar));
        assertTrue(shown(a, R.id.setting_device_regist));
        assertTrue(shown(a, R.id.setting_use_baseplayer));
        assertFalse(shown(a, R.id.setting_btn_back));
        assertFalse(shown(a, R.id.setting_storage_path));
    }

    @Test
    public void togglesStoreAndShowAgain() {
        ActivitySetting a = open();
        // A single click on each of the four toggles stores its inverse value at once, with no
        // dialog. The reopened screen shows the stored values.
        int[] ids = {R.id.setting_item_play_continue, R.id.setting_item_play_fix_landscape,
                R.id.setting_item_play_use_gesture, R.id.setting_item_play_limit_net_mobile};
        boolean[] before = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = checked(a, ids[i]);
            click(a, ids[i]);
        }
        assertArrayEquals(new boolean[]{!before[0], !before[1], !before[2], !before[3]},
                new boolean[]{DeviceUtils.isContinuePlay(app), DeviceUtils.isFixLandscape(app),
                        DeviceUtils.isUseGesture(app), DeviceUtils.isLimitMobile(app)});
        a = open();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(!before[i], checked(a, ids[i]));
        }
    }

    @Test
    public void basePlayerAsksBeforeOnButNotBeforeOff() {
        site();
        ActivitySetting a = open();
        // Turning the base player on only asks first, so nothing is stored until OK is pressed.
        click(a, R.id.setting_item_play_use_baseplayer);
        assertFalse(DeviceUtils.isUseBasePlayer(app));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DeviceUtils.isUseBasePlayer(app));
        a = open();
        assertTrue(checked(a, R.id.setting_item_play_use_baseplayer));
        // Turning it off stores false at once. The latest dialog is still the same object, which
        // shows that no new dialog was opened.
        AlertDialog last = dialog();
        click(a, R.id.setting_item_play_use_baseplayer);
        assertFalse(DeviceUtils.isUseBasePlayer(app));
        assertSame(last, dialog());
    }

    @Test
    public void rendererAndChromaStoreAfterConfirm() {
        ActivitySetting a = open();
        // Each pair holds a renderer option's view id and the mode value expected after confirming
        // it. Until OK is pressed, the stored mode stays at its old value.
        int[][] renderer = {{R.id.setting_item_play_use_sw_mode_select, 0},
                {R.id.setting_item_play_use_hw_mode_1_select, 2}, {R.id.setting_item_play_use_au_mode_select, -1}};
        for (int[] r : renderer) {
            int old = DeviceUtils.getRendererMode(app);
            click(a, r[0]);
            assertEquals(old, DeviceUtils.getRendererMode(app));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(r[1], DeviceUtils.getRendererMode(app));
        }
        int[] chroma = {R.id.setting_item_play_use_rgb16_select, R.id.setting_item_play_use_yuv_select,
                R.id.setting_item_play_use_rgb32_select};
        for (int id : chroma) {
            click(a, id);
            press(DialogInterface.BUTTON_POSITIVE);
            // After each confirmed choice exactly one chroma flag is true. The expected array is
            // ordered rgb32, rgb16, yuv: choosing rgb16 (chroma[0]) gives {false, true, false}.
            assertArrayEquals(new boolean[]{id == chroma[2], id == chroma[0], id == chroma[1]},
                    new boolean[]{DeviceUtils.isRgb32(app), DeviceUtils.isRgb16(app), DeviceUtils.isYuv(app)});
        }
    }

    @Test
    public void chromaFlagsNormalisedOnOpen() {
        // With both rgb16 and yuv set, opening the screen keeps rgb16 and clears yuv. With both
        // cleared, it falls back to rgb32.
        DeviceUtils.setRgb16(app, true);
        DeviceUtils.setYuv(app, true);
        ActivitySetting a = open();
        assertArrayEquals(new boolean[]{false, true, false},
                new boolean[]{DeviceUtils.isRgb32(app), DeviceUtils.isRgb16(app), DeviceUtils.isYuv(app)});
        assertTrue(checked(a, R.id.setting_item_play_use_rgb16_select));
        assertFalse(checked(a, R.id.setting_item_play_use_yuv_select));
        DeviceUtils.setRgb16(app, false);
        DeviceUtils.setYuv(app, false);
        a = open();
        assertTrue(DeviceUtils.isRgb32(app));
        assertTrue(checked(a, R.id.setting_item_play_use_rgb32_select));
    }

    @Test
    public void seekUnitSpinnerStoresAndReselects() {
        ActivitySetting a = open();
        Spinner spinner = a.findViewById(R.id.setting_item_play_seek_unit);
        assertEquals(ActivitySetting.seekUnitValues.length, spinner.getCount());
        for (int i = 0; i < spinner.getCount(); i++) {
            int v = ActivitySetting.seekUnitValues[i];
            // Labels use seconds below 60 and whole minutes otherwise, with integer division, so
            // 30 is labelled "30초" and 120 "2분".
            assertEquals(v < 60 ? v + "초" : v / 60 + "분", spinner.getItemAtPosition(i).toString());
        }
        // Selecting position 6 is expected to store 120. The listener runs on the looper, which is
        // why the test idles first.
        spinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, DeviceUtils.getSeekUnit(app));
        a = open();
        assertEquals(6, ((Spinner) a.findViewById(R.id.setting_item_play_seek_unit)).getSelectedItemPosition());
    }

    @Test
    public void storagePathSpinnerOffersRemovableVolume() {
        // Adds a mounted removable volume backed by a cache folder, so the spinner lists internal
        // memory plus this volume, giving 2 entries.
        File sd = new File(app.getCacheDir(), "sdcard1");
        sd.mkdirs();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD", Process.myUserHandle(), "mounted")
                .setIsRemovable(true).build());
        ActivitySetting a = open();
        Spinner spinner = a.findViewById(R.id.setting_item_storage_path_select);
        assertEquals(2, spinner.getCount());
        assertEquals("내장 메모리", spinner.getItemAtPosition(0));
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the volume stores its path as the path name. The storage path is expected to be
        // the internal storage path with "/Ex" added.
        assertEquals(sd.getPath(), DeviceUtils.getStoragePathName(app));
        assertEquals(AxisUtil.getInternalStorage().getPath() + "/Ex", DeviceUtils.getStoragePath(app));
        a = open();
        assertEquals(1, ((Spinner) a.findViewById(R.id.setting_item_storage_path_select)).getSelectedItemPosition());
    }

    @Test
    public void deviceRegistrationGoesToEventServer() {
        site();
        ActivitySetting a = open();
        // Registration is sent after the confirmation, and its result arrives later. The test
        // waits until the latest dialog shows the registered message before checking the account
        // flag and the devices the server holds for LIC1.
        click(a, R.id.setting_btn_device_regist);
        press(DialogInterface.BUTTON_POSITIVE);
        String done = app.getString(R.string.setting_msg_device_registered);
        assertTrue(Device.waitFor(() -> done.equals(message(dialog()))));
        assertTrue(StarplayerApplication.getAuthInfo().isRegistered());
        assertTrue(server.getDevices("LIC1").contains(StarplayerApplication.getAuthInfo().getDeviceId()));
        a = open();
        assertTrue(checked(a, R.id.setting_btn_device_regist));
        click(a, R.id.setting_btn_device_regist);
        press(DialogInterface.BUTTON_POSITIVE);
        String gone = app.getString(R.string.setting_msg_device_unregistered);
        assertTrue(Device.waitFor(() -> gone.equals(message(dialog()))));
        assertFalse(StarplayerApplication.getAuthInfo().isRegistered());
        assertTrue(server.getDevices("LIC1").isEmpty());
    }

    @Test
    public void deviceToggleTurnsBackOnRefusalNoNetworkOrCancel() {
        site();
        // The server refuses registration with code 7 and a message. The screen must show that
        // message and leave the toggle off.
        server.refuse("register_device_id", 7, "등록 한도 초과");
        ActivitySetting a = open();
        click(a, R.id.setting_btn_device_regist);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> "등록 한도 초과".equals(message(dialog()))));
        assertFalse(checked(a, R.id.setting_btn_device_regist));
        assertFalse(StarplayerApplication.getAuthInfo().isRegistered());

        click(a, R.id.setting_btn_device_regist);
        // Cancelling the confirmation also leaves the toggle off.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked(a, R.id.setting_btn_device_regist));

        // After this network change, clicking shows the no-connection message straight away and
        // sends nothing. Only the refused request reaches the server, which gives a count of 1.
        Device.network(-1);
        click(a, R.id.setting_btn_device_regist);
        assertEquals(app.getString(R.string.msg_err_connect_not), message(dialog()));
        assertFalse(checked(a, R.id.setting_btn_device_regist));
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void clearAppDataDeletesPrivateFolderAndEnds() throws Exception {
        // The file is made inside the app's files folder, which must lie under the internal data
        // path. Deleting the data path must therefore remove it too.
        File data = new File(StarplayerApplication.getInternalDataPath());
        File kept = new File(app.getFilesDir(), "kept");
        assertTrue(kept.createNewFile() && kept.getPath().startsWith(data.getPath()));
        ActivityController<ActivitySetting> c = Robolectric.buildActivity(ActivitySetting.class).setup();
        click(c.get(), R.id.btn_app_data_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(data.exists());
        assertTrue(c.get().isFinishing());
        assertThrows(NoSuchMethodError.class, c::destroy);
    }
}
