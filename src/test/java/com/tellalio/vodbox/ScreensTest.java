/*
 * Drives the site list, lecture list, help, push page, download list and settings screens under
 * Robolectric. Sites and lectures are written straight into the local databases before a screen
 * starts. Each screen is built from a real intent, and the intent a screen records on a click or
 * fling is either checked by class name or used to build the next screen, so whole navigation
 * chains run. Clicks that post work are followed by a main-looper idle, and several tests check
 * what is visible only once that idle has run.
 */
package com.tellalio.vodbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.db.ContentRemover;
import app.db.LicenseDb;
import model.AccountInfo;
import model.Content;

/** The site list, lecture list, help and push pages, and the menus and flings of the list screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs before every test, so each one starts from the same device setup.
     */
    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Saves an account holding a licence, a user id and a display name, then closes the database.
     * The returned object is used to seed lectures under that account or to make it the current
     * site.
     */
    private static AccountInfo site(String licence, String user, String name) {
        AccountInfo site = new AccountInfo(licence, user);
        site.setName(name);
        LicenseDb db = new LicenseDb(StarplayerApplication.getAppContext());
        db.saveAccount(site);
        db.close();
        return site;
    }

    /**
     * Adds one lecture under the account's user id and key, with a loopback video URL built from
     * the id. The status matters: in the lecture-list test, a lecture marked "done" is listed and
     * one marked "waiting" is not.
     */
    private static void lecture(AccountInfo site, String id, String title, String status) {
        Content content = new Content();
        content.setId(id);
        content.setTitle(title);
        content.setUrl("http://127.0.0.1/" + id + ".mp4");
        content.setDownloadStatus(status);
        ContentRemover remover = new ContentRemover(StarplayerApplication.getAppContext(), site.getUserId(), site.getUserKey());
        remover.addContent(content);
        remover.close();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Consumes the next recorded intent, checks that it targets the expected screen, and builds
     * that screen from the same intent so that any extras it carries reach the new activity.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /**
     * Runs every task already queued on the main looper. Click handlers that post their work need
     * this before their effects can be asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Robolectric ListView has no child views until populateItems() is called. After that,
     * getChildAt(position) returns the row created for that adapter position.
     */
    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /**
     * Each call removes one recorded intent, so successive calls see successive launches. It
     * returns null when the screen started nothing.
     */
    private static String opened(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return (next == null) ? null : next.getComponent().getClassName();
    }

    /** Taps each menu button in turn: each must open the screen it names. */
    private static void assertMenus(Activity screen, int[] buttons, Class<?>... screens) {
        // The button and screen arrays are paired by index, so screens needs at least as many
        // entries as buttons. Because opened() consumes the intent, each check sees only the
        // launch caused by its own click.
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), opened(screen));
        }
    }

    @Test
    public void siteListShowsSitesAndTapMakesCurrent() {
        site("LIC-A", "kim", "Alpha Academy");
        site("LIC-B", "lee", "Beta School");
        ActivitySiteList screen = start(ActivitySiteList.class, new Intent());
        // With no current site, the home, lecture and download buttons and the four separator
        // lines are hidden, while the settings button still works.
        for (int id : new int[] {R.id.menu_btn_home, R.id.menu_btn_lecture, R.id.menu_btn_download,
                R.id.menu_line_01, R.id.menu_line_02, R.id.menu_line_03, R.id.menu_line_04}) {
            assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());
        }
        screen.findViewById(R.id.menu_btn_setting).performClick();
        assertEquals(ActivitySetting.class.getName(), opened(screen));

        ListView list = screen.findViewById(R.id.site_list);
        // Two saved sites give two rows, listed here in the order they were saved: Alpha first,
        // then Beta.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha Academy", ((TextView) row(list, 0)).getText().toString());
        View second = row(list, 1);
        assertEquals("Beta School", ((TextView) second).getText().toString());
        // Tapping the second row makes its licence (LIC-B) the current auth info, opens the
        // lecture list and finishes the site list. These effects are only checked after the idle.
        second.performClick();
        idle();
        assertEquals("LIC-B", StarplayerApplication.getAuthInfo().getLicense());
        assertEquals(ActivityLectureList.class.getName(), opened(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void siteListWithoutSitesOrPermission() {
        // Two cases are told apart here. With no saved sites the adapter exists but holds zero
        // rows; with the phone-state permission denied, no adapter is set at all and an alert
        // carrying the permission error message is shown instead.
        ActivitySiteList empty = start(ActivitySiteList.class, new Intent());
        assertEquals(0, ((ListView) empty.findViewById(R.id.site_list)).getAdapter().getCount());

        // The denial is set on the application, so the second activity built afterwards sees it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivitySiteList denied = start(ActivitySiteList.class, new Intent());
        assertNull(((ListView) denied.findViewById(R.id.site_list)).getAdapter());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(denied.getString(R.string.msg_permission_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void lectureListPlaysDoneLectureFromSiteTap() {
        AccountInfo site = site("LIC-A", "kim", "Alpha Academy");
        // Of the two seeded lectures, only the one marked "done" appears, which gives a count of
        // 1.
        lecture(site, "c1", "Lecture One", "done");
        lecture(site, "c2", "Lecture Two", "waiting");
        ActivitySiteList sites = start(ActivitySiteList.class, new Intent());
        row((ListView) sites.findViewById(R.id.site_list), 0).performClick();
        idle();
        ActivityLectureList lectures = startNext(sites, ActivityLectureList.class);
        ListView list = lectures.findViewById(R.id.lecture_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Lecture One", ((TextView) row).getText().toString());
        // performItemClick goes through the list's item-click listener with position 0 and id 0.
        // That is the path that starts the player.
        list.performItemClick(row, 0, 0);
        ActivityVideoPlayer player = startNext(lectures, ActivityVideoPlayer.class);
        // The player's content root holds a layout whose first child is a TextView showing the
        // chosen lecture's title.
        ViewGroup shown = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Lecture One", ((TextView) shown.getChildAt(0)).getText().toString());
    }

    @Test
    public void helpShowsBundledPageAndBackCloses() throws Exception {
        ActivitySiteList sites = start(ActivitySiteList.class, new Intent());
        sites.findViewById(R.id.menu_btn_help).performClick();
        ActivityHelp help = startNext(sites, ActivityHelp.class);
        WebView web = help.findViewById(R.id.help_webview);
        // The help page comes from the app's bundled assets. Reading the asset directly checks
        // that it is packaged and holds an h1 heading.
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
        }
        help.findViewById(R.id.help_btn_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void pushPageLoadsShowsAlertsAndWalksBack() throws Exception {
        // Binding to port 0 lets the system pick a free port, which is read back when the URL is
        // built. The handler answers every path with the same fixed page, sending the exact length
        // before the body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><body><script>alert('hello')</script></body></html>".getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/event.html";
            // A real HTTP request confirms the local server really serves the page. The shadow
            // WebView only records the URL it is asked to load and fetches nothing.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, conn.getResponseCode());
            conn.disconnect();

            // The page address reaches the push screen through the PUSH_URL extra.
            ActivityPushEvent push = start(ActivityPushEvent.class,
                    new Intent(RuntimeEnvironment.getApplication(), ActivityPushEvent.class).putExtra("PUSH_URL", url));
            WebView web = push.findViewById(R.id.help_webview);
            ShadowWebView shadow = shadowOf(web);
            assertEquals(url, shadow.getLastLoadedUrl());
            // The URL is plain http, so the application must declare that it uses cleartext
            // traffic.
            assertTrue((push.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);

            // A real WebView's constructor allows CookieSyncManager.getInstance(); Robolectric's wants this.
            CookieSyncManager.createInstance(push);
            // Progress 40 shows the loading bar and 100 sets it to GONE. Any check of the bar
            // should therefore test for GONE, not INVISIBLE.
            View bar = push.findViewById(R.id.progress_webloading);
            shadow.getWebChromeClient().onProgressChanged(web, 40);
            assertEquals(View.VISIBLE, bar.getVisibility());
            shadow.getWebChromeClient().onProgressChanged(web, 100);
            assertEquals(View.GONE, bar.getVisibility());

            // The one-element array lets the lambda record the answer. The ResultReceiver is
            // called with true when the result is confirmed.
            boolean[] confirmed = {false};
            JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
            // Returning true means the screen handles the alert itself, with its own dialog titled
            // with the JS error title.
            assertTrue(shadow.getWebChromeClient().onJsAlert(web, url, "hello", result));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(push.getString(R.string.msg_title_err_js), shadowOf(alert).getTitle().toString());
            assertEquals("hello", shadowOf(alert).getMessage().toString());
            // Pressing OK must confirm the JsResult, or the page's script would stay blocked. The
            // idle lets the dialog's click handling run before the flag is read.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(confirmed[0]);

            // Robolectric keeps no history of its own: the loaded page, then a link followed in it.
            shadow.pushEntryToHistory(url);
            // With two history entries, the first back press calls goBack once and keeps the
            // screen open. The second press finds no earlier page, so the activity finishes.
            shadow.pushEntryToHistory(url + "?page=2");
            push.onBackPressed();
            assertEquals(1, shadow.getGoBackInvocations());
            assertFalse(push.isFinishing());
            push.onBackPressed();
            assertTrue(push.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    /** A JavaScript confirm closed with back must still answer the page, or its script waits for ever. */
    @Test
    public void webConfirmDismissedWithBackCancelsTheScript() {
        // Help is used only because it hosts the same kind of WebView with a chrome client.
        // Cancelling the dialog, as the back key does, must mark the result cancelled.
        ActivityHelp page = start(ActivityHelp.class, new Intent());
        WebView web = page.findViewById(R.id.help_webview);
        JsResult result = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "file:///android_asset/help.html", "Leave?", result);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    /** A real horizontal swipe, DOWN, MOVEs and UP 30 ms apart, so GestureDetector sees a fling. */
    private static void fling(Activity screen, float fromX, float toX) {
        // The two MOVE points lie one third and two thirds of the way. From 600 to 100 they are
        // 433.3 and 266.7, so 500 px are covered in 30 ms along a fixed y of 300. Each event is
        // recycled once it has been dispatched, returning it to the MotionEvent pool.
        long down = SystemClock.uptimeMillis();
        float y = 300;
        MotionEvent[] events = {
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0),
                MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (2 * fromX + toX) / 3, y, 0),
                MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + 2 * toX) / 3, y, 0),
                MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, toX, y, 0)};
        for (MotionEvent event : events) {
            screen.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void downloadListMenusAndFlings() {
        // A current site is needed, otherwise the menu buttons are hidden, as the site-list test
        // shows.
        StarplayerApplication.setAuthInfo(site("LIC-A", "kim", "Alpha Academy"));
        ActivityDownloadList screen = start(ActivityDownloadList.class, new Intent());
        // The button for the screen already open is disabled. The other four are then each checked
        // to open their own screen.
        assertFalse(screen.findViewById(R.id.menu_btn_download).isEnabled());
        assertMenus(screen, new int[] {R.id.menu_btn_home, R.id.menu_btn_lecture, R.id.menu_btn_setting, R.id.menu_btn_help},
                ActivitySiteList.class, ActivityLectureList.class, ActivitySetting.class, ActivityHelp.class);
        // A right-to-left fling on the download list opens settings, and a left-to-right fling
        // opens the lecture list.
        fling(screen, 600, 100); // left: the next screen
        assertEquals(ActivitySetting.class.getName(), opened(screen));
        fling(screen, 100, 600); // right: the previous one
        assertEquals(ActivityLectureList.class.getName(), opened(screen));
    }

    @Test
    public void settingMenusAndFlings() {
        StarplayerApplication.setAuthInfo(site("LIC-A", "kim", "Alpha Academy"));
        ActivitySetting screen = start(ActivitySetting.class, new Intent());
        // As on the download list, the settings button is disabled here while home, lecture,
        // download and help each open their screens.
        assertFalse(screen.findViewById(R.id.menu_btn_setting).isEnabled());
        assertMenus(screen, new int[] {R.id.menu_btn_home, R.id.menu_btn_lecture, R.id.menu_btn_download, R.id.menu_btn_help},
                ActivitySiteList.class, ActivityLectureList.class, ActivityDownloadList.class, ActivityHelp.class);
        fling(screen, 100, 600); // right: the download list before it
        assertEquals(ActivityDownloadList.class.getName(), opened(screen));
        fling(screen, 600, 100); // left: its onCustomGesture handles only 4
        assertNull(opened(screen));
    }
}
