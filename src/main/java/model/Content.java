/*
 * Plain data holder, filled field by field through setters. Two getters read the same id, and
 * getPlayUri picks between the local file and the URL. Defaults mark a new content as waiting,
 * unrestricted and without a site-given position.
 */
package model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One lecture: what a call names (URLs, title, limits) and, once it is in a user's content
 * store, its download state. The content id is also the record's id in that store.
 */
public class Content {

    /**
     * Read by both getId and getContentId.
     */
    private String id = null;
    private String title = null;
    private String url = null;
    private String mediaKey = null;
    /**
     * When null, the URL's last path segment names the local file instead.
     */
    private String fileName = null;
    /**
     * StarplayerApplication.setActionInfo sets it when a content joins a store, as download root +
     * "/" + id + "_" + file name; for example, id 42 and a.mp4 end in "/42_a.mp4".
     */
    private String localPath = null;
    private String categoryId = null;
    private String groupName = null;
    private String ccUrl = null;
    private String ccId = null;
    private String sdUrl = null;
    private String sdFileName = null;
    private String option = null;
    private String thumbnailPath = null;
    /**
     * A content never given a status counts as not finished, so the lecture list, which keeps only
     * "done", leaves it out.
     */
    private String downloadStatus = "waiting";
    private long totalSize = 0;
    private long downloadedSize = 0;
    private long duration = 0;
    /**
     * Stays null until set, and formatExpiredDate needs it set.
     */
    private Date expiredDate = null;
    private long limitTerm = 0;
    private long lastPlayPosition = 0;
    private long totalPlayTime = 0;
    private long svcLastPlayPosition = -1;
    private boolean deleted = false;

    public String getId() {
        return id;
    }

    /**
     * Same value as getId.
     */
    public String getContentId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The referer that the content server expects with this content's requests. */
    public String getMediaKey() {
        return mediaKey;
    }

    public void setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /** A downloaded file is played from its local path, anything else from its URL. */
    public String getPlayUri() {
        // The choice checks only whether localPath is set, not downloadStatus.
        return (localPath != null) ? localPath : url;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCcUrl() {
        return ccUrl;
    }

    public void setCcUrl(String ccUrl) {
        this.ccUrl = ccUrl;
    }

    public String getCcId() {
        return ccId;
    }

    public void setCcId(String ccId) {
        this.ccId = ccId;
    }

    public String getSdUrl() {
        return sdUrl;
    }

    public void setSdUrl(String sdUrl) {
        this.sdUrl = sdUrl;
    }

    public String getSdFileName() {
        return sdFileName;
    }

    public void setSdFileName(String sdFileName) {
        this.sdFileName = sdFileName;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /** "waiting", "downloading" or "done". */
    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        // Any string is stored; nothing here checks it against the three documented values.
        this.downloadStatus = downloadStatus;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String formatExpiredDate(String pattern) {
        // SimpleDateFormat.format throws NullPointerException for a null date, so expiredDate must
        // be set first. Locale.US keeps the digits and month names the same on every device
        // locale.
        return new SimpleDateFormat(pattern, Locale.US).format(expiredDate);
    }

    /** Minutes of play allowed; 0 means no limit. */
    public long getLimitTerm() {
        return limitTerm;
    }

    public void setLimitTerm(long limitTerm) {
        this.limitTerm = limitTerm;
    }

    /** Milliseconds. */
    public long getLastPlayPosition() {
        return lastPlayPosition;
    }

    public void setLastPlayPosition(long lastPlayPosition) {
        this.lastPlayPosition = lastPlayPosition;
    }

    /** Milliseconds played so far. */
    public long getTotalPlayTime() {
        return totalPlayTime;
    }

    public void setTotalPlayTime(long totalPlayTime) {
        this.totalPlayTime = totalPlayTime;
    }

    /** The site's last position in seconds, -1 when it gave none. */
    public long getSvcLastPlayPosition() {
        // Seconds, unlike lastPlayPosition in milliseconds: 90 here matches 90000 there.
        return svcLastPlayPosition;
    }

    public void setSvcLastPlayPosition(long svcLastPlayPosition) {
        this.svcLastPlayPosition = svcLastPlayPosition;
    }

    /**
     * Only a stored flag; nothing in this class acts on it.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
