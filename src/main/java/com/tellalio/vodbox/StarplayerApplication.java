package com.tellalio.vodbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.db.ContentRemover;
import app.db.LicenseDb;
import app.download.BinRequestTask;
import app.event.DeviceUtils;
import model.AccountInfo;
import model.ActionInfo;
import model.Content;
import util.DialogHelper;
import util.Logger;

/**
 * Keeps the application context and the app-wide state: the current site, the action of the
 * last external call, the last screen's intent and what the player is handed.
 */
public class StarplayerApplication extends Application {

    private static Context appContext = null;
    private static AccountInfo authInfo = null;
    private static ActionInfo actionInfo = null;
    private static Intent lastIntent = null;
    private static Content playingContent = null;
    private static String watermarkUserId = null;
    private static boolean playerReady = false;
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(true, "StarplayerApplication", "onCreate");
        appContext = getApplicationContext();
        authInfo = null;
        actionInfo = null;
        lastIntent = null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AccountInfo getAuthInfo() {
        return authInfo;
    }

    /** Makes the site current; a non-null one is also saved in the site store. */
    public static void setAuthInfo(AccountInfo info) {
        authInfo = info;
        if (info != null) {
            LicenseDb db = new LicenseDb(appContext);
            db.saveAccount(info);
            db.close();
        }
    }

    /** The stored site of this licence and user, else a new one for them; never null. */
    public static AccountInfo loadAuthInfo(String license, String userId) {
        LicenseDb db = new LicenseDb(appContext);
        AccountInfo info = db.getAccount(license, userId);
        db.close();
        return (info != null) ? info : new AccountInfo(license, userId);
    }

    /** Every stored site. */
    public static List<AccountInfo> getAuthListWithContents() {
        LicenseDb db = new LicenseDb(appContext);
        List<AccountInfo> list = db.getAccounts();
        db.close();
        return list;
    }

    /** Stores the current site's device registration flag. */
    public static void registerDeviceId(boolean registered) {
        if (authInfo != null) {
            authInfo.setRegistered(registered);
            setAuthInfo(authInfo);
        }
    }

    /** Deletes the site's contents, records and files; with alsoSite the site goes too. */
    public static void deleteContents(AccountInfo info, boolean alsoSite) {
        if (info == null) {
            return;
        }
        ContentRemover remover = new ContentRemover(appContext, info.getUserId(), info.getUserKey());
        for (Content content : remover.getContents()) {
            remover.deleteContent(content.getId());
        }
        remover.close();
        if (alsoSite) {
            LicenseDb db = new LicenseDb(appContext);
            db.removeAccount(info);
            db.close();
        }
    }

    /** The current site's contents, whatever their status; null without a current site. */
    public static List<Content> getAllDownloadedContents() {
        if (authInfo == null) {
            return null;
        }
        ContentRemover remover = new ContentRemover(appContext, authInfo.getUserId(), authInfo.getUserKey());
        List<Content> list = remover.getContents();
        remover.close();
        return list;
    }

    /**
     * Keeps the action of an external call. The contents of a "download" action join the current
     * site's content store as waiting downloads, once per content id; the local path ends like
     * the content's file name.
     */
    public static void setActionInfo(ActionInfo action) {
        actionInfo = action;
        if (action == null || authInfo == null || !"download".equalsIgnoreCase(action.getAction())) {
            return;
        }
        ContentRemover remover = new ContentRemover(appContext, authInfo.getUserId(), authInfo.getUserKey());
        for (Content content : action.getContents()) {
            if (remover.getContent(content.getId()) == null) {
                String name = (content.getFileName() != null) ? content.getFileName() : Uri.parse(content.getUrl()).getLastPathSegment();
                content.setLocalPath(remover.getDownloadRoot() + "/" + content.getId() + "_" + name);
                content.setDownloadStatus("waiting");
                remover.addContent(content);
            }
        }
        remover.close();
    }

    public static ActionInfo getActionInfo() {
        return actionInfo;
    }

    public static void setIntent(Intent intent) {
        lastIntent = intent;
    }

    public static Intent getIntent() {
        return lastIntent;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** False, with an error dialog, when the shared storage is not mounted. */
    public static boolean checkExternalStorage(Activity activity) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        DialogHelper.showDialog(activity, false, R.string.msg_title_err_storage, R.string.msg_err_storage, null, false, null);
        return false;
    }

    /** The app's folder on the storage path chosen in the settings. */
    public static String getExternalDataPath() {
        return DeviceUtils.getStoragePath(appContext) + "/" + appContext.getPackageName();
    }

    /** The app's private data folder. */
    public static String getInternalDataPath() {
        return appContext.getApplicationInfo().dataDir;
    }

    /** Keeps media scanners out of the app's folder. */
    public static void createNoMediaFile() {
        File file = new File(getExternalDataPath(), ".nomedia");
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            Logger.logError(true, "StarplayerApplication", e);
        }
    }

    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static int getCpuCount() {
        return cpuCount;
    }

    /** Free bytes on the storage path. */
    public static long getAvailableStorageSize() {
        return new File(DeviceUtils.getStoragePath(appContext)).getUsableSpace();
    }

    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Fetches a content's caption file into its caption folder. */
    public static void downloadCcResources(String ccUrl, String name, String userId, String userKey, String contentId, String type) {
        Logger.log(true, "StarplayerApplication", "downloadCcResources: " + ccUrl + ", " + name + ", " + userId);
        File dir = new File(getExternalDataPath() + "/cc/" + type + "/" + contentId);
        dir.mkdirs();
        String[] urls = {ccUrl};
        String[] paths = {new File(dir, Uri.parse(ccUrl).getLastPathSegment()).getPath()};
        new BinRequestTask(appContext, urls, paths, null, null).execute();
    }

    /** The user id the player shows as its watermark. */
    public static void saveWatermarkData(ActionInfo action, String userId) {
        watermarkUserId = userId;
    }

    public static void setPlayingContent(Content content) {
        playingContent = content;
    }

    public static void setPlayerReady(boolean ready) {
        playerReady = ready;
    }

    /**
     * The stored last position and total play time of a content of the current site, or null
     * when none is stored.
     */
    public static Map<String, Long> getContentUsageTimes(String contentId, String categoryId, String type) {
        if (authInfo == null) {
            return null;
        }
        ContentRemover remover = new ContentRemover(appContext, authInfo.getUserId(), authInfo.getUserKey());
        Content content = remover.getContent(contentId);
        remover.close();
        if (content == null) {
            return null;
        }
        Map<String, Long> times = new HashMap<String, Long>();
        times.put("last_play_position", content.getLastPlayPosition());
        times.put("total_play_time", content.getTotalPlayTime());
        return times;
    }

    /** Stores the default renderer mode (AU) and marks the mode as set. */
    public static void applyHwAccelerationMode() {
        DeviceUtils.setRendererMode(appContext, -1);
        DeviceUtils.setHwAccelerationModeSet(appContext, true);
    }
}
