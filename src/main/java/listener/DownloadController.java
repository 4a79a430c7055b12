package listener;

import list.DownloadItem;

/**
 * Row callbacks of the download list: a row's download button queues it, its cancel button
 * takes a queued row out again.
 */
public interface DownloadController {

    void onQueued(DownloadItem item);

    void onDequeued(DownloadItem item);
}
