package com.tellalio.vodbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.db.ContentRemover;
import app.db.LicenseDb;
import app.db.MissedAppEventDb;
import eventserver.EventServer;
import model.AccountInfo;
import model.Content;

/** External calls: ACTION_VIEW with licence and call data in the URI, as another app makes them. */
@RunWith(RobolectricTestRunner.class)
public class ExternalCallTest {

    private static final String LICENSE = "site-a";
    /**
     * Template for a streaming call. The %s slot adds fields such as limit_term or option, each
     * ending in a comma, in front of last_play_position.
     */
    private static final String STREAM = "{\"action\":\"streaming\",\"user_id\":\"u1\",\"contents\":[{\"content_id\":\"c1\","
            + "\"title\":\"Lecture 1\",\"url\":\"http://127.0.0.1:9/v.mp4\",\"sd_url\":\"http://127.0.0.1:9/sd.mp4\",%s"
            + "\"last_play_position\":30}]}";

    private EventServer events;
    private ActivityLoadManager activity;

    @Before
    public void setUp() {
        Device.setUp();
        events = new EventServer(0);
        events.start();
        AccountInfo site = new AccountInfo(LICENSE, "u1");
        site.setEventKey(events.getUrl());
        LicenseDb db = new LicenseDb(StarplayerApplication.getAppContext());
        db.saveAccount(site);
        db.close();
    }

    @After
    public void tearDown() {
        events.stop();
    }

    /** The call data as a site encodes it, URL-encoded for the query. */
    static String encode(String json, String key) {
        // Uri.encode escapes Base64 characters such as '+', '/' and '=', so they reach the app
        // unchanged through the query string.
        return Uri.encode(Device.encode(json, key));
    }

    private void call(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vodbox://call?" + query));
        // setup() takes the activity through creation and resume, so the call's handling starts at
        // once.
        activity = Robolectric.buildActivity(ActivityLoadManager.class, intent).setup().get();
    }

    private void callWith(String json) {
        // The data is encoded with the licence string as its key, the same key the app would use
        // to decode it.
        call("license=" + LICENSE + "&user_id=u1&data=" + encode(json, LICENSE));
    }

    private AlertDialog dialog(String message) {
        return Device.dialog(message);
    }

    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started check uses up one
        // launch.
        assertTrue(Device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<String>();
        for (Map<String, String> request : events.getRequests()) {
            names.add(request.get("event"));
        }
        return names;
    }

    @Test
    public void streamingOnWifiSendsEventsThenPlaysAfterTheExpiryWarning() {
        callWith(String.format(STREAM, ""));
        // Formatting with a null argument gives the warning text the app shows when no expiry date
        // is known.
        AlertDialog warning = dialog(String.format(activity.getString(R.string.warn_expire_cp_license), (Object) null));
        // begin_app is always the first event, and register_device_id follows at some point,
        // before the play_status event that is awaited next.
        assertEquals("begin_app", eventNames().get(0));
        assertTrue(eventNames().contains("register_device_id"));
        assertTrue(Device.waitFor(() -> eventNames().contains("play_status")));
        assertTrue(StarplayerApplication.getAuthInfo().isRegistered());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent player = started(ActivityVideoPlayer.class);
        assertEquals("Lecture 1", player.getStringExtra("title"));
        assertEquals("http://127.0.0.1:9/v.mp4", player.getStringExtra("uri"));
        // A last_play_position of 30 becomes a start position of 30000, that is, seconds turned
        // into milliseconds.
        assertEquals(30000L, player.getLongExtra("start_position", -1));
    }

