/*
 * Drives AppEventCtrl against a local event server that records the fields of each request, while
 * a handler on the main looper collects what each call posts. Online, every event must reach the
 * server with the shared identity fields, and play times must arrive capped and converted.
 * Offline, calls post -1 and only the begin, playing and end content events are kept in
 * MissedAppEventDb. Sends that fail or return an unreadable reply are kept as well, and
 * DeviceRegistrar must resend kept rows and drop the accepted ones. setUp saves a site whose event
 * key points at the server, and later tests change that key to redirect sends.
 */
package app.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.*;

import com.sun.net.httpserver.HttpServer;
import com.tellalio.vodbox.Device;
import com.tellalio.vodbox.StarplayerApplication;

import java.net.InetSocketAddress;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.DeviceRegistrar;
import app.db.MissedAppEventDb;
import crypto.CryptoUtil;
import event.ResponseParser.ResponseItem;
import eventserver.EventServer;
import model.AccountInfo;
import server.LocalWebServer;

/** App events as the screens send them: online, offline, on a failed send, and resent by DeviceRegistrar. */
@RunWith(RobolectricTestRunner.class)
public class AppEventCtrlTest {

    /**
     * BEGIN is handed to the content events as their begin date and must come back in requests
     * unchanged.
     */
    private static final String LICENSE = "LIC01", URL = "http://cdn.example/c1.mp4", BEGIN = "2024-05-06 07:08:09";
    /**
     * DATE matches a full timestamp for the dates the app stamps itself; ENC is how a site hands
     * over URL, and each request must carry the decoded URL.
     */
    private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", ENC = encode(URL);

    private Application app;
    private EventServer server;
    private AccountInfo site;
    private final List<Message> messages = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        app = Device.setUp();
        server = new EventServer(0);
        server.start();
        site = new AccountInfo(LICENSE, "user1");
        // Later setEventKey calls on this same object redirect sends without saving it again, as
        // the failure test relies on.
        site.setEventKey(server.getUrl());
        StarplayerApplication.setAuthInfo(site);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As a site hands a content URL to the app: XORed with the licence, then Base64. */
    private static String encode(String url) {
        return Device.encode(url, LICENSE);
    }

    private static String deviceId() {
        // The expected device_id is the encoded digest of Device.ANDROID_ID, computed the same way
        // here.
        return CryptoUtil.encode(CryptoUtil.digest(Device.ANDROID_ID));
    }

    /**
     * Returns the first recorded request whose event matches and, when contentId is non-null,
     * whose content_id matches; if none does, it fails and lists every request.
     */
    private Map<String, String> request(String event, String contentId) {
        for (Map<String, String> r : server.getRequests()) {
            if (event.equals(r.get("event")) && (contentId == null || contentId.equals(r.get("content_id")))) {
                return r;
            }
        }
        throw new AssertionError("no " + event + " " + contentId + " in " + server.getRequests());
    }

