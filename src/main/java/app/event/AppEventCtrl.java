/*
 * Builds playback and device events as flat key/value string arrays and sends them through
 * StringRequestTask, or stores them in MissedAppEventDb when they can't be delivered. Each public
 * event method fills its array from identity fields captured at construction plus values from the
 * call. It pairs that array with the account's event key and then either stores it offline or
 * passes it to sendEvent with a handler from genEventResultHandler. That handler parses each
 * response with ResponseParser, stores the failed ones, and forwards the parsed list to the
 * caller's handler as message 0, or -1 for any other message code. Offline storage keeps only a
 * fixed set of content event names.
 */
package app.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.tellalio.vodbox.StarplayerApplication;

import app.db.MissedAppEventDb;
import app.download.StringRequestTask;
import model.AccountInfo;
import crypto.CryptoUtil;
import event.ResponseParser;
import util.DeviceBlacklist;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance reads device and account identity once in its constructor; the event methods can
 * then be called any number of times and never reassign those fields.
 */
public class AppEventCtrl {
    private Context context = null;

    /**
     * license through appVersion are copied into every event array, while state is sent only by
     * beginApp and beginContent. All are read once in the constructor, so a later account change
     * is not seen by an existing instance.
     */
    private String license = null;
    private String userId = null;
    private String deviceId = null;
    private String deviceModel = null;
    private String osVersion = null;
    private String appVersion = null;
    private String state = null;

    /**
     * Precondition: the application's auth info must be available here, because getLicense and
     * getUserId are called on it without a null check.
     */
    public AppEventCtrl(Context context) {
        this.context = context;
        Logger.debug(true, "AppEventCtrl", "AppEventCtrl");
        license = StarplayerApplication.getAuthInfo().getLicense();
        userId = StarplayerApplication.getAuthInfo().getUserId();
        // The device ID is a digest of the platform ANDROID_ID, encoded by CryptoUtil; the raw ID
        // is never stored in a field. The fallback in saveMissedAppEvent derives it the same way,
        // so stored and sent rows carry the same value.
        deviceId = CryptoUtil.encode(CryptoUtil.digest(Settings.Secure.getString(context.getContentResolver(), "android_id")));
        deviceModel = Build.MODEL;
        osVersion = "Android " + Build.VERSION.RELEASE;
        try {
            // If the package can't be found, appVersion falls back to "unknown" so events still
            // carry a non-null version.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            appVersion = "unknown";
            Logger.error(true, "AppEventCtrl", e);
        }
        // Rooted devices report "rooting" and all others "normal"; the value stays fixed for the
        // life of this instance.
        state = (StarplayerApplication.isRooted()) ? "rooting" : "normal";
    }