    @Test
    public void usedUpLimitTermRefusesToPlay() {
        AccountInfo site = new AccountInfo(LICENSE, "u1");
        Content played = new Content();
        played.setId("c1");
        // A stored record for c1 with 60000 play time. Together with limit_term 1 in the call,
        // playback is refused and no activity starts.
        played.setTotalPlayTime(60000);
        ContentRemover store = new ContentRemover(StarplayerApplication.getAppContext(), "u1", site.getUserKey());
        store.addContent(played);
        store.close();
        callWith(String.format(STREAM, "\"limit_term\":1,"));
        dialog(String.format(activity.getString(R.string.warn_expire_cp_license), (Object) null))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(activity.getString(R.string.warn_limit_term));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void singleCpuPlaysTheSdUrlForOptionOneAndAsksForOptionTwo() throws Exception {
        // The private static cpuCount is set to 1 by reflection, and the finally block restores it
        // so later tests see the real count.
        java.lang.reflect.Field cpus = StarplayerApplication.class.getDeclaredField("cpuCount");
        cpus.setAccessible(true);
        int count = cpus.getInt(null);
        cpus.setInt(null, 1);
        try {
            callWith(String.format(STREAM, "\"option\":\"1\","));
            dialog(String.format(activity.getString(R.string.warn_expire_cp_license), (Object) null))
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // With one CPU, option "1" plays sd_url instead of url.
            assertEquals("http://127.0.0.1:9/sd.mp4", started(ActivityVideoPlayer.class).getStringExtra("uri"));

            callWith(String.format(STREAM, "\"option\":\"2\","));
            // With one CPU, option "2" asks first with the SD-playback dialog.
            dialog(activity.getString(R.string.msg_title_sd_content_play));
        } finally {
            cpus.setInt(null, count);
        }
    }

    @Test
    public void downloadOpensTheDownloadListWithTheLecturesQueued() {
        callWith("{\"action\":\"download\",\"user_id\":\"u1\",\"contents\":["
                + "{\"content_id\":\"d1\",\"title\":\"One\",\"url\":\"http://127.0.0.1:9/one.mp4\"},"
                + "{\"content_id\":\"d2\",\"title\":\"Two\",\"url\":\"http://127.0.0.1:9/two.mp3\"}]}");
        assertTrue(started(ActivityDownloadList.class).getBooleanExtra("cp_selected", false));
        List<Content> queued = StarplayerApplication.getAllDownloadedContents();
        assertEquals(2, queued.size());
        assertEquals("waiting", queued.get(0).getDownloadStatus());
        // The local path keeps the file name from the URL, here two.mp3.
        assertTrue(queued.get(1).getLocalPath().endsWith("two.mp3"));
    }

    @Test
    public void lectureAndOtherActionsOpenTheirLists() {
        callWith("{\"action\":\"lecture\",\"user_id\":\"u1\"}");
        started(ActivityLectureList.class);
        // The call's licence becomes the current account, in addition to opening the list.
        assertEquals(LICENSE, StarplayerApplication.getAuthInfo().getLicense());

        callWith("{\"action\":\"notice\",\"user_id\":\"u1\"}");
        // An action other than lecture or download, here notice, opens the site list.
        started(ActivitySiteList.class);
    }

    @Test
    public void urlCallFetchesTheDataFromThatUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the call URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Uri.decode turns the query form back into the plain Base64 text, so the server answers
        // with what a data parameter would have carried.
        byte[] body = Uri.decode(encode("{\"action\":\"lecture\",\"user_id\":\"u1\"}", LICENSE)).getBytes();
        web.createContext("/call", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            call("license=" + LICENSE + "&url=" + Uri.encode("http://127.0.0.1:" + web.getAddress().getPort() + "/call"));
            started(ActivityLectureList.class);
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void debugShowsTheDecodedJsonFirst() {
        String json = "{\"action\":\"lecture\",\"user_id\":\"u1\"}";
        call("license=" + LICENSE + "&debug=true&data=" + encode(json, LICENSE));
        // With debug=true, the decoded JSON is shown first. Only the positive button goes on with
        // the call.
        dialog(json).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(ActivityLectureList.class);
    }

    @Test
    public void newerRequiredVersionAsksToUpdateFromTheMarket() {
        call("license=" + LICENSE + "&version=1.0.10&data=" + encode("{\"action\":\"lecture\"}", LICENSE));
        // Versions are compared part by part as numbers, so a required 1.0.10 is newer than 1.0.0
        // even though it sorts lower as text.
        dialog(String.format(activity.getString(R.string.msg_err_min_version), "1.0.10", "1.0.0"))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // Accepting the dialog opens a market: URI.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // a version of fewer parts counts its missing parts as 0
        call("license=" + LICENSE + "&version=1.1&data=" + encode("{\"action\":\"lecture\"}", LICENSE));
        dialog(String.format(activity.getString(R.string.msg_err_min_version), "1.1", "1.0.0"));
    }

    @Test
    public void offlineCheckSendsTheKeptEventsAndRemovesThem() {
        StarplayerApplication.setAuthInfo(StarplayerApplication.loadAuthInfo(LICENSE, "u1"));
        MissedAppEventDb kept = new MissedAppEventDb(StarplayerApplication.getAppContext());
        // A kept event addressed to the current event server, saved as if it had failed to send
        // while offline.
        kept.addMissedAppEvent(events.getUrl(), "end_content", LICENSE, "u1", "none", "dev", "model", "os", "1.0.0",
                "normal", "c1", "url", "streaming", "10", "5", "15", null, null, null, "3", "60",
                "2026-01-01 00:00:00", null, null);
        call("license=" + LICENSE + "&offline_check=true&data=" + encode("{\"action\":\"lecture\"}", LICENSE));
        assertTrue(Device.waitFor(() -> eventNames().contains("end_content")));
        // After it is resent, the kept store is empty and returns null rather than an empty list.
        assertTrue(Device.waitFor(() -> kept.getMissedAppEvents() == null));
        kept.close();
    }

    @Test
    public void errorsOfACall() {
        call("user_id=u1");
        // A call without a licence stops with the licence error.
        dialog(activity.getString(R.string.msg_err_license_ext));

        call("license=" + LICENSE + "&data=" + encode("not json", LICENSE));
        // Data that decodes to something other than JSON gives the contents error.
        dialog(activity.getString(R.string.msg_err_contents_info));

        Device.network(-1);
        call("license=" + LICENSE + "&user_id=u1&url=" + Uri.encode("http://127.0.0.1:9/call"));
        // With no network, the url call cannot fetch its data, yet the lecture list still opens
        // and an account is set.
        started(ActivityLectureList.class);
        assertNotNull(StarplayerApplication.getAuthInfo());
    }
}