    /**
     * kv alternates key and expected value; a null expected value asserts that the field is
     * absent.
     */
    private static void assertFields(Map<String, String> r, String... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            assertEquals(r.get("event") + " " + kv[i], kv[i + 1], r.get(kv[i]));
        }
    }

    /**
     * Checks the fields every recorded request shares, with online as given and a date the app
     * filled in.
     */
    private void assertCommonFields(String online) {
        for (Map<String, String> r : server.getRequests()) {
            assertFields(r, "license", LICENSE, "user_id", "user1", "device_id", deviceId(), "device_model", Build.MODEL,
                    "os_version", "Android " + Build.VERSION.RELEASE, "app_version", "1.0.0", "online", online);
            assertTrue(r.toString(), r.get("date").matches(DATE));
        }
    }

    /** "event/licence@event URL" of each kept row, sorted. */
    private List<String> kept() {
        MissedAppEventDb db = new MissedAppEventDb(app);
        List<Map<String, Object>> rows = db.getMissedAppEvents();
        db.close();
        List<String> list = new ArrayList<>();
        // A null result from the store counts as no kept rows.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            String[] p = (String[]) rows.get(i).get("params");
            // p[1] and p[3] are the event and licence values in the key/value params.
            list.add(p[1] + "/" + p[3] + "@" + rows.get(i).get("event_url"));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Sends c1 with the same raw numbers as the high case of playTimesAreClampedAndRounded, so
     * that values resent later can be checked against that case.
     */
    private void sendContentEvents(AppEventCtrl ctrl) {
        ctrl.beginContent("c1", ENC, "streaming", handler, null, "p1", BEGIN);
        ctrl.playingContent("c1", ENC, "streaming", 0, 5000, 180501, 5000, 190000, 9999, 2600, handler, null, "p1", 0.5f);
        ctrl.endContent("c1", ENC, "streaming", 0, 5000, 180501, 1501, 5000, 190000, 123, 9999, 2600, handler, null, "p1", BEGIN);
    }

    @Test
    public void eachEventReachesTheServerWithItsFields() {
        AppEventCtrl ctrl = new AppEventCtrl(app);
        // Waits for the registration reply first, so that it is messages[0] and register_device_id
        // is the first request.
        ctrl.registDeviceId(handler, "lecture", null);
        assertTrue(Device.waitFor(() -> messages.size() == 1));
        ctrl.beginApp(handler, null);
        ctrl.beginContent("c1", ENC, "streaming", handler, null, "p1", BEGIN);
        ctrl.downloadBeginContent("c2", encode(URL + 2), handler, null, "p2");
        ctrl.downloadEndContent("c3", encode(URL + 3), handler, null, "p3");
        // Two contents in one call: the server gets one delete_content request per content, but
        // the call posts a single message holding both replies, which is why eight requests give
        // seven messages and eight items.
        ctrl.deleteContentsList(new String[]{"c4", "c5"}, new String[]{encode(URL + 4), encode(URL + 5)}, handler, null,
                new String[]{"p4", "p5"});
        assertTrue(Device.waitFor(() -> messages.size() == 6));
        // Sent after the other replies arrive, so its reply is the last message.
        ctrl.unregistDeviceId(handler, null);
        assertTrue(Device.waitFor(() -> messages.size() == 7));

        assertEquals(8, server.getRequests().size());
        assertCommonFields("yes");
        assertFields(request("register_device_id", null), "play_type", "lecture");
        assertFields(request("begin_app", null), "state", "normal");
        assertFields(request("begin_content", "c1"), "content_url", URL, "play_type", "streaming", "date", BEGIN,
                "user_param", "p1", "state", "normal");
        assertFields(request("download_begin_content", "c2"), "content_url", URL + 2, "user_param", "p2");
        // downloadEndContent goes out as event download_content.
        assertFields(request("download_content", "c3"), "content_url", URL + 3, "user_param", "p3");
        assertFields(request("delete_content", "c4"), "content_url", URL + 4, "user_param", "p4");
        assertFields(request("delete_content", "c5"), "content_url", URL + 5, "user_param", "p5");
        request("unregister_device_id", null);

        int items = 0;
        for (Message m : messages) {
            // what 0 marks an online reply, and each obj is the list of parsed response items, all
            // expected to carry code 0.
            assertEquals(0, m.what);
            for (ResponseItem item : (List<ResponseItem>) m.obj) {
                assertEquals(0, item.getCode());
                items++;
            }
        }
        assertEquals(8, items);
        // the stand-in unregisters only the device_id that register_device_id sent for this licence
        assertEquals("registered", ((List<ResponseItem>) messages.get(0).obj).get(0).getMessage());
        assertEquals("unregistered", ((List<ResponseItem>) messages.get(6).obj).get(0).getMessage());
    }

    @Test
    public void playTimesAreClampedAndRounded() {
        AppEventCtrl ctrl = new AppEventCtrl(app);
        for (String id : new String[]{"low", "high"}) {
            boolean lo = id.equals("low");
            // Duration 2600 caps play_time, play_time2 and current_position: 5000 and 9999 both
            // become 2600 ms, sent as 3 s, and play_time2 stays 2600 in ms; in the low case -1
            // becomes 0 and duration 1999 gives 1.
            long dur = lo ? 1999 : 2600, pt = lo ? -1 : 5000, lt = lo ? -1 : 180501, lt2 = lo ? -1 : 190000;
            // sum 1501 gives 2 but 1500 gives 1, since only a remainder over 500 rounds up; sum2
            // is sent as given, including -7.
            long sum = lo ? 1500 : 1501, sum2 = lo ? -7 : 123, pos = lo ? -1 : 9999;
            // Only endContent takes the sums and a begin date; the two playing calls take a ratio
            // instead.
            ctrl.endContent(id, ENC, "streaming", 0, pt, lt, sum, pt, lt2, sum2, pos, dur, handler, null, "p", BEGIN);
            ctrl.playingContent(id, ENC, "streaming", 0, pt, lt, pt, lt2, pos, dur, handler, null, "p", 0.5f);
            ctrl.playingRatioStatus(id, ENC, "streaming", pt, pt, lt2, pos, dur, handler, null, "p", 0.5f);
        }
        // Two ids times three events give six requests.
        assertTrue(Device.waitFor(() -> server.getRequests().size() == 6));
        assertCommonFields("yes");
        // key, low, high: ms become whole seconds (a remainder over 500 rounds up, the duration is
        // truncated), except the "2" values and sum_latest_playtime2
        String[][] want = {{"play_time", "0", "3"}, {"play_time2", "0", "2600"}, {"latest_playtime", "0", "180"},
                {"latest_playtime2", "0", "190000"}, {"sum_latest_playtime", "1", "2"},
                {"sum_latest_playtime2", "-7", "123"}, {"current_position", "0", "3"}, {"content_duration", "1", "2"}};
        // The only timing fields that playing_ratio_status sends.
        List<String> ratio = Arrays.asList("play_time2", "latest_playtime2", "current_position", "content_duration");
        for (String event : new String[]{"end_content", "playing_content", "playing_ratio_status"}) {
            boolean end = event.equals("end_content");
            for (int side = 1; side <= 2; side++) {
                Map<String, String> r = request(event, side == 1 ? "low" : "high");
                // play_ratio goes only with the two playing events and begin_content_date only
                // with end_content.
                assertFields(r, "content_url", URL, "play_type", "streaming", "user_param", "p",
                        "play_ratio", end ? null : "0.5", "begin_content_date", end ? BEGIN : null);
                for (String[] w : want) {
                    // end_content sends every field, playing_content all but the two sums, and
                    // playing_ratio_status only those in ratio; any field not sent must be absent.
                    boolean sent = end || (event.equals("playing_content") ? !w[0].startsWith("sum") : ratio.contains(w[0]));
                    assertFields(r, w[0], sent ? w[side] : null);
                }
            }
        }
    }

    @Test
    public void offlineKeepsOnlyContentEventsAndReportsMinusOne() {
        // With the network set to -1 the controller treats the device as offline for this test.
        Device.network(-1);
        AppEventCtrl ctrl = new AppEventCtrl(app);
        // The non-short-circuit | makes every call run; the combined result is false only when
        // every call returned false.
        boolean sent = ctrl.beginApp(handler, null) | ctrl.registDeviceId(handler, "lecture", null)
                | ctrl.unregistDeviceId(handler, null)
                | ctrl.downloadBeginContent("c2", ENC, handler, null, "p")
                | ctrl.downloadEndContent("c2", ENC, handler, null, "p")
                | ctrl.deleteContentsList(new String[]{"c4", "c5"}, new String[]{URL, URL}, handler, null, new String[]{"p", "p"})
                | ctrl.playingRatioStatus("c1", ENC, "streaming", 0, 0, 0, 0, 1000, handler, null, "p", 0.5f);
        sendContentEvents(ctrl);
        // Idling the main looper delivers what was posted without a timed wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent);
        assertEquals(11, messages.size());
        // Offline, every posted message carries what -1.
        for (Message m : messages) {
            assertEquals(-1, m.what);
        }
        String at = "/" + LICENSE + "@" + server.getUrl();
        // Only begin_content, end_content and playing_content are kept, each under the site's
        // event URL; playing_ratio_status is not kept.
        assertEquals(Arrays.asList("begin_content" + at, "end_content" + at, "playing_content" + at), kept());
        // Lets background work run briefly, then confirms nothing was sent later.
        Device.settle(200);
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void failedOrUnparsableSendKeepsTheEvent() throws Exception {
        AppEventCtrl ctrl = new AppEventCtrl(app);
        // Nothing listens on the freshly released port, so this send fails to connect.
        String closed = "http://127.0.0.1:" + LocalWebServer.getAvailablePort() + "/event";
        site.setEventKey(closed);
        ctrl.beginContent("c1", ENC, "streaming", handler, null, "p1", BEGIN);
        // Even the failed send posts a message, with what 0 and a null item.
        assertTrue(Device.waitFor(() -> messages.size() == 1));

        // Answers every path with 200 and an HTML body, which the reply parser cannot read.
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", ex -> {
            byte[] body = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        junk.start();
        String junkUrl = "http://127.0.0.1:" + junk.getAddress().getPort() + "/event";
        try {
            site.setEventKey(junkUrl);
            ctrl.endContent("c1", ENC, "streaming", 0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 2000, handler, null, "p1", BEGIN);
            assertTrue(Device.waitFor(() -> messages.size() == 2));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            junk.stop(0);
        }
        // a refusal parses, so it is not kept
        site.setEventKey(server.getUrl());
        // playing_content requests are answered with code 5 and message "refused".
        server.refuse("playing_content", 5, "refused");
        ctrl.playingContent("c1", ENC, "streaming", 0, 1000, 1000, 1000, 1000, 1000, 2000, handler, null, "p1", 0.5f);
        assertTrue(Device.waitFor(() -> messages.size() == 3));

        for (Message m : messages) {
            assertEquals(0, m.what);
            assertEquals(1, ((List<?>) m.obj).size());
        }
        assertNull(((List<?>) messages.get(0).obj).get(0));
        assertNull(((List<?>) messages.get(1).obj).get(0));
        assertEquals(5, ((List<ResponseItem>) messages.get(2).obj).get(0).getCode());
        // Only the two sends without a parsed reply are kept, each with the event URL it was aimed
        // at.
        assertEquals(Arrays.asList("begin_content/" + LICENSE + "@" + closed, "end_content/" + LICENSE + "@" + junkUrl), kept());
    }

    @Test
    public void registrarResendsKeptEventsRemovesAcceptedOnesAndSendsPlayStatus() {
        Device.network(-1);
        sendContentEvents(new AppEventCtrl(app));
        MissedAppEventDb db = new MissedAppEventDb(app);
        // A row for another licence, which the resend for this licence must leave in place.
        db.addMissedAppEvent(server.getUrl(), "end_content", "OTHER", "u", "p", "d", "m", "os", "1", "normal", "c9", URL,
                "streaming", "1", "1", "1", null, null, null, "1", "2", BEGIN, BEGIN, null);
        db.close();
        Device.network(ConnectivityManager.TYPE_WIFI);
        // Refusing playing_content with code 3 keeps that row after the resend.
        server.refuse("playing_content", 3, "later");

        DeviceRegistrar registrar = new DeviceRegistrar(app);
        // Both pieces of work are set up before execute starts the sends.
        registrar.checkOffline(LICENSE, deviceId(), "1");
        registrar.sendPlayStatus("user1", deviceId(), 2, 0.75f);
        registrar.execute();
        String at = "@" + server.getUrl();
        List<String> left = Arrays.asList("end_content/OTHER" + at, "playing_content/" + LICENSE + at);
        // Four requests are the three resent events plus play_status; the accepted begin_content
        // and end_content rows are removed, leaving the other licence's row and the refused one.
        assertTrue(Device.waitFor(() -> server.getRequests().size() == 4 && kept().equals(left)));
        assertFields(request("play_status", null), "license", LICENSE, "user_id", "user1", "device_id", deviceId(),
                "play_status", "2", "skip_ratio", "0.75");
        assertTrue(request("play_status", null).get("date").matches(DATE));
        // the kept events go out as they were kept, marked offline
        assertFields(request("begin_content", "c1"), "date", BEGIN, "content_url", URL, "user_param", "p1", "online", "no");
        // The values match the online high case, so they were converted before the row was kept.
        assertFields(request("playing_content", "c1"), "play_time", "3", "play_time2", "2600", "play_ratio", "0.5", "online", "no");
        assertFields(request("end_content", "c1"), "sum_latest_playtime", "2", "sum_latest_playtime2", "123",
                "begin_content_date", BEGIN, "device_id", deviceId(), "online", "no");
    }
}
