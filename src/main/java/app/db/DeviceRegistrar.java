/*
 * Collects event requests in three parallel lists, holding the URL, the flat parameter pairs and
 * the offline record index at the same position. execute() then hands them all to one
 * StringRequestTask and empties the lists. Requests come from sendPlayStatus, which marks them as
 * new with -1, and from checkOffline, which reloads events kept in MissedAppEventDb. When the task
 * answers, ResultHandler removes each offline record whose request was accepted, so a rejected or
 * failed event stays stored.
 */
package app.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tellalio.vodbox.StarplayerApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.StringRequestTask;
import event.ResponseParser;
import model.AccountInfo;
import util.Logger;

/**
 * Queues requests for event servers and sends them together with execute(). Events that
 * MissedAppEventDb kept while offline are removed once their server accepts them (code 0).
 */
public class DeviceRegistrar {

    private Context context = null;
    /**
     * urls, paramsList and missedIndexes must grow and shrink together, because position i in each
     * describes the same request and ResultHandler matches results to records by that position.
     */
    private List<String> urls = new ArrayList<String>();
    private List<String[]> paramsList = new ArrayList<String[]>();
    /** The MissedAppEventDb idx of each queued request, or -1 for a new one. */
    private List<Integer> missedIndexes = new ArrayList<Integer>();

    public DeviceRegistrar(Context context) {
        this.context = context;
    }

    /** Queues a play_status event for the current site's event server. */
    public void sendPlayStatus(String userId, String deviceId, int playStatus, float skipRatio) {
        // The event server URL and licence both come from the current site's account info.
        AccountInfo info = StarplayerApplication.getAuthInfo();
        queue(info.getEventKey(), new String[]{
                "event", "play_status",
                "license", info.getLicense(),
                "user_id", userId,
                "device_id", deviceId,
                "play_status", String.valueOf(playStatus),
                "skip_ratio", String.valueOf(skipRatio),
                "date", StarplayerApplication.getCurrentTimestamp()
        }, -1);
    }

    /** Queues every event of this licence that was kept while offline. */
    public void checkOffline(String license, String deviceId, String state) {
        Logger.log(true, "DeviceRegistrar", "checkOffline: " + license + ", " + deviceId + ", " + state);
        MissedAppEventDb db = new MissedAppEventDb(context);
        List<Map<String, Object>> events = db.getMissedAppEvents();
        db.close();
        // A null list from the database is treated as no events.
        for (int i = 0; events != null && i < events.size(); i++) {
            String[] params = (String[]) events.get(i).get("params");
            // Index 3 holds the licence value in the flat pairs as sendPlayStatus builds them: 0
            // "event", 1 its name, 2 "license", 3 the licence. Events of other licences are left
            // stored.
            if (license.equals(params[3])) {
                queue((String) events.get(i).get("event_url"), params, (Integer) events.get(i).get("idx"));
            }
        }
    }

    private void queue(String url, String[] params, int missedIndex) {
        urls.add(url);
        paramsList.add(params);
        missedIndexes.add(missedIndex);
    }

    public void execute() {
        if (urls.isEmpty()) {
            return;
        }
        // Copies of the lists are passed, so clearing them below does not change what the running
        // task and handler see; the handler binds to the calling thread's looper, so results are
        // handled there.
        StringRequestTask task = new StringRequestTask(context, urls.toArray(new String[urls.size()]),
                new ResultHandler(context, new ArrayList<Integer>(missedIndexes)), null);
        task.setParams(new ArrayList<String[]>(paramsList), true);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        urls.clear();
        paramsList.clear();
        missedIndexes.clear();
    }

    private static class ResultHandler extends Handler {
        private Context context;
        private List<Integer> missedIndexes;

        ResultHandler(Context context, List<Integer> missedIndexes) {
            this.context = context;
            this.missedIndexes = missedIndexes;
        }

        @Override
        public void handleMessage(Message msg) {
            List<StringRequestTask.StringResult> results = (List<StringRequestTask.StringResult>) msg.obj;
            MissedAppEventDb db = new MissedAppEventDb(context);
            for (int i = 0; i < results.size(); i++) {
                ResponseParser.ResponseItem item = new ResponseParser().parse(results.get(i).resultData);
                boolean accepted = results.get(i).resultCode == "RESULT_SUCCESS" && item != null && item.getCode() == 0;
                Logger.log(true, "DeviceRegistrar", "request " + i + " accepted: " + accepted);
                // Only requests queued from the offline store carry an index of 0 or more, so new
                // events never touch it.
                if (accepted && missedIndexes.get(i) >= 0) {
                    db.removeMissedAppEvent(missedIndexes.get(i));
                }
            }
            db.close();
        }
    }
}