    /**
     * Wraps the caller's handler so that task results pass through here first, where failures are
     * stored before the caller is told. The returned handler is created on the calling thread, so
     * that thread needs a Looper and handleMessage later runs on it.
     */
    private HandlerWithRedirect genEventResultHandler(final Handler handler, final String[] keys, final List<String[]> eventList) {
        return new HandlerWithRedirect(handler, keys, eventList) {
            @Override
            public void handleMessage(Message msg) {
                // Reset for each result in the loop below; it only reflects the result currently
                // being processed.
                boolean success = false;
                switch (msg.what)
                {
                    // request finished
                    case 1:
                    {
                        Logger.debug(true, "AppEventCtrl", "genEventResultHandler >> handleMessage() >>> StringRequestTask.STATUS_DONE");
                        // The unchecked cast assumes msg.obj is the task's list of StringResult
                        // whenever what is 1.
                        List<StringRequestTask.StringResult> resultList = (List<StringRequestTask.StringResult>) msg.obj;
                        // Ends up with exactly one entry per result, so entry i in the caller's
                        // list corresponds to request i.
                        List<ResponseParser.ResponseItem> responseItems = new ArrayList<>();
                        for (int i = 0; i < resultList.size(); i ++) {
                            ResponseParser.ResponseItem responseItem = null;
                            String response = null;
                            if (resultList.get(i).resultCode == "RESULT_SUCCESS") {
                                response = resultList.get(i).resultData;
                            }

                            success = false;
                            Logger.debug(true, "AppEventCtrl", "Response: " + response);
                            // A response counts as delivered only if it is present and
                            // ResponseParser returns a non-null item; every other case is treated
                            // as a failure.
                            if (response != null) {
                                ResponseParser parser = new ResponseParser();
                                if ((responseItem = parser.parse(response)) != null) {
                                    success = true;
                                }
                            }
                            if (!success) {
                                // keys[i] is the event key for request i. keyArray, paramsList
                                // and the task's result list must have the same length and the
                                // same order.
                                saveMissedAppEvent(context, keys[i], eventList.get(i));
                            }
                            // Added even when null, so failed requests keep their position in the
                            // list instead of shifting later entries.
                            responseItems.add(responseItem);
                        }
                        // The caller gets what 0 with the whole list only after every result was
                        // handled. Failures are stored even when the caller passed no handler.
                        if (handler != null) {
                            handler.sendMessage(Message.obtain(handler, 0, responseItems));
                        }
                        break;
                    }
                    // Any other message code is forwarded as an empty -1. Nothing is written to
                    // the missed-event store on this path, so those events are not kept.
                    default:
                    {
                        Logger.debug(true, "AppEventCtrl", "genEventResultHandler >> handleMessage() >>> default");
                        if (handler != null) {
                            handler.sendEmptyMessage(-1);
                        }
                        break;
                    }
                }
                // The base Handler implementation does nothing, so this call adds no further
                // behaviour.
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Turns a flat key, value, key, value array into a map. Example:
     * {"event","end_content","date","x"} gives {event=end_content, date=x}. Returns null for a
     * null or odd-length array, and a repeated key keeps its later value.
     */
    private static Map<String, String> toParamMap(String[] params) {
        Map<String, String> ret = null;
        try {
            if (params != null && (params.length % 2) == 0) {
                ret = new HashMap<String, String>();
                for (int i = 0; i < params.length; i += 2) {
                    ret.put(params[i], params[i + 1]);
                }
            }
        } catch(Exception e) {
            // On an exception the error is logged and whatever map was built so far is returned.
            Logger.error(true, "AppEventCtrl", e);
        }
        return ret;
    }

    /**
     * True when the current license matches any entry of DeviceBlacklist.licenses, ignoring case.
     * False when there is no auth info or the license is null or empty. saveMissedAppEvent uses it
     * to decide whether playing_ratio_status events are kept.
     */
    public static boolean isSpecialLicense() {
        AccountInfo authInfo = StarplayerApplication.getAuthInfo();
        if (authInfo == null) {
            return false;
        }
        String license = StarplayerApplication.getAuthInfo().getLicense();
        if (license == null || license.length() <= 0) {
            return false;
        }

        for (int i = 0; i < DeviceBlacklist.licenses.length; i++) {
            if (license.equalsIgnoreCase(DeviceBlacklist.licenses[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Persists an unsent event only when its event value is one of the names in ratioTarget. Names
     * such as begin_app, delete_content, download_content or register_device_id reach this method
     * and are dropped. Because the target names are distinct, at most one row is written per call.
     */
    public static void saveMissedAppEvent(Context context, String key, String[] params) {
        Logger.debug(true, "AppEventCtrl", "saveMissedAppEvent(" + key + ")");
        String[] ratioTarget = null;
        // playing_ratio_status is stored only for licenses matched by isSpecialLicense; for all
        // other licenses such events are dropped here.
        if (isSpecialLicense()) {
            ratioTarget = new String[]{"begin_content", "playing_content", "playing_ratio_status", "end_content"};
        } else {
            ratioTarget = new String[]{"begin_content", "playing_content", "end_content"};
        }

        for (int j = 0; j < ratioTarget.length; j++) {
            if (params != null && params.length > 0) {
                // The map is rebuilt on every pass of the outer loop; an odd-length array yields
                // null, so nothing is stored.
                Map<String, String> paramMap = toParamMap(params);
                if (paramMap != null && paramMap.get("event").equalsIgnoreCase(ratioTarget[j])) {
                    Logger.debug(true, "AppEventCtrl", "saveMissedAppEvent parmas: " + paramMap.toString());
                    // A new database helper is opened for each stored row and closed right after
                    // the insert.
                    MissedAppEventDb db = new MissedAppEventDb(context);
                    String event = paramMap.get("event");
                    String license = paramMap.get("license");
                    String userId = paramMap.get("user_id");
                    // Four keys get fallbacks so the stored row is filled even when the array
                    // lacks them: user_id becomes "unknown", device_id is derived as in the
                    // constructor, device_model is Build.MODEL and user_param becomes "none". All
                    // other absent keys are stored as null.
                    if (userId == null) {
                        userId = "unknown";
                    }
                    String deviceId = paramMap.get("device_id");
                    if (deviceId == null) {
                        deviceId = CryptoUtil.encode(CryptoUtil.digest(Settings.Secure.getString(context.getContentResolver(), "android_id")));
                    }
                    String deviceModel = paramMap.get("device_model");
                    if (deviceModel == null) {
                        deviceModel = Build.MODEL;
                    }
                    String userParam = paramMap.get("user_param");
                    if (userParam == null) {
                        userParam = "none";
                    }
                    String osVersion = paramMap.get("os_version");
                    String appVersion = paramMap.get("app_version");
                    String state = paramMap.get("state");
                    String contentId = paramMap.get("content_id");
                    String contentUrl = paramMap.get("content_url");
                    String playType = paramMap.get("play_type");
                    String playTime = paramMap.get("play_time");
                    String playTime2 = paramMap.get("play_time2");
                    String latestPlaytime = paramMap.get("latest_playtime");
                    String latestPlaytime2 = paramMap.get("latest_playtime2");
                    String sumLatestPlaytime = paramMap.get("sum_latest_playtime");
                    String sumLatestPlaytime2 = paramMap.get("sum_latest_playtime2");
                    String currentPosition = paramMap.get("current_position");
                    String contentDuration = paramMap.get("content_duration");
                    String date = paramMap.get("date");
                    String beginContentDate = paramMap.get("begin_content_date");
                    String playRatio = paramMap.get("play_ratio");
                    // Arguments are positional: the three unsuffixed play-time values come before
                    // their three 2-suffixed counterparts, so swapping any pair here would put
                    // values in the wrong columns.
                    db.addMissedAppEvent(key, event, license, userId, userParam, deviceId, deviceModel, osVersion, appVersion, state, contentId, contentUrl, playType, playTime, latestPlaytime, sumLatestPlaytime, playTime2, latestPlaytime2, sumLatestPlaytime2, currentPosition, contentDuration, date, beginContentDate, playRatio);
                    db.close();
                }
            }
        }
    }

    /**
     * Starts the request task and returns true at once; the outcome reaches the caller later
     * through handler, never through this return value.
     */
    public static boolean sendEvent(Context context, String[] keyArray, List<String[]> paramsList, HandlerWithRedirect handler, String progressMessage) {
        Logger.debug(true, "AppEventCtrl", "sendEvent");
        StringRequestTask stringTask = new StringRequestTask(context, keyArray, handler, progressMessage);
        stringTask.setParams(paramsList, true);
        // THREAD_POOL_EXECUTOR lets several event tasks run in parallel instead of queuing one
        // after another on AsyncTask's default serial executor.
        stringTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Sends begin_app stamped with the current time. begin_app is not among the names
     * saveMissedAppEvent stores, so an offline call only yields -1 and false.
     */
    public boolean beginApp(Handler handler, String progressMessage) {
        Logger.debug(true, "AppEventCtrl", "beginApp");
        String[] params = {
                "event", "begin_app",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "state", state,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "online", "yes"
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        // A one-element key array matches the one-element params list, since genEventResultHandler
        // pairs them by index.
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        // When offline, the event goes to saveMissedAppEvent, the caller's handler gets -1 and
        // the method returns false. Whether a row is actually stored depends on the event name
        // filter there.
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        // Online, the result is sendEvent's true once the task has started; delivery failures show
        // up later through the handler.
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * The event date is the caller's beginContentDate rather than the current time, and contentUrl
     * is passed through Decoder.decode with the license before sending. begin_content is one of
     * the names kept offline.
     */
    public boolean beginContent(String contentId, String contentUrl, String playType, Handler handler, String progressMessage, String userParam, String beginContentDate) {
        Logger.debug(true, "AppEventCtrl", "beginContent");
        contentUrl = Decoder.decode(contentUrl, license);
        // The trailing comma after "yes" adds no element, so the array keeps an even length and
        // toParamMap accepts it.
        String[] params = {
                "event", "begin_content",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "content_id", contentId,
                "content_url", contentUrl,
                "play_type", playType,
                "state", state,
                "date", beginContentDate,
                "user_param", userParam,
                "online", "yes",
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Sends one delete_content event per content item within a single request task. Returns false
     * without sending when the id and url arrays differ in length. userParamList must have at
     * least as many entries as contentIdList.
     */
    public boolean deleteContentsList(String[] contentIdList, String[] contentUrlList, Handler handler, String progressMessage, String[] userParamList) {
        Logger.debug(true, "AppEventCtrl", "deleteContentsList");
        if (contentIdList.length != contentUrlList.length) {
            return false;
        }
        List<String[]> paramsList = new ArrayList<>();

        String eventKey = StarplayerApplication.getAuthInfo().getEventKey();
        List<String> keyList = new ArrayList<>();

        // keyList grows alongside paramsList, giving one key per item in the same order, as
        // genEventResultHandler expects.
        for(int i = 0; i < contentIdList.length; i ++) {
            keyList.add(eventKey);
            String url = Decoder.decode(contentUrlList[i], license);
            String[] params = {
                    "event", "delete_content",
                    "license", license,
                    "user_id", userId,
                    "device_id", deviceId,
                    "device_model", deviceModel,
                    "os_version", osVersion,
                    "app_version", appVersion,
                    "content_id", contentIdList[i],
                    "content_url", url,
                    "date", StarplayerApplication.getCurrentTimestamp(),
                    "user_param", userParamList[i],
                    "online", "yes"
            };
            paramsList.add(params);
        }

        String[] keyArray = keyList.toArray(new String[keyList.size()]);
        // Offline, each item goes to saveMissedAppEvent and the caller's handler gets one -1 per
        // item. delete_content is not among the stored names, so no rows result.
        if (!StarplayerApplication.isNetworkConnected()) {
            for(String[] params : paramsList) {
                saveMissedAppEvent(context, keyArray[0], params);
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
            }
            return false;
        }

        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Sends download_begin_content stamped with the current time. It is not among the stored
     * names, so an offline call only notifies -1 and returns false.
     */
    public boolean downloadBeginContent(String contentId, String contentUrl, Handler handler, String progressMessage, String userParam) {
        Logger.debug(true, "AppEventCtrl", "downloadBeginContent");
        contentUrl = Decoder.decode(contentUrl, license);
        String[] params = {
                "event", "download_begin_content",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "content_id", contentId,
                "content_url", contentUrl,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "user_param", userParam,
                "online", "yes",
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * The event name sent is download_content. Like downloadBeginContent, it is not kept offline.
     */
    public boolean downloadEndContent(String contentId, String contentUrl, Handler handler, String progressMessage, String userParam) {
        Logger.debug(true, "AppEventCtrl", "downloadEndContent");
        contentUrl = Decoder.decode(contentUrl, license);
        String[] params = {
                "event", "download_content",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "content_id", contentId,
                "content_url", contentUrl,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "user_param", userParam,
                "online", "yes",
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Reports end_content after normalising the playback figures: each is clamped against
     * contentDuration or a fixed bound, then the unsuffixed ones are divided by 1000 with
     * rounding.
     */
    public boolean endContent(String contentId, String contentUrl, String playType, long startTime, long playTime, long latestPlaytime, long sumLatestPlaytime, long playTime2, long latestPlaytime2, long sumLatestPlaytime2, long currentPosition, long contentDuration, Handler handler, String progressMessage, String userParam, String beginContentDate) {
        Logger.debug(true, "AppEventCtrl", "endContent");
        // Clamps run before scaling, so they compare values in the caller's units. Example: with
        // contentDuration 90000, a playTime of 95000 becomes 90000 and a playTime of -5 becomes 0.
        if (contentDuration < playTime) {
            playTime = contentDuration;
        } else if (playTime < 0) {
            playTime = 0;
        }
        if (contentDuration < playTime2) {
            playTime2 = contentDuration;
        } else if (playTime2 < 0) {
            playTime2 = 0;
        }
        // latestPlaytime is capped at 180000 whatever contentDuration is, so after scaling it
        // never exceeds 180.
        if (180000 < latestPlaytime) {
            latestPlaytime = 180000;
        } else if (latestPlaytime < 0) {
            latestPlaytime = 0;
        }
        // latestPlaytime2 has only a lower bound of 0 and no upper cap.
        if (latestPlaytime2 < 0) {
            latestPlaytime2 = 0;
        }
        if (contentDuration < currentPosition) {
            currentPosition = contentDuration;
        } else if (currentPosition < 0) {
            currentPosition = 0;
        }
        // The division rounds half down, adding one only when the remainder exceeds 500. Example:
        // 2501 gives 3, while 2500 and 2499 both give 2.
        currentPosition = (currentPosition / 1000) + (((500 < currentPosition % 1000) ? 1 : 0));
        playTime = (playTime / 1000) + (((500 < playTime % 1000) ? 1 : 0));
        latestPlaytime = (latestPlaytime/1000) + (((500 < latestPlaytime % 1000) ? 1 : 0));
        // sumLatestPlaytime is scaled but never clamped, so a negative input stays negative.
        // Example: -1500 gives -1, because the remainder -500 is not above 500.
        sumLatestPlaytime = (sumLatestPlaytime/1000) + (((500 < sumLatestPlaytime % 1000) ? 1 : 0));
        // contentDuration is truncated rather than rounded: 2999 gives 2.
        contentDuration = contentDuration / 1000;
        String playTimeStr = Long.valueOf(playTime).toString();
        // The three 2-suffixed values skip the divide-by-1000 step and are sent as clamped.
        String playTime2Str = Long.valueOf(playTime2).toString();
        String latestPlaytimeStr = Long.valueOf(latestPlaytime).toString();
        String latestPlaytime2Str = Long.valueOf(latestPlaytime2).toString();
        String sumLatestPlaytimeStr = Long.valueOf(sumLatestPlaytime).toString();
        String sumLatestPlaytime2Str = Long.valueOf(sumLatestPlaytime2).toString();
        String currentPositionStr = Long.valueOf(currentPosition).toString();
        String contentDurationStr = Long.valueOf(contentDuration).toString();
        contentUrl = Decoder.decode(contentUrl, license);
        // The caller-supplied beginContentDate goes into begin_content_date, while date is stamped
        // with the current time.
        String[] params= {
                "event", "end_content",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "content_id", contentId,
                "content_url", contentUrl,
                "play_type", playType,
                "play_time", playTimeStr,
                "play_time2", playTime2Str,
                "latest_playtime", latestPlaytimeStr,
                "latest_playtime2", latestPlaytime2Str,
                "sum_latest_playtime", sumLatestPlaytimeStr,
                "sum_latest_playtime2", sumLatestPlaytime2Str,
                "current_position", currentPositionStr,
                "content_duration", contentDurationStr,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "begin_content_date", beginContentDate,
                "user_param", userParam,
                "online", "yes"
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Applies the same clamping and rounding as endContent, without the sum values. play_ratio is
     * formatted with Float.toString, so 0.25f is sent as "0.25".
     */
    public boolean playingContent(String contentId, String contentUrl, String playType, long startTime, long playTime, long latestPlaytime, long playTime2, long latestPlaytime2, long currentPosition, long contentDuration, Handler handler, String progressMessage, String userParam, float playRatio) {
        Logger.debug(true, "AppEventCtrl", "playingContent");
        if (contentDuration < playTime) {
            playTime = contentDuration;
        } else if (playTime < 0) {
            playTime = 0;
        }
        if (contentDuration < playTime2) {
            playTime2 = contentDuration;
        } else if (playTime2 < 0) {
            playTime2 = 0;
        }
        if (180000 < latestPlaytime) {
            latestPlaytime = 180000;
        } else if (latestPlaytime < 0) {
            latestPlaytime = 0;
        }
        if (latestPlaytime2 < 0) {
            latestPlaytime2 = 0;
        }
        if (contentDuration < currentPosition) {
            currentPosition = contentDuration;
        } else if (currentPosition < 0) {
            currentPosition = 0;
        }
        currentPosition = (currentPosition / 1000) + (((500 < currentPosition % 1000) ? 1 : 0));
        playTime = (playTime / 1000) + (((500 < playTime % 1000) ? 1 : 0));
        latestPlaytime = (latestPlaytime/1000) + (((500 < latestPlaytime % 1000) ? 1 : 0));
        contentDuration = contentDuration / 1000;
        String playTimeStr = Long.valueOf(playTime).toString();
        String playTime2Str = Long.valueOf(playTime2).toString();
        String latestPlaytimeStr = Long.valueOf(latestPlaytime).toString();
        String latestPlaytime2Str = Long.valueOf(latestPlaytime2).toString();
        String currentPositionStr = Long.valueOf(currentPosition).toString();
        String contentDurationStr = Long.valueOf(contentDuration).toString();
        contentUrl = Decoder.decode(contentUrl, license);
        String[] params= {
                "event", "playing_content",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "content_id", contentId,
                "content_url", contentUrl,
                "play_type", playType,
                "play_time", playTimeStr,
                "play_time2", playTime2Str,
                "latest_playtime", latestPlaytimeStr,
                "latest_playtime2", latestPlaytime2Str,
                "current_position", currentPositionStr,
                "content_duration", contentDurationStr,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "user_param", userParam,
                "online", "yes",
                "play_ratio", Float.valueOf(playRatio).toString()
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Sends playing_ratio_status with the 2-suffixed values, currentPosition, contentDuration and
     * play_ratio. The 2-suffixed values are clamped but not scaled; currentPosition is rounded and
     * contentDuration truncated as in endContent. Offline, the event is stored only when
     * isSpecialLicense is true.
     */
    public boolean playingRatioStatus(String contentId, String contentUrl, String playType, long playTime, long playTime2, long latestPlaytime2, long currentPosition, long contentDuration, Handler handler, String progressMessage, String userParam, float playRatio)
    {
        Logger.debug(true, "AppEventCtrl", "playingRatioStatus");
        if (contentDuration < playTime2) {
            playTime2 = contentDuration;
        } else if (playTime2 < 0) {
            playTime2 = 0;
        }
        if (latestPlaytime2 < 0) {
            latestPlaytime2 = 0;
        }
        if (contentDuration < currentPosition) {
            currentPosition = contentDuration;
        } else if (currentPosition < 0) {
            currentPosition = 0;
        }

        currentPosition = (currentPosition / 1000) + (((500 < currentPosition % 1000) ? 1 : 0));
        contentDuration = contentDuration / 1000;
        String playTime2Str = Long.valueOf(playTime2).toString();
        String latestPlaytime2Str = Long.valueOf(latestPlaytime2).toString();
        String currentPositionStr = Long.valueOf(currentPosition).toString();
        String contentDurationStr = Long.valueOf(contentDuration).toString();
        contentUrl = Decoder.decode(contentUrl, license);
        String[] params= {
                "event", "playing_ratio_status",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "content_id", contentId,
                "content_url", contentUrl,
                "play_type", playType,
                "play_time2", playTime2Str,
                "latest_playtime2", latestPlaytime2Str,
                "current_position", currentPositionStr,
                "content_duration", contentDurationStr,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "user_param", userParam,
                "online", "yes",
                "play_ratio", Float.valueOf(playRatio).toString()
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context,keyArray,paramsList, genEventResultHandler(handler, keyArray, paramsList),progressMessage);
    }

    /**
     * Sends register_device_id with the caller's playType. It is not kept offline, so the caller
     * only sees -1 and false.
     */
    public boolean registDeviceId(Handler handler, String playType, String progressMessage) {
        Logger.debug(true, "AppEventCtrl", "registDeviceId");
        String[] params = {
                "event", "register_device_id",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "play_type", playType,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "online", "yes"
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Sends unregister_device_id; like registDeviceId it is not stored when offline.
     */
    public boolean unregistDeviceId(Handler handler, String progressMessage) {
        Logger.debug(true, "AppEventCtrl", "unregistDeviceId");
        String[] params = {
                "event", "unregister_device_id",
                "license", license,
                "user_id", userId,
                "device_id", deviceId,
                "device_model", deviceModel,
                "os_version", osVersion,
                "app_version", appVersion,
                "date", StarplayerApplication.getCurrentTimestamp(),
                "online", "yes"
        };

        List<String[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        String[] keyArray = {StarplayerApplication.getAuthInfo().getEventKey()};
        if (!StarplayerApplication.isNetworkConnected()) {
            saveMissedAppEvent(context, keyArray[0], params);
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            return false;
        }
        return sendEvent(context, keyArray, paramsList, genEventResultHandler(handler, keyArray, paramsList), progressMessage);
    }

    /**
     * Handler subclass that carries the caller's handler, the event keys and the event arrays, so
     * the result handler can reach them. As a static nested class it holds no reference to an
     * AppEventCtrl instance; the anonymous subclass in genEventResultHandler does.
     */
    private static class HandlerWithRedirect extends Handler {
        protected Handler handler=null;
        protected String[] keys = null;
        protected List<String[]> eventList = null;
        /**
         * The implicit call to Handler's no-argument constructor binds this handler to the current
         * thread's Looper and fails on a thread that has none.
         */
        public HandlerWithRedirect(Handler handler, String[] keys, List<String[]> eventList) {
            Logger.debug(true, "AppEventCtrl", "HandlerWithRedirect()");
            this.handler = handler;
            this.keys = keys;
            this.eventList = eventList;
        }

    }
}
