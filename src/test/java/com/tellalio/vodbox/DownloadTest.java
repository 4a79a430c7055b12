/*
 * Robolectric tests of the download list screen, run against a real local web server for the files
 * and an event server that records the app's event calls. Each test starts from setUp's device,
 * whose queued "download" call holds a video lecture v1 and an audio lecture a1. The tests drive
 * rows by clicks and then poll the content store through record until the expected state appears.
 * slowServer swaps in a throttled server that has a single lecture s1, so that cancels, pauses and
 * storage checks hit a download while it is in progress.
 */
package com.tellalio.vodbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.io.FilterInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import app.db.ContentRemover;
import eventserver.EventServer;
import model.AccountInfo;
import model.ActionInfo;
import model.Content;
import server.LocalWebServer;

/** The download list, set up as a user's device is after a "download" call with two lectures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EventServer events;
    private LocalWebServer web;
    private LocalWebServer slow;
    private byte[] video;
    private byte[] audio;
    private AccountInfo site;
    private ActivityController<ActivityDownloadList> controller;
    private ActivityDownloadList activity;
    /**
     * Counts every request the slow server receives, so a test can tell whether opening or
     * resuming the screen probed the file again.
     */
    private final AtomicInteger slowRequests = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        Device.setUp();
        // Started before the account is built, because the account's event key is set to this
        // server's URL.
        events = new EventServer(0);
        events.start();
        // A 300000-byte MP4 that reports a 123456 ms duration, which lets the tests use
        // getDuration() == 123456 as a sign that the whole download finished and was parsed.
        video = mp4(123456, 300000);
        audio = new byte[150000];
        // The fixed seed makes the audio bytes the same on every run.
        new java.util.Random(7).nextBytes(audio);
        Files.write(folder.getRoot().toPath().resolve("video.mp4"), video);
        Files.write(folder.getRoot().toPath().resolve("audio.mp3"), audio);
        web = new LocalWebServer("127.0.0.1", LocalWebServer.getAvailablePort(),
                Collections.singletonList(folder.getRoot()), true);
        web.start();
        site = new AccountInfo("site-a", "u1");
        site.setEventKey(events.getUrl());
        StarplayerApplication.setAuthInfo(site);
        ActionInfo call = new ActionInfo("download", "u1");
        call.getContents().add(lecture("v1", "Video", "video.mp4"));
        call.getContents().add(lecture("a1", "Audio", "audio.mp3"));
        // This queued "download" call is what the download list reads when it opens. v1 comes
        // first, so it is row 0 and a1 is row 1.
        StarplayerApplication.setActionInfo(call);
    }

    @After
    public void tearDown() {
        // The slow server is created only by tests that call slowServer, so it may still be null
        // here.
        if (slow != null) {
            slow.stop();
        }
        web.stop();
        events.stop();
    }

    /** An MP4 whose mvhd gives the duration in ms (timescale 1000), padded to size bytes. */
    static byte[] mp4(int durationMs, int size) {
        ByteBuffer b = ByteBuffer.allocate(size);
        // ftyp box: a 16-byte size, then "ftypisom" (type and brand), then minor version 0.
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        // moov box of 8 + 108 bytes, holding a 108-byte mvhd whose version/flags and creation and
        // modification times are 0, followed by timescale 1000 and the duration. The rest of mvhd
        // stays zero from allocate.
        b.putInt(8 + 108).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(durationMs);
        // Skips to the end of ftyp (16) plus moov (116), so mdat starts at byte 132. For size
        // 300000, the mdat box claims 299868 bytes.
        b.position(16 + 116);
        b.putInt(size - b.position()).put("mdat".getBytes());
        // The filler bytes are (byte) i, not zeros, so a misplaced byte in the saved file changes
        // the comparison.
        for (int i = b.position(); i < size; i++) {
            b.put((byte) i);
        }
        return b.array();
    }

    private Content lecture(String id, String title, String file) {
        Content content = new Content();
        content.setId(id);
        content.setTitle(title);
        content.setUrl("http://127.0.0.1:" + web.getListeningPort() + "/" + file);
        content.setExpiredDate(new java.util.Date(1800000000000L));
        return content;
    }

    /**
     * Opens the store for user u1 under the site's user key. Each caller must close it.
     */
    private ContentRemover store() {
        return new ContentRemover(StarplayerApplication.getAppContext(), "u1", site.getUserKey());
    }

    private Content record(String id) {
        ContentRemover store = store();
        // A fresh store is opened for each lookup, so polling record inside waitFor sees what the
        // app has written since the last check.
        Content content = store.getContent(id);
        store.close();
        return content;
    }

    private void open() {
        controller = Robolectric.buildActivity(ActivityDownloadList.class).setup();
        activity = controller.get();
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.download_list);
        Device.waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private void click(View row, int button) {
        row.findViewById(button).performClick();
    }

    private AlertDialog dialog(int message) {
        return Device.dialog(activity.getString(message));
    }

    /** The content ids of one event; for a prefix of event names, "event id" in order of arrival. */
    private List<String> events(String name) {
        List<String> ids = new ArrayList<String>();
        for (java.util.Map<String, String> request : events.getRequests()) {
            if (name.equals(request.get("event"))) {
                ids.add(request.get("content_id"));
            } else if (request.get("event").startsWith(name)) {
                ids.add(request.get("event") + " " + request.get("content_id"));
            }
        }
        return ids;
    }

    private static byte[] xor(byte[] data, int length, byte[] key) {
        // Only the first length bytes are XORed with the cyclic key. The rest is copied unchanged,
        // so xor(video, 100, key) differs from video only in bytes 0 to 99.
        byte[] out = data.clone();
        for (int i = 0; i < length; i++) {
            out[i] ^= key[i % key.length];
        }
        return out;
    }

    @Test
    public void twoLecturesDownloadOneAfterTheOther() throws IOException {
        open();
        // The screen first probes each URL for its size. Waiting for both totals keeps the clicks
        // from racing that probe.
        assertTrue(Device.waitFor(() -> record("a1").getTotalSize() == audio.length && record("v1").getTotalSize() == video.length));
        View first = row(0);
        assertEquals("Video", ((TextView) first.findViewById(R.id.download_list_item_text)).getText().toString());
        // 300000 bytes is shown as "0.3MB".
        assertEquals("0.3MB", ((TextView) first.findViewById(R.id.download_list_item_size_text_total)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.expired_date)).getText().toString().contains("2027-01-15"));
        View second = row(1);
        click(first, R.id.download_list_item_btn_download);
        click(second, R.id.download_list_item_btn_download);
        assertTrue(Device.waitFor(() -> "done".equals(record("v1").getDownloadStatus())
                && "done".equals(record("a1").getDownloadStatus()) && record("a1").getLocalPath().endsWith(".mp3")));
        assertTrue(Device.waitFor(() -> record("v1").getDuration() == 123456));
        assertEquals(video.length, record("v1").getDownloadedSize());
        // Both rows were started, but the begin events arrive as v1 then a1, in click order.
        assertEquals(List.of("v1", "a1"), events("download_begin_content"));
        assertTrue(Device.waitFor(() -> events("download_content").size() == 2));

        File videoFile = new File(record("v1").getLocalPath());
        ContentRemover store = store();
        assertEquals(store.getDownloadRoot() + "/Video", videoFile.getParent());
        store.close();
        assertTrue(videoFile.getName().endsWith(".con"));
        byte[] saved = Files.readAllBytes(videoFile.toPath());
        // The saved video has only its first 100 bytes XORed with ANDROID_ID. decryptFile then
        // restores the plain MP4 in place.
        assertArrayEquals(xor(video, 100, Device.ANDROID_ID.getBytes()), saved);
        ActivityVideoPlayer.decryptFile(videoFile.getPath());
        assertArrayEquals(video, Files.readAllBytes(videoFile.toPath()));
        // The audio is XORed over its whole length, with ANDROID_ID + "-u1" as the key.
        assertArrayEquals(xor(audio, audio.length, (Device.ANDROID_ID + "-u1").getBytes()),
                Files.readAllBytes(new File(record("a1").getLocalPath()).toPath()));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once both downloads finish, one notification is left and the list is empty.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());
    }
    /** Serves lecture s1 through a LocalWebServer that trickles the video out, claiming this total. */
    private void slowServer(long claimedTotal) throws IOException {
        // Serves the same folder as web, on another port, so only the lecture that points here
        // gets the throttled behaviour.
        slow = new LocalWebServer("127.0.0.1", LocalWebServer.getAvailablePort(),
                Collections.singletonList(folder.getRoot()), true) {
            @Override
            public Response serve(IHTTPSession session) {
                slowRequests.incrementAndGet();
                Response response = super.serve(session);
                // A null header would throw at indexOf, so this relies on super.serve answering
                // the downloader's request with a Content-Range.
                String range = response.getHeader("Content-Range");
                // Keeps the range part up to and including the slash and swaps in claimedTotal as
                // the total, so the app sees whatever file size the test chooses.
                response.addHeader("Content-Range", range.substring(0, range.indexOf('/') + 1) + claimedTotal);
                response.setData(new FilterInputStream(response.getData()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            // Each read waits 50 ms and returns at most 8192 bytes. The
                            // 300000-byte video then needs about 37 reads, roughly 1.85 s, which
                            // leaves time to cancel or pause partway through.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(b, off, Math.min(len, 8192));
                    }
                });
                return response;
            }
        };
        slow.start();
        // Clears the two lectures from setUp, so s1 is the only row and is row 0.
        StarplayerApplication.deleteContents(site, false);
        ActionInfo call = new ActionInfo("download", "u1");
        call.getContents().add(lecture("s1", "Slow", "video.mp4"));
        call.getContents().get(0).setUrl("http://127.0.0.1:" + slow.getListeningPort() + "/video.mp4");
        StarplayerApplication.setActionInfo(call);
    }

    private void startSlowDownload() throws IOException {
        slowServer(video.length);
        open();
        click(row(0), R.id.download_list_item_btn_download);
        File part = new File(record("s1").getLocalPath());
        // Waiting for the first bytes on disk makes sure the task is really transferring before
        // the caller cancels or pauses it.
        assertTrue(Device.waitFor(() -> part.length() > 0));
    }

    @Test
    public void partialFileResumesFromItsLength() throws IOException {
        byte[] key = Device.ANDROID_ID.getBytes();
        // Writes the first 1000 bytes of the file as it would look when done, and records 1000
        // bytes as downloaded.
        Files.write(new File(record("v1").getLocalPath()).toPath(), Arrays.copyOf(xor(video, 100, key), 1000));
        ContentRemover store = store();
        store.updateDownloadedBytes("v1", 1000);
        store.close();
        open();
        click(row(0), R.id.download_list_item_btn_download);
        assertTrue(Device.waitFor(() -> record("v1").getDuration() == 123456));
        // The finished file equals the expected encrypted file from byte 0. This holds only if the
        // download continued at byte 1000 instead of starting over or appending the whole file.
        assertArrayEquals(xor(video, 100, key), Files.readAllBytes(new File(record("v1").getLocalPath()).toPath()));
    }

    @Test
    public void cancelStoresTheBytesDoneAndPutsTheRowBackToWaiting() throws IOException {
        startSlowDownload();
        click(row(0), R.id.download_list_item_btn_cancel);
        // Cancelling writes the bytes received so far to the store. The next line checks that this
        // is less than the full size, so the download was really cut off.
        assertTrue(Device.waitFor(() -> record("s1").getDownloadedSize() > 0));
        assertTrue(record("s1").getDownloadedSize() < video.length);
        assertEquals("waiting", record("s1").getDownloadStatus());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.download_list_item_btn_download).getVisibility());
    }

    @Test
    public void aMenuButtonDuringADownloadAsksThenCancelsAndLeaves() throws IOException {
        startSlowDownload();
        activity.findViewById(R.id.menu_btn_setting).performClick();
        // Accepting the warning cancels the running task, whose bytes are then stored, and goes on
        // to the settings screen.
        dialog(R.string.msg_alert_downloading).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> record("s1").getDownloadedSize() > 0));
        assertEquals(ActivitySetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooLittleFreeStorageCancelsEveryTask() throws IOException {
        // 1L << 60 bytes is about 1.15e18, more than any storage, so the free-space check fails on
        // its own.
        slowServer(1L << 60);
        open();
        assertTrue(Device.waitFor(() -> record("s1").getTotalSize() == 1L << 60));
        click(row(0), R.id.download_list_item_btn_download);
        dialog(R.string.msg_no_available_size);
        // The check runs before any transfer, so the local file stays empty.
        assertEquals(0, new File(record("s1").getLocalPath()).length());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.download_list_item_btn_download).getVisibility());
    }

    @Test
    public void eventServerRefusalShowsItsMessageAndRemovesTheRow() {
        // From now on this server refuses download_begin_content with the given message, which the
        // app shows as a dialog.
        events.refuse("download_begin_content", 3, "not for this device");
        open();
        click(row(0), R.id.download_list_item_btn_download);
        Device.dialog("not for this device");
        assertTrue(Device.waitFor(() -> record("v1") == null));
        // Only the refused row v1 is gone, so one row remains.
        assertEquals(1, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());

        // the row left behind moved up to position 0, and its task's messages follow it there
        events.stop();
        // The refusing server is replaced and the site's event key points at the new one. This
        // lets a1, now row 0, get its begin event accepted.
        events = new EventServer(0);
        events.start();
        site.setEventKey(events.getUrl());
        click(row(0), R.id.download_list_item_btn_download);
        assertTrue(Device.waitFor(() -> "done".equals(record("a1").getDownloadStatus())));
    }

    @Test
    public void aRowFlaggedDeletedIsPurgedAndTheOthersStayInLine() {
        StarplayerApplication.deleteContents(site, false);
        Content gone = lecture("x0", "Gone", "video.mp4");
        // A record flagged deleted, with a local path, is stored before the screen opens.
        gone.setLocalPath(folder.getRoot() + "/x0.part");
        gone.setDeleted(true);
        ContentRemover store = store();
        store.addContent(gone);
        store.close();
        // Queues the same call again, because deleteContents also removed v1 and a1.
        StarplayerApplication.setActionInfo(StarplayerApplication.getActionInfo());
        open();
        assertTrue(Device.waitFor(() -> record("a1").getTotalSize() == audio.length && record("v1").getTotalSize() == video.length));
        // Opening the screen purges the flagged record, and a1 is still row 1 after it.
        assertNull(record("x0"));
        click(row(1), R.id.download_list_item_btn_download);
        assertTrue(Device.waitFor(() -> "done".equals(record("a1").getDownloadStatus())));
    }

    @Test
    public void aUrlEndingInAQuestionMarkDownloads() {
        StarplayerApplication.deleteContents(site, false);
        ActionInfo call = new ActionInfo("download", "u1");
        // The lecture URL ends in a question mark, so the file request carries an empty query
        // string.
        call.getContents().add(lecture("q1", "Query", "video.mp4?"));
        StarplayerApplication.setActionInfo(call);
        open();
        click(row(0), R.id.download_list_item_btn_download);
        assertTrue(Device.waitFor(() -> record("q1").getDuration() == 123456));
    }

    @Test
    public void pausingAndComingBack() throws IOException {
        // another screen on top and back: a row whose task is kept is not probed again
        slowServer(video.length);
        open();
        assertTrue(Device.waitFor(() -> record("s1").getTotalSize() == video.length));
        int served = slowRequests.get();
        // A pause followed by a resume must not probe again. The count of requests to the slow
        // server stays the same across 300 ms of running the looper.
        controller.pause().resume();
        Device.settle(300);
        assertEquals(served, slowRequests.get());

        // home and back keep the download running; a later pause cancels it and lets its lock go
        click(row(0), R.id.download_list_item_btn_download);
        assertTrue(Device.waitFor(() -> new File(record("s1").getLocalPath()).length() > 0));
        // The lock reference is taken before the lifecycle changes, so the check at the end looks
        // at the lock this download held.
        PowerManager.WakeLock lock = activity.wakeLock;
        controller.userLeaving();
        controller.pause().stop().restart().start().resume();
        assertTrue(Device.waitFor(() -> row(0).findViewById(R.id.download_list_item_btn_cancel).getVisibility() == View.VISIBLE));
        // After leaving and coming back, the task is still running: the cancel button is shown and
        // no cancel has written any bytes yet.
        assertEquals(0, record("s1").getDownloadedSize());
        controller.pause();
        assertTrue(Device.waitFor(() -> record("s1").getDownloadedSize() > 0));
        assertEquals("waiting", record("s1").getDownloadStatus());
        assertFalse(lock.isHeld());

        // storage gone: the screen loads nothing, and pausing it must not fail
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, a new screen that is set up and then paused must finish without
        // throwing.
        Robolectric.buildActivity(ActivityDownloadList.class).setup().pause();
    }

    @Test
    public void networkRules() {
        open();
        Device.network(-1);
        // With no network, starting row 1 shows the connection error instead of downloading.
        click(row(1), R.id.download_list_item_btn_download);
        dialog(R.string.msg_err_connect_not);

        Device.network(ConnectivityManager.TYPE_MOBILE);
        click(row(0), R.id.download_list_item_btn_download);
        AlertDialog warning = dialog(R.string.msg_warn_net_mobile_download);
        // On mobile data, the warning comes before any begin event is sent. Only the positive
        // button lets v1 start.
        assertTrue(events("download_begin_content").isEmpty());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> record("v1").getDuration() == 123456));
        assertEquals(List.of("v1"), events("download_begin_content"));
    }

    @Test
    public void editModeSelectsDownloadsOneAtATimeAndDeletes() {
        open();
        assertTrue(Device.waitFor(() -> record("a1").getTotalSize() == audio.length));
        activity.findViewById(R.id.download_list_btn_edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_list_edit_mode_toolbar).getVisibility());
        activity.findViewById(R.id.download_list_btn_select_all).performClick();
        activity.findViewById(R.id.download_list_btn_download_selected).performClick();
        assertTrue(Device.waitFor(() -> events("download_content").size() == 2));
        // Select-all downloads run one at a time: v1's begin and done events both arrive before
        // a1's begin.
        assertEquals(List.of("download_begin_content v1", "download_content v1", "download_begin_content a1",
                "download_content a1"), events("download"));

        ActionInfo again = new ActionInfo("download", "u1");
        again.getContents().add(lecture("v2", "Again", "video.mp4"));
        StarplayerApplication.setActionInfo(again);
        // The path is read before the screen opens, so the delete below can be checked against the
        // file itself.
        File file = new File(record("v2").getLocalPath());
        open();
        activity.findViewById(R.id.download_list_btn_edit).performClick();
        // a finished row, read back from the store, takes no check box
        assertEquals(View.GONE, row(0).findViewById(R.id.downlaod_list_item_checkbox).getVisibility());
        activity.findViewById(R.id.download_list_btn_select_all).performClick();
        activity.findViewById(R.id.download_list_btn_delete_selected).performClick();
        // Deleting the selected rows removes both the store record and the local file.
        assertNull(record("v2"));
        assertFalse(file.exists());
        activity.findViewById(R.id.download_list_btn_done).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_list_btn_edit).getVisibility());
    }
}
