/*
 * Runs the download and request tasks against a loopback file server whose only root is a temp
 * folder holding one caption file, and collects what the tasks post to a handler on the main
 * looper. Each message is copied as it arrives so that its contents survive the platform recycling
 * it. Separate tests cover saving a caption under a content's folder, per-URL results for binary
 * downloads, and string requests where one URL has nothing listening and the other reaches an
 * event server.
 */
package app.download;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.*;

import com.tellalio.vodbox.Device;
import com.tellalio.vodbox.StarplayerApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eventserver.EventServer;
import server.LocalWebServer;

/** The request tasks post one result per URL, in URL order, as message 1. */
@RunWith(RobolectricTestRunner.class)
public class RequestTasksTest {

    /**
     * A short SRT caption; comparing the saved text with it shows the download was written
     * unaltered.
     */
    private static final String CAPTION = "1\n00:00:01,000 --> 00:00:02,000\nHello\n";

    private Application app;
    private LocalWebServer web;
    private String webUrl;
    private final List<Message> messages = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        // The temp folder is the server's only root, so /sub.srt maps to this file and any other
        // path is missing.
        File root = Files.createTempDirectory("cc").toFile();
        Files.write(new File(root, "sub.srt").toPath(), CAPTION.getBytes(StandardCharsets.UTF_8));
        // The same port is used for the bind and for the URL the tasks are given.
        int port = LocalWebServer.getAvailablePort();
        web = new LocalWebServer("127.0.0.1", port, Collections.singletonList(root), true);
        // Daemon threads with a 5000 ms socket timeout, so the server never holds the test JVM
        // open.
        web.start(5000, true);
        webUrl = "http://127.0.0.1:" + port;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the original is recycled once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Returns null for an absent or unreadable file, so a waitFor poll keeps getting false rather
     * than throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void captionDownloadSavesTheFile() {
        // The saved path is built from the data path, cc, the play type, the content id and the
        // file name in the URL.
        StarplayerApplication.downloadCcResources(webUrl + "/sub.srt", "cc1", "user1", "LIC01", "c9", "streaming");
        File saved = new File(StarplayerApplication.getExternalDataPath() + "/cc/streaming/c9/sub.srt");
        assertTrue(Device.waitFor(() -> CAPTION.equals(read(saved))));
    }

    @Test
    public void binTaskPostsOneResultPerUrlInOrder() {
        File dir = app.getCacheDir();
        File missing = new File(dir, "missing.srt");
        File saved = new File(dir, "sub.srt");
        // Paired arrays: the i-th URL is saved to the i-th path, and the first names a file the
        // server lacks.
        new BinRequestTask(app, new String[]{webUrl + "/missing.srt", webUrl + "/sub.srt"},
                new String[]{missing.getPath(), saved.getPath()}, handler, null).execute();
        // The results for all URLs arrive together in one message.
        assertTrue(Device.waitFor(() -> messages.size() == 1));
        assertEquals(1, messages.get(0).what);
        List<BinRequestTask.BinResult> results = (List<BinRequestTask.BinResult>) messages.get(0).obj;
        assertEquals(2, results.size());
        // A file the server lacks gives RESULT_FAIL_HTTP, and nothing is left at its target path.
        assertEquals("RESULT_FAIL_HTTP", results.get(0).resultCode);
        assertFalse(missing.exists());
        assertEquals("RESULT_SUCCESS", results.get(1).resultCode);
        // On success resultData carries the path the file was saved to.
        assertEquals(saved.getPath(), results.get(1).resultData);
        assertEquals(CAPTION, read(saved));
    }

    @Test
    public void stringTaskPostsOneResultPerUrlInOrder() {
        EventServer events = new EventServer(0);
        events.start();
        try {
            // The probe has just released this port, so nothing listens there and the send fails
            // to connect, giving RESULT_FAIL_IO with null data.
            String closed = "http://127.0.0.1:" + LocalWebServer.getAvailablePort() + "/event";
            StringRequestTask task = new StringRequestTask(app, new String[]{closed, events.getUrl()}, handler, null);
            // One params array per URL; the second holds a space, &, =, / and a non-ASCII letter,
            // which must reach the server intact.
            task.setParams(Arrays.asList(new String[]{"event", "begin_app"},
                    new String[]{"event", "begin_app", "user_param", "a b&c=d/é"}), true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            assertTrue(Device.waitFor(() -> messages.size() == 1));
            assertEquals(1, messages.get(0).what);
            List<StringRequestTask.StringResult> results = (List<StringRequestTask.StringResult>) messages.get(0).obj;
            assertEquals(2, results.size());
            assertEquals("RESULT_FAIL_IO", results.get(0).resultCode);
            assertNull(results.get(0).resultData);
            assertEquals("RESULT_SUCCESS", results.get(1).resultCode);
            // The event server's success reply is JSON that starts with code 0.
            assertTrue(results.get(1).resultData, results.get(1).resultData.startsWith("{\"code\":0,"));
            List<Map<String, String>> requests = events.getRequests();
            // Only one request arrived, because the first URL never connected.
            assertEquals(1, requests.size());
            assertEquals("a b&c=d/é", requests.get(0).get("user_param"));
        } finally {
            events.stop();
        }
    }
}
