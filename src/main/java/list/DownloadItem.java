package list;

import java.util.Locale;

/**
 * State of one download row: bytes done and total bytes, shown as a percent and as sizes, plus
 * the row's check and queue flags.
 */
public class DownloadItem {

    private String id = null;
    private String title = null;
    private String subTitle = null;
    private String thumbnailPath = null;
    private long progress = 0;
    private long fileSize = 0;
    private boolean checked = false;
    private boolean pending = false;

    public String getId() {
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

    public String getSubTitle() {
        return subTitle;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /** Bytes done. */
    public void setProgress(long progress) {
        this.progress = progress;
    }

    /** Total bytes. */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** Percent done, 0 to 100, for the progress bar. */
    public long getProgress() {
        return (0 < fileSize) ? Math.min(100, progress * 100 / fileSize) : 0;
    }

    public String getPercent() {
        return getProgress() + "%";
    }

    public String getProgressSize() {
        return formatSize(progress);
    }

    public String getTotalSize() {
        return formatSize(fileSize);
    }

    private static String formatSize(long bytes) {
        return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Queued for download. */
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
