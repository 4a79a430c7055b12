/*
 * Shows the contents queued for download and runs their transfers one at a time. Three lists are
 * kept parallel by row index: downloadItems holds the stored Content records, itemStates the row
 * view states and taskList one DownloadTask per row, so every removal must touch all three and
 * then reindex. A task either probes the file size or downloads. A download first asks the server
 * through a begin event, then runs an AsyncDownloadTask whose messages DownloadTaskHandler turns
 * into record, row and notification updates. On completion an end event moves the file, a
 * background thread records duration and thumbnail, and then the next row in pendingItems starts.
 */
package com.tellalio.vodbox;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import app.db.ContentRemover;
import app.download.AsyncDownloadTask;
import app.event.AppEventCtrl;
import app.event.DeviceUtils;
import event.ResponseParser.ResponseItem;
import list.DownloadItem;
import listener.DownloadController;
import model.AccountInfo;
import model.Content;
import notification.NotificationBuilder;
import server.LocalWebServer;
import storage.StorageInfo;
import storage.StorageManager;
import util.DialogHelper;
import util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * onResume rebuilds the rows and creates tasks each time the screen returns. onPause cancels
 * everything unless onUserLeaveHint fired first. Edit mode lets the user check rows to queue,
 * cancel or delete them.
 */
public class ActivityDownloadList extends ActivityCustomGesture {
    
    private static boolean logEnabled = true;
    /**
     * Static, so it is shared by every instance. It is reset to zero in each onResume and
     * incremented once per finished download for the notification text.
     */
    private static int downloadNotificationCount = 0; 
    
    /**
     * Set in onUserLeaveHint and cleared in onResume. While true, onPause keeps downloads running,
     * and setStatus(READY) starts a task without waiting for one already in progress.
     */
    private boolean leftByUser = false;
    
	/**
	 * Reloaded from storage on each resume; index i here matches index i in itemStates and
	 * taskList.
	 */
	private List<Content> downloadItems = null;
    private List<DownloadItem> itemStates = null;
    /**
     * Created only when null, so it survives resumes while the other two lists are rebuilt; a task
     * whose id is already present is kept rather than replaced.
     */
    private List<DownloadTask> taskList = null;
    
	private DownloadListAdapter adapter = null;
	private ListView listView = null;
    private ImageButton editButton = null;
    private ImageButton doneButton = null;
    /**
     * Created once in onResume, acquired when a download starts and released only when no task is
     * in progress.
     */
    PowerManager.WakeLock wakeLock = null;
    
    /**
     * Flipped by each Select All press and reset to false when edit mode closes.
     */
    private boolean allSelected = false;
    
    /**
     * Holds the loopback server made by the info thread for DRM-flagged content; it is stopped
     * after the metadata read.
     */
    private LocalWebServer localWebServer = null;
    
    /**
     * Built on the thread that constructs the activity, so an empty message sent from the info
     * thread runs startNextPending on that thread instead.
     */
    private Handler updateHandler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			startNextPending();
		}
    };
    
    /**
     * FIFO queue of row states waiting to download; startNextPending takes the head and removes
     * it.
     */
    private List<DownloadItem> pendingItems = new ArrayList<DownloadItem>();
    /**
     * A row already in the queue (found by indexOf, so by equals) is ignored, so it never appears
     * twice. Otherwise the row is flagged pending and the list is redrawn through notifyAdapter,
     * which makes this callable off the UI thread.
     */
    private void addPending(DownloadItem item)
	{
    	if(pendingItems.indexOf(item) > -1)return;
    	item.setPending(true);
		pendingItems.add(item);
		notifyAdapter();
	}
    
    
    /**
     * READY tasks are only reset to FREE. Rows whose record says downloading have their task
     * cancelled with a code 3 message, which saves partial bytes and puts the row back to waiting.
     * Finally the queue is emptied with each item unflagged, and the wake lock is released if no
     * task is still PROGRESS.
     */
    private void cancelAllDownloadTasks(){
	    Logger.log(logEnabled, "ActivityDownloadList", "cancelAllDownloadTask()");
    	
	    if(taskList != null){
		    for (DownloadTask task : taskList) {
			    Logger.log(logEnabled, "ActivityDownloadList", "task.getTaskStatus(): " + task.getStatus());
			    if(task.getStatus() == DownloadTask.TASK_STATUS_READY)
			    {
			    	task.setStatus(DownloadTask.TASK_STATUS_FREE);
			    	refreshRow(taskList.indexOf(task));
			    }
			}
	    }
	    
	    if(downloadItems != null){
		    for (Content item : downloadItems) {
			    Logger.log(logEnabled, "ActivityDownloadList", "item.getDownlaodStatus(): " + item.getDownloadStatus());
			    // The task is looked up by the record's index, which relies on downloadItems and
			    // taskList staying parallel.
			    if(item.getDownloadStatus().equalsIgnoreCase("downloading")){
			    	taskList.get(downloadItems.indexOf(item)).cancel(true);
			    }
			}
	    }
	    for (DownloadItem item : pendingItems) {
			item.setPending(false);
	    }
	    pendingItems.clear();
	    adapter.notifyDataSetChanged();
		releaseWakeLock();
	}
    
    private void notifyAdapter(){
    	// Posting to the UI thread lets queue changes made from handlers or listeners redraw the
    	// list safely.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Receives transfer events for one row. Code 0 carries the total size and code 2 the bytes
	 * done. Code 1 means finished, 3 cancelled and 4 error. Code 1 carries the final byte count in
	 * obj, and codes 3 and 4 may carry one. position is the row index in the three parallel lists
	 * and is rewritten when rows are removed.
	 */
	private static class DownloadTaskHandler extends Handler {
    	
    	private ActivityDownloadList activity = null;
    	/**
    	 * Rewritten by reindexTasks and removeItem when earlier rows disappear, so later messages
    	 * still land on this task's row.
    	 */
    	private int position = -1;
    	
    	public DownloadTaskHandler(ActivityDownloadList activity, int position) {
            
    		Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler()");
    		
    		this.activity = activity;
    		this.position = position;
        }
		
		/**
		 * The handler is created in onResume, so it processes messages on the UI thread and may
		 * touch views and the lists directly.
		 */
		@Override
        public void handleMessage(Message msg) {
        	
        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler >> handleMessage()");
        	
        	// Login info is read for every message. Without it remover stays null, and case 3 then
        	// skips its byte update.
        	AccountInfo ai = StarplayerApplication.getAuthInfo();
        	
    		ContentRemover remover = null;
    		
    		if (ai != null) {
                remover = new ContentRemover(
                		StarplayerApplication.getAppContext(), 
                		ai.getUserId(), ai.getUserKey());
            }
    		
			switch(msg.what)
			{
				case 0:
				{
					Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncDownloadTask.STATUS_GET_TOTAL");
					
					long total = (Long)msg.obj;
					
					
					// A size probe that learns a positive total becomes a download task. Either
					// way its request is dropped without a cancel message, and the first READY
					// task in list order is started. A total of 0 leaves the task a probe.
					if(activity.taskList.get(position).getType().equalsIgnoreCase(DownloadTask.TASK_TYPE_FILESIZE)){
						
						if(0 < total){
							activity.taskList.get(position).setType(DownloadTask.TASK_TYPE_DOWNLOAD);
						}
						
						activity.taskList.get(position).setFileSize(total);
						// cancel(false) marks this task FREE before startNextDownloadTask scans,
						// so that scan cannot pick this task again.
						activity.taskList.get(position).cancel(false);
						activity.startNextDownloadTask();
					}
					
					// The total is written to the record, the row state and the database for
					// probes and real downloads alike.
					activity.downloadItems.get(position).setTotalSize(total);
					activity.itemStates.get(position).setFileSize(total);
					remover.updateTotalSize(activity.downloadItems.get(position).getId(), total);

					activity.refreshRow(position);
					
					break;
				}
				
				case 2:
				{
					long done = 0;
					Long obj = (Long)msg.obj;
					
					// start() sends code 2 with no obj only to switch the row into downloading, so
					// a null obj leaves the stored sizes unchanged.
					if(obj != null){
						done = obj;
						activity.downloadItems.get(position).setDownloadedSize(done);
						activity.itemStates.get(position).setProgress(done);
					}

					Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncDownloadTask.STATUS_PROGRESS: " + done + ", position: " + position);
					
					// The size checks keep a late progress message from indexing past the end
					// after rows were removed.
					if(activity.taskList.size() > position){
						activity.taskList.get(position).setStatus(DownloadTask.TASK_STATUS_PROGRESS);
						
					}
					if(activity.downloadItems.size() > position){
						activity.downloadItems.get(position).setDownloadStatus("downloading");
					}
					activity.refreshRow(position);
					
					break;
				}
				
				case 1:
				{
					
					Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncDownloadTask.STATUS_DONE");
					
					long total = (Long)msg.obj;
					
					// The final byte count becomes both the downloaded size and the row's
					// progress, and the database gets both bytes and the done status.
					activity.downloadItems.get(position).setDownloadStatus("done");
					activity.downloadItems.get(position).setDownloadedSize(total);
					activity.itemStates.get(position).setProgress(total);					
					remover.updateDownloadedBytes(activity.downloadItems.get(position).getId(), total);
					remover.updateStatus(activity.downloadItems.get(position).getId(), "done");
					
					// The end event reports the finished item to the server; its reply reaches
					// DownloadEndHandler, which moves the file and starts info extraction.
					AppEventCtrl appEventCtrl = new AppEventCtrl(StarplayerApplication.getAppContext());
					String itemId = activity.downloadItems.get(position).getId();
					String ccPath = activity.downloadItems.get(position).getCategoryId();
					String groupName = activity.downloadItems.get(position).getGroupName();
					appEventCtrl.downloadEndContent(
							itemId, ccPath, 
							activity.createEndHandler(activity,itemId), null, groupName);
					
					// The task goes FREE before the lists shrink, so hasTaskWithStatus no longer
					// counts it as in progress when the wake lock is released below.
					activity.taskList.get(position).setStatus(DownloadTask.TASK_STATUS_FREE);
					if(activity.adapter.isEditMode()){
						activity.itemStates.get(position).setChecked(false);
					}
					
					String urlCc = activity.downloadItems.get(position).getCcUrl();
					String localPath = activity.downloadItems.get(position).getLocalPath();
					Logger.log(logEnabled, "ActivityDownloadList", "ccUrl: " + urlCc + ", ai: " + ai);
					// Extra resources are fetched only when the record has a cc URL and login info
					// exists.
					if(urlCc != null && ai != null){
						StarplayerApplication.downloadCcResources(urlCc, localPath, 
								ai.getUserId(), ai.getUserKey(), itemId, "download");								
					}
					
					NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

			        // Every completion posts under notification id 1, which replaces the previous
			        // notice. The text shows the running count: the third completion since resume
			        // shows 3 followed by the msg_download_num string.
			        downloadNotificationCount++;
			        NotificationBuilder builder =
		        		new NotificationBuilder(activity.getApplicationContext());
		        		builder.setSmallIcon(R.drawable.ic_launcher)
		        		.setContentTitle(activity.getString(R.string.msg_download_ok))
		        		.setContentText(downloadNotificationCount + activity.getString(R.string.msg_download_num))
		        		.setAutoCancel(true);
			        
		        		// Tapping the notification reopens this activity through an immutable
		        		// PendingIntent.
		        		Intent resultIntent = new Intent(activity.getApplicationContext(), ActivityDownloadList.class);
			            PendingIntent resultPendingIntent =
			           		 PendingIntent.getActivity(activity.getApplicationContext(),
			                0,
			                resultIntent,
			                PendingIntent.FLAG_IMMUTABLE
			                 );
			            builder.setContentIntent(resultPendingIntent);
			        
			        
			        Notification notification = builder.build();
			        
			        notificationManager.notify(1, notification);
					
					// The finished row leaves all three lists at the same index. reindexTasks then
					// moves every later task and its handler down by one, e.g. the row at 3
					// becomes 2 after row 2 finishes.
					activity.downloadItems.remove(position);	
					activity.taskList.remove(position);
					activity.itemStates.remove(position);
										
					Logger.log(logEnabled, "ActivityDownloadList", "position: " + position);
					Logger.log(logEnabled, "ActivityDownloadList", "activity.downloadList.size(): " + activity.itemStates.size());

					activity.reindexTasks();
					activity.adapter.notifyDataSetChanged();
					// Redraws whatever row now occupies the finished row's slot.
					activity.refreshRow(position);
					// Releases the lock only if no other task is still in progress.
					activity.releaseWakeLock();
					
					break;
				}
				
				case 3:
				{	
					Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncDownloadTask.STATUS_CANCEL");
					// obj carries the bytes received before the cancel; saving them keeps the
					// record's partial count.
					Long obj = (Long)msg.obj;
					if(obj != null && remover != null){
						long done = obj;
						remover.updateDownloadedBytes(activity.downloadItems.get(position).getId(), done);
						
						// In edit mode the Done button comes back once no task is left waiting
						// READY.
						if(!activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_READY) && activity.adapter.isEditMode()){
							activity.doneButton.setEnabled(true);
						}
					}
					// The row returns to waiting and the next queued item starts. cancel(false)
					// sends no further message, so handling code 3 does not trigger itself again.
					activity.downloadItems.get(position).setDownloadStatus("waiting");
					activity.taskList.get(position).setStatus(DownloadTask.TASK_STATUS_FREE);
					activity.taskList.get(position).cancel(false);
					
					activity.refreshRow(position);
					
					activity.releaseWakeLock();
					activity.startNextPending();
					
					break;
				}
				
				case 4:
				{
					Logger.log(logEnabled, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncDownloadTask.STATUS_ERROR");
					
					Long obj = (Long)msg.obj;
					if(obj != null){
						long done = obj;
						// Saves the byte count reached before the error, when one was sent.
						remover.updateDownloadedBytes(activity.downloadItems.get(position).getId(), done);
					}
					
					activity.downloadItems.get(position).setDownloadStatus("waiting");
					activity.taskList.get(position).setStatus(DownloadTask.TASK_STATUS_FREE);
					activity.taskList.get(position).cancel(false);
					
					activity.refreshRow(position);
					activity.releaseWakeLock();
					activity.startNextPending();
					
					// The error dialog is shown only when no other task is waiting READY.
					if(!activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_READY)){
						DialogHelper.showDialog(activity, 
								true, 
								R.string.msg_title_download_err,
								R.string.msg_download_err, 
								null, 
								true, 
								null);
					}
					
					break;
				}
			}
			
			// The remover is closed after every message, including codes that match no case.
			if(remover != null){remover.close();}
			
			super.handleMessage(msg);
		}


    }
    
	/**
	 * Handles UI_EVENT_SET_VIEW_STATE from the adapter, which gets this as its progress handler.
	 * Download Selected is enabled when any row is checked. Delete Selected follows the same rule
	 * but stays disabled while any task is READY or in progress.
	 */
	private static class SelectionStateHandler extends Handler {
		
		private ActivityDownloadList activity;
		
        public SelectionStateHandler(ActivityDownloadList activity) {
        	this.activity = activity; 
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	switch(msg.what){
        	case UI_EVENT_SET_VIEW_STATE:
        		
        		boolean checked = false;
        		for (DownloadItem item : activity.itemStates) {
        			if(item.isChecked()){
        				checked = true;
        				break;
        			}
        		}
        		
        		activity.findViewById(R.id.download_list_btn_download_selected).setEnabled(checked);
        		if(activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS) || activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_READY)){
        			activity.findViewById(R.id.download_list_btn_delete_selected).setEnabled(false);
        		}else{
        			activity.findViewById(R.id.download_list_btn_delete_selected).setEnabled(checked);
        		}
        		
        		break;
        	}
        	
        	super.handleMessage(msg);
        }
    }
	
	/**
	 * Receives the server reply to the end event for one item. A first reply with code 0 counts as
	 * success. An empty or null first reply counts as not connected. Any other code fails and
	 * shows the reply's message when one exists.
	 */
	private class DownloadEndHandler extends Handler {
    	
    	protected Context context = null;
    	protected String itemId = null;
    	
		public DownloadEndHandler(Context context, String itemId) {
			
			Logger.log(logEnabled, "ActivityDownloadList", "DownloadEndContentAppEventHandler()");
			
			this.context = context;
			this.itemId = itemId;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			Logger.log(logEnabled, "ActivityDownloadList", "genDownloadEndContentAppEventHandler >> handleMessage()");
			
			String itemPath = null;
			String userId = null;
			String userKey = null;
			String localDir = null;
			boolean succeeded = true;
			boolean notConnected = false;
			String errorMessage = null;

			switch(msg.what)
			{
				case 0:
				{
					List<ResponseItem> resultList = (List<ResponseItem>)msg.obj;
					
					if (resultList.size() > 0 && resultList.get(0) != null) {
						
						if (resultList.get(0).getCode() != 0) {
							errorMessage = resultList.get(0).getMessage();
							succeeded = false;
						}
					} else {
						notConnected = true;
						succeeded = false;
					}
					
					// Login info is read again here to open the database for this item.
					AccountInfo ai = StarplayerApplication.getAuthInfo();
					userId = ai.getUserId();
					userKey = ai.getUserKey();

					ContentRemover remover = new ContentRemover(context, userId, userKey);
				
					if(succeeded)
					{
						Content content = remover.getContent(itemId);
						
						itemPath = content.getLocalPath();

						// The file moves into a folder named after the title under the download
						// root. Its new name comes from the current time in milliseconds: if the
						// clock reads 1234567, a path ending in .MP3 becomes
						// <root>/<title>/1234567.mp3, and anything else gets .con.
						localDir = remover.getDownloadRoot() + "/" + content.getTitle();
						
						File localFolder = new File(localDir);
						localFolder.mkdirs();
						
						File localFile = new File(itemPath);
						String fileName = null;
						
						Uri fileUri = Uri.parse(itemPath);
						
						// The suffix test ignores case because the last path segment is
						// upper-cased first.
						if (fileUri.getLastPathSegment().toUpperCase(Locale.getDefault()).endsWith("MP3")){
							fileName = localDir +"/"+ System.currentTimeMillis() + ".mp3";
						} else {
							fileName = localDir +"/"+ System.currentTimeMillis() + ".con";
						}
						File newFile = new File(fileName);
						
						localFile.renameTo(newFile);
						// The new path goes into the in-memory record and the database before the
						// info thread reads the file.
						content.setLocalPath(fileName);
						remover.updateLocalPath(itemId, fileName);
						
						// Duration and thumbnail are read off the UI thread. updateHandler is
						// passed along so the thread's finishing message starts the next queued
						// item.
						new GenContentInfoThread(context, 
								userId, userKey, itemId, fileName, 
								remover.getThumbnailDir(), updateHandler).start();
						
					}
					else
					{
						// On failure the stored record is deleted and one of three dialogs
						// explains why.
						remover.deleteContent(itemId);
						
						if (notConnected == true) {
							DialogHelper.showDialog(context, 
									true, 
									R.string.msg_title_event, 
									R.string.msg_err_download_not_connected, 
									null, false, null);
						} else if (errorMessage != null) {
							DialogHelper.showDialog(context, 
									true, 
									context.getString(R.string.msg_title_event), 
									errorMessage, 
									null, false, null);
						} else {
							DialogHelper.showDialog(context, 
									true, 
									R.string.msg_title_event, 
									R.string.msg_err_download_not_authorized, 
									null, false, null);
						}
					}

					remover.close();
					break;
				}
			}
			
			super.handleMessage(msg);
		}
    }
	
	/**
	 * Receives the server reply to the begin event for one task. A reply code of 0 or 2 lets the
	 * download start, and code 2 first re-registers the device id. An empty reply counts as not
	 * connected; any other code shows the reply's message when it has one.
	 */
	private class DownloadBeginHandler extends Handler {
    	
    	protected DownloadTask task = null;
    	
		public DownloadBeginHandler(DownloadTask task) {
			Logger.log(logEnabled, "ActivityDownloadList", "DownloadBeginContentAppEventHandler()");
			this.task = task;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			Logger.log(logEnabled, "ActivityDownloadList", "DownloadBeginContentAppEventHandler >> handleMessage()");
			
			boolean succeeded = false;
			boolean notConnected = false;
			String errorMessage = null;
			
			switch(msg.what)
			{
				case 0:
				{
					Logger.log(logEnabled, "ActivityDownloadList", "DownloadBeginContentAppEventHandler >> handleMessage() >>> AppEventCtrl.MSG_DONE");
					
					List<ResponseItem> resultList = (List<ResponseItem>)msg.obj;
					
					if (resultList.size() > 0 && resultList.get(0) != null) {
						
						if (resultList.get(0).getCode() == 0) {
							
							succeeded = true;
						} 
						else if(resultList.get(0).getCode() == 2){
							
							StarplayerApplication.registerDeviceId(true);
							succeeded = true;
						}
						else {
							errorMessage = resultList.get(0).getMessage();
						}
					} else {
						notConnected = true;
					}
					
					if(succeeded)
					{				
						// The task's URL is replaced only when the reply carries both a key and a
						// URL and that URL differs from the current one, compared ignoring case.
						// The new URL is saved to the database first.
						if(resultList.get(0).getKey() != null && resultList.get(0).getUrl() != null){
							
							if(!task.getUrl().equalsIgnoreCase(resultList.get(0).getUrl())){
								
								AccountInfo info = StarplayerApplication.getAuthInfo();
								
								ContentRemover remover = new ContentRemover(StarplayerApplication.getAppContext(), 
										info.getUserId(), info.getUserKey());
								
								remover.updateCcPath(task.getId(), resultList.get(0).getUrl());
								
								remover.close();
								
								task.setUrl(resultList.get(0).getUrl());													
							}
						}
						
						// Starts the transfer now that the server agreed, then redraws the row.
						task.startAndRefreshCell();
						
					}
					else
					{	
						ActivityDownloadList activity = task.getActivity();
						if (notConnected == true) {
							DialogHelper.showDialog(activity, 
									true, 
									R.string.msg_title_event, 
									R.string.msg_err_download_not_connected, 
									null, false, null);
						} else if (errorMessage != null) {
							DialogHelper.showDialog(activity, 
									true, 
									task.getActivity().getString(R.string.msg_title_event), 
									errorMessage, 
									null, false, null);
						} else {
							DialogHelper.showDialog(activity, 
									true, 
									R.string.msg_title_event, 
									R.string.msg_err_download_not_authorized, 
									null, false, null);
						}
						// Since start() has not built a request for this task, cancel only resets
						// the status and redraws. The row and its record are then removed without
						// auto-starting a READY task, and the pending queue advances instead.
						task.cancel(true);
						
						activity.removeItem(task.getIndex(), false);
						startNextPending();
					}
					
					break;
				}
				
				// A no-reply message is only logged; the task stays READY.
				case -1:
				{
					Logger.log(logEnabled, "ActivityDownloadList", "DownloadBeginContentAppEventHandler >> handleMessage() >>> AppEventCtrl.MSG_NONE");
					break;
				}
			}
			
			super.handleMessage(msg);
		}
    }
    
    /**
     * One per row. It holds what AsyncDownloadTask needs (URL, target path, referer key) plus a
     * type, size probe or download, and a status that moves FREE to READY to PROGRESS. As an inner
     * class it reads the activity's leftByUser, task list and wake lock directly.
     */
    public class DownloadTask 
    {        
        /**
         * FREE means idle, finished or stopped; READY means asked to run, possibly waiting behind
         * another task; PROGRESS means the request is executing or data is arriving.
         */
        public static final int TASK_STATUS_FREE = 0;
        public static final int TASK_STATUS_READY = 1;
        public static final int TASK_STATUS_PROGRESS = 2;

        public static final String TASK_TYPE_FILESIZE = "file_size";
        public static final String TASK_TYPE_DOWNLOAD = "download";


        private ActivityDownloadList owner = null;
        private int index = 0;
        private String id = null;
        private String url = null;
        private String mediaKey = null;
        private String localPath = null;
        private String groupName = null;
        /**
         * Compared with free storage in start(). A value of 0 stands for unknown and passes that
         * check whenever any storage is free.
         */
        private long fileSize = 0;
        
        private DownloadTaskHandler handler = null;
        private AsyncDownloadTask request = null;
        
        private String type = DownloadTask.TASK_TYPE_DOWNLOAD;
        private int status = DownloadTask.TASK_STATUS_FREE;

        /**
         * With updateCell true the handler also gets a code 3 message, which saves partial bytes,
         * sets the row to waiting and advances the queue. False only stops the request. Dropping
         * the request means a later start builds a fresh AsyncDownloadTask.
         */
        public void cancel(boolean updateCell)
        {
        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> cancel() :index: " + index + ", id: " + id);
        	
        	status = DownloadTask.TASK_STATUS_FREE;
        	
            if(request != null) {
            	Logger.log(logEnabled, "ActivityDownloadList", "task is NOT NULL");
            	
                request.setCancel();
                
                // 3: cancel status, handled by DownloadTaskHandler
                if(updateCell)handler.sendMessage(Message.obtain(handler, 3));
                
            }else{
            	Logger.log(logEnabled, "ActivityDownloadList", "task is NULL");
            	refreshRow(index);
            }
            
            request = null;

            // Only download tasks release the wake lock here, because probes never acquire it.
            if(type.equalsIgnoreCase(TASK_TYPE_DOWNLOAD))releaseWakeLock();
        }
        
        public ActivityDownloadList getActivity()
        {
        	return this.owner;
        }

        public String getId()
        {
            return this.id;
        }

        public String getUrl()
        {
            return this.url;
        }
        
        public int getIndex()
        {
            return this.index;
        }
        
        public int getStatus()
        {
            return this.status;
        }
        
        public String getType()
        {
            return this.type;
        }
        
        public void setUrl(String url)
        {
            this.url = url;
        }
        
        public void setFileSize(long size)
        {
            this.fileSize = size;
        }

        public void setIndex(int index)
        {
            this.index = index;
        }

        /**
         * Setting READY is what launches work. A download type first asks the server through
         * startRequest, and a size probe calls start directly. Unless the user has left the
         * screen, READY is only recorded and the row redrawn while another task is in progress;
         * startNextDownloadTask picks the waiting task up later.
         */
        public void setStatus(int status)
        {
        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> setTaskStatus(): " + status + ", index: " + index);
        	
        	this.status = status;
            if(status == TASK_STATUS_READY) {
            	
            	// After the user left, the in-progress check is skipped, so this task starts even
            	// while another runs.
            	if(leftByUser){
            		
            		if(type == TASK_TYPE_DOWNLOAD){  
        				startRequest();
            			return;
            		}
            		start();
            		return;
            	}
            	
            	if(hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS)){
		            if(adapter != null)refreshRow(index);
		            Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >>> waiting setting");
		            return;
		        }
            	
            	if(type == TASK_TYPE_DOWNLOAD){  
    				startRequest();
        			return;
        		}
            	
            	start();
            }
        }
        
        public void setType(String type)
        {
            this.type = type;
        }

		/**
		 * Does nothing unless READY. The AsyncDownloadTask is built once per request cycle, keyed
		 * with the device's Android ID, salted with the user id, marked secured and given the
		 * media key as referer.
		 */
		public void start()
		{
        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> start() :index: " + index + ", id: " + id + ", taskStatus: " + status);

			if(this.status != TASK_STATUS_READY){
				Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >>> start return");
				return;
        	}
			
			// A task held back here stays READY, so a later scan by startNextDownloadTask can
			// start it.
			if(!leftByUser && hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS) ){
				Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >>> start waiting return");
	        	return;
	        }
	        
	        if(request == null) {
	    		
	    		Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> start() :task == null");
	    		
	    		request = new AsyncDownloadTask(this.url, this.localPath, this.handler);
	        	request.setKey(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	        	request.setSalt(StarplayerApplication.getAuthInfo().getUserId());
	        	request.setSecured(true);
	        	request.setReferer(mediaKey);
	        }

	        request.setTaskType(type);
	        

	        boolean taskExecutable = false;

	        if(type.equalsIgnoreCase(DownloadTask.TASK_TYPE_DOWNLOAD)) {
	        	
	        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> start() >> fileSize: " + fileSize);
	        	
		        // A download runs only when its known size is below free storage. For example, 500
		        // MB with 300 MB free shows the no-space dialog and cancels every task instead of
		        // starting.
		        if(fileSize < StarplayerApplication.getAvailableStorageSize()) {  
		        	
		        	taskExecutable = true;
		        	
		        	// A code 2 message without bytes switches the row to downloading before any
		        	// data arrives.
		        	handler.sendMessage(Message.obtain(handler, 2));
		        	
		            acquireWakeLock();
		        }
		        else {
		        	
		            DialogHelper.showDialog(ActivityDownloadList.this, 
		            		true, 
		            		R.string.msg_title_no_available_size, 
		            		R.string.msg_no_available_size, 
		            		null, false, null);
		            
		            cancelAllDownloadTasks();
		        }
	        }
	        else {
	            
	        	Logger.log(logEnabled, "ActivityDownloadList", "ISNOT TASK_TYPE_DOWNLOAD");
	        	
	            taskExecutable = true;
	        }
	        	
	        if(taskExecutable){
	        	
	        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >>> start :index: " + index);
	        	// Status becomes PROGRESS before the request runs. The thread-pool executor lets
	        	// it run beside other AsyncTasks instead of waiting in the serial queue.
	        	status = TASK_STATUS_PROGRESS;
	        	request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	
	        }
		}
		
        public void startAndRefreshCell()
        {
        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> startAndRefreshCell()");
            
        	start();
            
            if(adapter != null)refreshRow(index);
        }
        
        /**
         * Only sends the begin event when no request exists. The transfer itself starts in
         * DownloadBeginHandler once the server agrees.
         */
        public void startRequest()
        {
        	Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask >> startRequest()");
        	
        	if(request == null){
        		new AppEventCtrl(ActivityDownloadList.this)
    			.downloadBeginContent(
    					id, url, createBeginHandler(this), null, groupName);
        	}
        }
        
        /**
         * index must match the row position, and handler must be built with that same index, so
         * messages and the task refer to one row.
         */
        public DownloadTask(ActivityDownloadList owner, int index, String id, 
        					String url, String mediaKey, String localPath,
        					DownloadTaskHandler handler, String groupName)
        {
            Logger.log(logEnabled, "ActivityDownloadList", "DownloadTask(...)");        	        	

            this.owner = owner;
            this.index = index;
            this.id = id;
            this.url = url;
            this.mediaKey = mediaKey;
            this.localPath = localPath;
            this.handler = handler;
            this.groupName = groupName;
            
        }
    }
    
    /**
     * Gesture 3 leads to settings and gesture 4 to the lecture list, each through the same
     * downloading prompt as the menu buttons.
     */
    @Override
    public void onCustomGesture(int gesture, float start_x, float start_y, float end_x, float end_y)
    {
    	super.onCustomGesture(gesture,  start_x,  start_y, end_x, end_y);

    	switch(gesture)
    	{
    		case 3:
    			openSettingsOrPrompt();
    			break;
    			
    		case 4:
    			openLectureOrPrompt();
    			break;
    	}
    }

	@Override
    public void finish()
    {
    	Logger.log(logEnabled, "ActivityDownloadList", "finish");
    	super.finish();
    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
	
	@Override
	public void finishActivity(int requestCode)
	{
		Logger.log(logEnabled, "ActivityDownloadList", "finishActivity("+requestCode+")");
    	super.finishActivity(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.log(logEnabled, "ActivityDownloadList", "onActivityResult("+requestCode+", "+resultCode+", "+data);
    	super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back closes the screen only when the current intent carries cp_selected true; otherwise the
	 * press is consumed and nothing happens. showSiteLogo, run at the end of onResume, resets that
	 * extra to false.
	 */
	@Override
	public void onBackPressed()
	{
		boolean fromSitePress = getIntent().getBooleanExtra("cp_selected", false); 
		if(fromSitePress == true)
		{
			finish();
			return;
		}
	}
	
    /**
     * Only the buttons are wired here; the lists and adapter are built in onResume. The download
     * tab button is disabled and drawn in its on state because this is that screen. The edit
     * toolbar starts hidden, and Download Selected and Delete Selected start disabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.log(logEnabled, "ActivityDownloadList", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_download);
        ImageButton homeBtn = (ImageButton) findViewById(R.id.menu_btn_home);
        homeBtn.setOnClickListener(createHomeListener());
        ImageButton lectureBtn = (ImageButton) findViewById(R.id.menu_btn_lecture);
        lectureBtn.setOnClickListener(createLectureListener());
        ImageButton downloadBtn = (ImageButton) findViewById(R.id.menu_btn_download);
        downloadBtn.setEnabled(false);
        downloadBtn.setImageResource(R.drawable.menu_btn_download_on);
        ImageButton settingBtn = (ImageButton) findViewById(R.id.menu_btn_setting);
        settingBtn.setOnClickListener(createSettingsListener());
        ImageButton helpBtn = (ImageButton) findViewById(R.id.menu_btn_help);
        helpBtn.setOnClickListener(createHelpListener());
        
        editButton = (ImageButton) findViewById(R.id.download_list_btn_edit);
        editButton.setOnClickListener(createEditListener());
        doneButton = (ImageButton) findViewById(R.id.download_list_btn_done);
        doneButton.setOnClickListener(createEditDoneListener());
        findViewById(R.id.download_list_edit_mode_toolbar).setVisibility(View.INVISIBLE);
        ImageButton selectAllButton = (ImageButton) findViewById(R.id.download_list_btn_select_all);
        selectAllButton.setOnClickListener(createSelectAllListener());
        ImageButton downloadButton = (ImageButton) findViewById(R.id.download_list_btn_download_selected);
        downloadButton.setOnClickListener(createDownloadSelectedListener());
        downloadButton.setEnabled(false);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.download_list_btn_delete_selected);
        deleteButton.setOnClickListener(createDeleteSelectedListener());
        deleteButton.setEnabled(false);
        ImageButton cancelButton = (ImageButton) findViewById(R.id.download_list_btn_download_cancel);
        cancelButton.setOnClickListener(createCancelDownloadListener());        
    }
    
    @Override
    protected void onDestroy()
    {
        Logger.log(logEnabled, "ActivityDownloadList", "onDestroy");
        super.onDestroy();
    }
    
    @Override
	protected void onNewIntent(Intent intent)
	{
		Logger.log(logEnabled, "ActivityDownloadList", "onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);
	}
    
    @Override
    protected void onPause()
    {
        Logger.log(logEnabled, "ActivityDownloadList", "onPause");
        
        AccountInfo info = StarplayerApplication.getAuthInfo();
        if(info != null && adapter != null){
        
	        // Unless the user left through onUserLeaveHint, pausing cancels all downloads and
	        // clears the queue. After such a leave, downloads keep running and only edit mode is
	        // closed. Nothing happens when no login exists or onResume has not built the list.
	        if(!leftByUser){
	        	
	        	cancelAllDownloadTasks();
	        	pendingItems.clear();
	            if(adapter.isEditMode()){setEditMode(false);}
	            releaseWakeLock();
	            
	        }else{
	        	if(adapter.isEditMode()){setEditMode(false);}
	        }
        }
        
        super.onPause();
    }
    
    @Override
    protected void onRestart()
    {
        Logger.log(logEnabled, "ActivityDownloadList", "onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        Logger.log(logEnabled, "ActivityDownloadList", "onResume");
        // Tablets are locked to landscape before the screen resumes.
        if(DeviceUtils.isTablet(this)){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        super.onResume();
        StarplayerApplication.setIntent(getIntent());
        // Back on screen, so a later pause cancels downloads again.
        leftByUser = false;

        // Stops without building rows when the external storage check fails.
        if(!StarplayerApplication.checkExternalStorage(this))return;
        
        AccountInfo info = StarplayerApplication.getAuthInfo();
        // Without login info a dialog is shown whose button leads to the site list and closes this
        // screen; no rows are built.
        if(info == null){
        	DialogHelper.showDialog(this, 
        			true, 
        			getString(R.string.msg_title_err_ext_call), 
        			getString(R.string.msg_err_license_ext), 
        			new OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {							
	        	    		openSiteList();
	        	    		finish();
						}
        	}, 
        	false, 
        	null);
        			 	
            return;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen-dim lock is created on the first resume and kept, so a lock still held by a
        // running download can be released later. ON_AFTER_RELEASE keeps the screen on a little
        // longer after release.
        if(wakeLock == null)wakeLock = pm.newWakeLock(
        	PowerManager.SCREEN_DIM_WAKE_LOCK
        	| PowerManager.ON_AFTER_RELEASE, "ActivityDownloadList");


        // The completion count in the notification restarts with each resume.
        downloadNotificationCount = 0;
        
        // Records are reloaded and row states rebuilt on every resume, while taskList carries
        // over.
        downloadItems = StarplayerApplication.getAllDownloadedContents(); 
        itemStates = new ArrayList<DownloadItem>();

        if(taskList == null){
        	Logger.log(logEnabled, "ActivityDownloadList", "downloadTaskList == null");
        	taskList = new ArrayList<DownloadTask>();
        }
        Logger.log(logEnabled, "ActivityDownloadList", "downloadTaskList.size(): " + taskList.size());
        if (downloadItems != null)
        {
            // The loop runs over a copy because deleted records are removed from downloadItems
            // inside it.
            for (Content item : new ArrayList<Content>(downloadItems))
            {
                // Rows flagged deleted are purged here, both record and file, and leave
                // downloadItems too, so the three lists stay parallel.
                if(item.isDeleted())
                {
                    ContentRemover remover = new ContentRemover(
                    		StarplayerApplication.getAppContext(), 
                    		info.getUserId(), info.getUserKey());
                    remover.deleteContent(item.getId());
                    remover.close();
                    
                    File file = new File(item.getLocalPath());
                    
                    if (file.exists()) {
                        file.delete();
                    }
                    downloadItems.remove(item);
                    continue;
                }
                DownloadItem itemState = new DownloadItem();
                // The display title is the record title inserted into a format string resource.
                String title = String.format(getString(R.string.view_item_title_sub), item.getTitle());
                itemState.setThumbnailPath(item.getThumbnailPath());
                itemState.setTitle(title);
                long total = item.getDownloadedSize();
                itemState.setProgress(total);
                itemState.setFileSize(item.getTotalSize());
                
                String itemId = item.getId();
                
                itemState.setId(itemId);
                
                // reuse the pending state object for an item already queued
                for (DownloadItem e : pendingItems) {
					// Matching by id reuses the queued object, so the pending flag and the queue
					// entry stay linked to the row after a resume.
					if(e.getId().equals(itemState.getId())) itemState = e;
				}
                
                itemStates.add(itemState);
                
                // Index in the already-filtered downloadItems. Earlier deleted records are gone
                // and later ones come after, so it equals the slot itemStates just received.
                int index = downloadItems.indexOf(item);
                
                Logger.log(logEnabled, "ActivityDownloadList", "item.getId(): " + item.getId() + ", index: " + index);
                                
                // The handler is created with the same index as the task, so its messages address
                // this row.
                DownloadTask task = new DownloadTask(
                		this, index, item.getId(), 
                		item.getUrl(), item.getMediaKey(), item.getLocalPath(), 
                	new DownloadTaskHandler(this, index),
                	item.getGroupName());
                
                
                Logger.log(logEnabled, "ActivityDownloadList", "total: " + total);
                
                // A stored byte count above zero means the size is known, so the task is a plain
                // download. Otherwise it becomes a file-size probe, set READY once it is added
                // below, which starts the probe at once unless something is already in progress.
                if(0 < total){

                	Logger.log(logEnabled, "ActivityDownloadList", "0 < total");
                	
                	task.setFileSize(total);
                	task.setType(DownloadTask.TASK_TYPE_DOWNLOAD);
                }else{
                	
                	task.setType(DownloadTask.TASK_TYPE_FILESIZE);
                }
                
                
                boolean isAdded = false;
                
                if(taskList.size() > 0){
                	for (int i = 0; i < taskList.size(); i++) {
                		DownloadTask linkedTask = taskList.get(i);
                		Logger.log(logEnabled, "ActivityDownloadList", "inTask.index: " + linkedTask.index + 
                				", inTask.id: " + linkedTask.id + ", item.getId(): " + item.getId());
                		
                		if(linkedTask.id.equals(item.getId())){
                			isAdded = true;
                		}
                	}
                }
                
                // A task with the same id from an earlier resume is kept as it is; the new task,
                // with its fresh handler, is discarded before it starts anything.
                if(!isAdded){
                	// 작업큐에 추가한다. 
                	taskList.add(task);  
                	// Only size probes are made READY here; download tasks wait until the user
                	// queues them.
                	if(task.getType() == DownloadTask.TASK_TYPE_FILESIZE)task.setStatus(DownloadTask.TASK_STATUS_READY);
                }
            }
        }

        // The adapter shares the three lists. It sends selection changes to SelectionStateHandler
        // and queue or dequeue requests from rows to itemListener.
        adapter = new DownloadListAdapter(this, itemStates, downloadItems, 
        		taskList, createProgressHandler(), itemListener);
        listView = (ListView) findViewById(R.id.download_list);
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
        
        // With more than one storage volume, the title shows the name of the volume whose path
        // matches the current storage path, ignoring case, so a volume named X gives " |X|". With
        // one volume the label is hidden.
        List<StorageInfo> storageList = StorageManager.getStorageList(this);
        String currentPath = DeviceUtils.getStoragePath(this);
        String currentStorageLabel ="";
        for(int i = 0; i < storageList.size() ; i++) {
            StorageInfo elem = storageList.get(i);
            if(currentPath.equalsIgnoreCase(elem.getPath()))
                currentStorageLabel = elem.getName();
        }

        if(storageList.size()>1) {
            TextView downloadTitle_storage = (TextView)findViewById(R.id.download_list_title_storage);
            downloadTitle_storage.setText(" |"+currentStorageLabel+"|");
        }
        else {
            TextView downloadTitle_storage = (TextView)findViewById(R.id.download_list_title_storage);
            downloadTitle_storage.setVisibility(View.GONE);
        }
        showSiteLogo();
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.log(logEnabled, "ActivityDownloadList", "onSaveInstanceState("+outState+")");
		super.onSaveInstanceState(outState);
	}

	/**
	 * The system calls this before onPause when the user leaves the app, for example with the Home
	 * key, so downloads survive that pause.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		Logger.log(logEnabled, "ActivityDownloadList", "onUserLeaveHint");
		super.onUserLeaveHint();
		leftByUser = true;
	}
	
	/**
	 * Returns the duration metadata parsed as a long. It returns 0 when the value is missing,
	 * empty or not a number, or when the retriever throws.
	 */
	private long readDuration(FFmpegMediaMetadataRetriever retriever) {
		long time = 0;
		try {
			String strDuration = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
			
			Logger.log(logEnabled, "ActivityDownloadList", "strDuration: " + strDuration);
			
			if(strDuration != null && strDuration.length() > 0){
				time= Long.parseLong(strDuration);
			}
			
		} catch (NumberFormatException e) {
			Logger.logError(logEnabled, "ActivityDownloadList", e);
		}catch (Exception e) {
			Logger.logError(logEnabled, "ActivityDownloadList", e);
		}
		
		return time;
	}
	
	private Handler createBeginHandler(ActivityDownloadList.DownloadTask task)
	{
		return new DownloadBeginHandler(task);
	}
	
	private Handler createEndHandler(Context context, String itemId)
	{
		return new DownloadEndHandler(context, itemId);
	}
	
	/**
	 * Walks rows by index and deletes each checked row's record. Only after a successful delete
	 * are the three entries removed and i stepped back, so the row that shifted into slot i is not
	 * skipped. With rows A checked and B: A goes at i=0, i drops to -1 and returns to 0, and B is
	 * examined at 0.
	 */
	private View.OnClickListener createDeleteSelectedListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log(logEnabled, "ActivityDownloadList", "genEditBtnDeleteSelectedClickListener >> onClick()");
								
				for(int i=0; i<itemStates.size(); i++) {

					if(itemStates.get(i).isChecked()) {
						
						AccountInfo info = StarplayerApplication.getAuthInfo();
							
						ContentRemover remover = new ContentRemover(
								StarplayerApplication.getAppContext(), 
									info.getUserId(), info.getUserKey());
							
						if(remover.deleteContent(downloadItems.get(i).getId())) {
							downloadItems.remove(i);
							taskList.remove(i);
							itemStates.remove(i);
							i--;
						}
						
						remover.close();
						
					}else{
						// Unchecked rows take their current slot as index at once; reindexTasks
						// afterwards also updates handler positions.
						taskList.get(i).setIndex(i);
					}
				}					
				reindexTasks();
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Cancels each checked row's task with a code 3 message when a request exists, then restores
	 * the toolbar buttons.
	 */
	private View.OnClickListener createCancelDownloadListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Logger.log(logEnabled, "ActivityDownloadList", "genEditBtnDownloadCancelClickListener >> onClick()");
				
				for(int i=0; i<itemStates.size(); i++) {
					if(itemStates.get(i).isChecked()){
						taskList.get(i).cancel(true);						
					}
				}

				restoreDownloadToolbar();
			}
		};
	}
	
	private View.OnClickListener createDownloadSelectedListener()
	{
		return new View.OnClickListener() {
			
			// Swaps Download Selected for Cancel and locks selection. Every checked row moves into
			// the pending queue in list order and is unchecked, then the queue head is started.
			private void startDownload() {
				
				Logger.log(logEnabled, "ActivityDownloadList", "genEditBtnDownloadSelectedClickListener >> startDownload()");
				
				findViewById(R.id.download_list_btn_download_selected).setVisibility(View.GONE);
				findViewById(R.id.download_list_btn_download_cancel).setVisibility(View.VISIBLE);
				findViewById(R.id.download_list_btn_select_all).setEnabled(false);
				findViewById(R.id.download_list_btn_delete_selected).setEnabled(false);
				adapter.setCheckboxDisabled(true);
				
				for(int i = 0; i<itemStates.size(); ++i) {
					
					DownloadItem item = itemStates.get(i);

					if(item.isChecked()){
						addPending(item);
						item.setChecked(false);
					}						
				}
				startNextPending();
			}
			
			@Override
			public void onClick(View arg0) {
				
				Logger.log(logEnabled, "ActivityDownloadList", "genEditBtnDownloadSelectedClickListener >> onClick()");
				
		    	// With no network connection only an error dialog appears.
		    	if(!StarplayerApplication.isNetworkConnected()) {
		    		
		    		DialogHelper.showDialog(ActivityDownloadList.this, 
		    		true, 
		    		R.string.msg_title_err_connect, 
		    		R.string.msg_err_connect_not, 
		    		null, false, null);
		    		
		    		return;
		    	}
		    	
		    	// Wi-Fi, or mobile data allowed in settings, starts at once. Otherwise a warning
		    	// dialog starts the download only when confirmed.
		    	if(StarplayerApplication.isWifiConnected() || 
		    			DeviceUtils.isMobileDataAllowed(ActivityDownloadList.this)){
		    		
		    		startDownload();
		    	
				} else {
				
					DialogHelper.showDialog(ActivityDownloadList.this, 
							false, 
							R.string.msg_title_warn_net_mobile,
							R.string.msg_warn_net_mobile_download, 
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									startDownload();
								}
	    			}, 
	    			true, 
	    			null);
		    	}
		    	
			}
		};
	}
	
	private View.OnClickListener createSelectAllListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log(logEnabled, "ActivityDownloadList", "genEditBtnSelectAllClickListener >> onClick()");
				
				// Each press flips the flag. Rows whose status is done keep their check state, and
				// both action buttons follow the flag even if no row changed.
				allSelected = !allSelected;

				for(int i=0; i<itemStates.size(); i++) {
					if(!downloadItems.get(i).getDownloadStatus().equals("done")) {
						itemStates.get(i).setChecked(allSelected);
					}
				}

				adapter.notifyDataSetChanged();
				findViewById(R.id.download_list_btn_download_selected).setEnabled(allSelected);
				findViewById(R.id.download_list_btn_delete_selected).setEnabled(allSelected);
			}
		};
	}
	
	private View.OnClickListener createHelpListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(logEnabled, "ActivityDownloadList", "genMenuBtnSettingClickListener >>> onClick");
                // With a task in progress the user must confirm a warning first. On either path
                // all tasks are cancelled before help opens.
                if (hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS)) {
                    DialogHelper.showDialog(ActivityDownloadList.this, false, null, getString(R.string.msg_alert_downloading), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	cancelAllDownloadTasks();
                            openHelp();
                        }
                    }, true, null);
                } else {
                	cancelAllDownloadTasks();
                    openHelp();
                }
            }
        };
    }
	
	private void openHelp()
	{
		Logger.log(logEnabled, "ActivityDownloadList", "gotoActivityHelp");
		Intent i = new Intent(this, ActivityHelp.class);
        startActivity(i);
	}

	 private View.OnClickListener createHomeListener() {
		        return new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                Logger.log(logEnabled, "ActivityDownloadList", "genMenuBtnHomeClickListener >>> onClick");
		                // Same confirm-then-cancel pattern as help, leading to the site list.
		                if (hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS)) {
		                    DialogHelper.showDialog(ActivityDownloadList.this, false, null, getString(R.string.msg_alert_downloading), new OnClickListener() {

		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	cancelAllDownloadTasks();
		                            openSiteList();
		                        }
		                    }, true, null);
		                } else {
		                	cancelAllDownloadTasks();
		                    openSiteList();
		                }
		            }
		        };
	 }
	 
	 /**
	  * CLEAR_TOP plus finish leaves the site list on top with this screen closed.
	  */
	 private void openSiteList()
	 {
		Logger.log(logEnabled, "ActivityDownloadList", "gotoActivitySiteList");
		Intent i = new Intent(this, ActivitySiteList.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
	}
	
	private View.OnClickListener createLectureListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(logEnabled, "ActivityDownloadList", "genMenuBtnLectureClickListener >>> onClick");
                openLectureOrPrompt();
            }
        };
    }
	
	private void openLectureOrPrompt()
	{
		// Shared by the lecture button and gesture 4: confirm if downloading, then cancel all
		// tasks and open the lecture list.
		if (hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS)) 
		{
            DialogHelper.showDialog(ActivityDownloadList.this, false, null, getString(R.string.msg_alert_downloading), new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	cancelAllDownloadTasks();
                    openLectureList();
                }
            }, true, null);
            
        }	
		else
		{
			cancelAllDownloadTasks();
			openLectureList();
		}
	}
	
	private void openLectureList()
	{
		Logger.log(logEnabled, "ActivityDownloadList", "gotoActivityLectureList");
		Intent i = new Intent(this, ActivityLectureList.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	private View.OnClickListener createSettingsListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(logEnabled, "ActivityDownloadList", "genMenuBtnSettingClickListener >>> onClick");
                openSettingsOrPrompt();
            }
        };
    }
	
	private void openSettingsOrPrompt()
	{
		// Shared by the settings button and gesture 3, with the same confirm-then-cancel flow.
		if (hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS)) {
            DialogHelper.showDialog(ActivityDownloadList.this, false, null, getString(R.string.msg_alert_downloading), new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	cancelAllDownloadTasks();
                    openSettings();
                }
            }, true, null);
            
        }	else {
				cancelAllDownloadTasks();
				openSettings();
			} 
	}
	
	private void openSettings()
	{
		Logger.log(logEnabled, "ActivityDownloadList", "gotoActivitySetting");
		Intent i = new Intent(this, ActivitySetting.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Returns false for a null or empty task list; otherwise true as soon as one task has the
	 * status.
	 */
	private boolean hasTaskWithStatus(int status)
	{
	      if (taskList != null) {
	          for (int i = 0; i < taskList.size(); i++) {
	            if (taskList.get(i).getStatus() == status)
	                return true;
	          }
	        return false;
	      }
	      return false;
	}
	
	/**
	 * Size probes are ignored, so a running probe does not block the pending queue; only download
	 * tasks that are READY or in progress do.
	 */
	private boolean hasActiveDownload() {
		
        for (DownloadTask task : taskList) {
            if (task.getType().equals(DownloadTask.TASK_TYPE_DOWNLOAD) 
            		&& (task.getStatus() == DownloadTask.TASK_STATUS_READY 
            		|| task.getStatus() == DownloadTask.TASK_STATUS_PROGRESS)) {
                return true;
            }
        }
        
        return false;
    }
	
	private Handler createProgressHandler()
	{
		return new SelectionStateHandler(this);
	}
	
	/**
	 * Message code that SelectionStateHandler reacts to.
	 */
	public static final int UI_EVENT_SET_VIEW_STATE = 1000;
	
	
	/**
	 * Grabs one frame and writes it as PNG, scaled to 140 px wide with the aspect ratio kept: a
	 * 1280×720 frame gives ratio 0.5625 and height (int) 78.75 = 78. Returns false when no frame
	 * is read or writing fails.
	 */
	private boolean saveThumbnail(FFmpegMediaMetadataRetriever retriever, String pathThumbnail) {
		
		Logger.log(logEnabled, "ActivityDownloadList", "makeThumbnailWithFFmpegMediaMetaRetriever");
		
		Bitmap bitmap = null;
		boolean saved = false;
        try {
        	// frame at 12 seconds (time in microseconds)
            bitmap = retriever.getFrameAtTime(12000000, 3);
        } catch (Exception e) {
        	Logger.logError(logEnabled, "ActivityDownloadList", e);
		}
        if (bitmap == null)
        {
        	return false;
        }
        
		int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        int scaledWidth = 140;
        float ratio = (float) height / width;
        
        int scaledHeight = (int) (scaledWidth * ratio);
        bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        
        File fileThumb = new File(pathThumbnail);
        try {
			FileOutputStream os = new FileOutputStream(fileThumb);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();
			saved = true;
		} catch(IOException e) {
        	Logger.logError(logEnabled, "ActivityDownloadList", e);
		}
        
		return saved;
	}
	
	/**
	 * Runs on its own thread. It derives the thumbnail path from the file name and reads duration
	 * and a frame. The file is read directly when the DRM flag is off, and otherwise through a
	 * loopback HTTP server. Tiny thumbnails are discarded and the duration is stored.
	 */
	private class GenContentInfoThread implements Runnable
	{
		protected Context context = null;
		protected String userId = null;
		protected String userKey = null;
		protected String itemId = null;
		protected String filePath = null;
		protected String thumbnailDir = null;
		protected Thread thread = null;
		protected Handler handler = null;
		
		public GenContentInfoThread(Context context, 
				String userId, String userKey, 
				String itemId, String filePath,
				String thumbnailDir, Handler  handler)
		{
		    Logger.log(logEnabled, "ActivityDownloadList", "GenContentInfoThread()");
		    
			this.context = context;
			this.userId = userId;
			this.userKey = userKey;
			this.itemId = itemId;
			this.filePath = filePath;
			this.thumbnailDir = thumbnailDir;
			this.handler = handler;
		}
		
		public void start()
		{
            Logger.log(logEnabled, "ActivityDownloadList", "GenContentInfoThread.start()");
            thread = new Thread(this);
            thread.start();
		}

		@SuppressLint("NewApi")
		private void genContentInfo(Context context, String userId, String userKey
                , String itemId, String filePath)
        {
            Logger.log(logEnabled, "ActivityDownloadList", "GenContentInfoThread.genContentInfo()");
            
            String pathThumbnail = null;
            long time = 0;
            
            Uri uri = Uri.fromFile(new File(filePath));
            
            // Only names ending in con get a thumbnail path: 123.con becomes
            // <thumbnailDir>/123.png, and an mp3 gets none. replace changes every occurrence of
            // con in the name.
            if (uri.getLastPathSegment().endsWith("con")) {
                String strThumb = uri.getLastPathSegment().replace("con", "png");
                pathThumbnail = thumbnailDir +"/"+ strThumb;
            }
            
            if (!AsyncDownloadTask.drmContent) 
            {
            	// decryptFile is called before the retriever reads the path, and encryptFile after
            	// the finally block.
            	ActivityVideoPlayer.decryptFile(filePath);
            	
            	FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            	try {	
            		
            		Logger.log(logEnabled, "ActivityDownloadList", "filePath: " + filePath);
            		Logger.log(logEnabled, "ActivityDownloadList", "pathThumbnail: " + pathThumbnail);
            		
                	retriever.setDataSource( filePath );
                	time = readDuration(retriever);
                	Logger.log(logEnabled, "ActivityDownloadList", "time: " + time);                	
                	if(pathThumbnail != null){
                		saveThumbnail(retriever, pathThumbnail);
                	}
        		} catch (Exception e) {
        			Logger.logError(logEnabled, "ActivityDownloadList", e);
        		} finally {
        			retriever.release();
        			// The finishing message is sent even when reading fails, so the download queue
        			// still advances.
        			handler.sendEmptyMessage(0);
        		}
            	ActivityVideoPlayer.encryptFile(filePath);
            }
            else 
            {	
            	// serve the file through a local web server so the retriever can read it
            	String localFilePath;
            	String fileName = "";
            	String localPath = "";
            	
            	// A path like /a/b/1.con gives fileName 1.con and a document root of /a/b/.
            	String[] file_parts = filePath.split("/");
            	
            	if(file_parts.length > 0){
            		fileName = file_parts[file_parts.length - 1]; 
                	
                	localPath = filePath.replace(fileName, "").trim();
                	
                	Logger.log(logEnabled, "ActivityDownloadList", "contentName: " + fileName);
                	Logger.log(logEnabled, "ActivityDownloadList", "webDocRoot: " + localPath);
            	}
            	
            	int port = LocalWebServer.getAvailablePort();
            	
            	Logger.log(logEnabled, "ActivityDownloadList", "filePath: " + "http://127.0.0.1:" + port + "/" + fileName);
            	
            	localFilePath = "http://127.0.0.1:" + port + "/" + fileName;
            	
            	File docRoot = new File(localPath);
                
                ArrayList<File> wwwRoots = new ArrayList<File>();
                wwwRoots.add(docRoot);
                
                // The new server replaces the activity field; if it reports running it is stopped
                // and started again.
                localWebServer = new LocalWebServer("127.0.0.1", port, wwwRoots, false);

                try 
                {
                	if(localWebServer.isRunning()) 
                	{
                		localWebServer.stop();
                		localWebServer.start();
                	} 
                	else 
                	{
                		localWebServer.start();
                	}
                } 
                catch (IOException e) 
                {
                	Logger.logWarn(logEnabled, "ActivityDownloadList", "localWebServer.start() Error: " + e);
                }
            	
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            	try {
            		
            		Logger.log(logEnabled, "ActivityDownloadList", "filePath: " + localFilePath);
            		Logger.log(logEnabled, "ActivityDownloadList", "pathThumbnail: " + pathThumbnail);
            		
                	retriever.setDataSource( localFilePath );
                	time = readDuration(retriever);
                	Logger.log(logEnabled, "ActivityDownloadList", "time: " + time);                	
                	if(pathThumbnail != null){
                		saveThumbnail(retriever, pathThumbnail);
                	}
        		} catch (Exception e) {
        			Logger.logError(logEnabled, "ActivityDownloadList", e);
        		} finally {
        			// The server is stopped in finally, so it does not outlive a failed read.
        			retriever.release();
        			if (localWebServer != null) {
                		localWebServer.stop();
                	}
                	handler.sendEmptyMessage(0);
        		}
            }
            
            if (pathThumbnail != null) {
                File thumbnailFile = new File(pathThumbnail);
                if (thumbnailFile.exists()) {
                    if (thumbnailFile.length() < 1536) // 1.5 KB is minimum size
                        thumbnailFile.delete();
                }
            }
            
            // The duration is stored even when it is 0 after a failed read.
            ContentRemover remover = new ContentRemover(context, userId, userKey);
            remover.updateDuration(itemId, time);
            remover.close();
        }
		
		@Override
		public void run()
		{
			Logger.log(logEnabled, "ActivityDownloadList", "GenContentInfoThread.run()");
			genContentInfo(context, userId, userKey, itemId, filePath);
		}
		
	}
    
    /**
     * onQueued starts the queue only when it was empty before, so a second queued row waits its
     * turn. onDequeued drops the item if present, unflags it and redraws.
     */
    private DownloadController itemListener = new DownloadController()
    {
    	@Override
    	public void onQueued(DownloadItem item){
    		
    		boolean needStart = pendingItems.size() == 0;
    		
    		addPending(item);
    		
    		if(needStart){
    			startNextPending();
    		}
    	}
    	
    	@Override
		public void onDequeued(DownloadItem item)
		{
			int idx = pendingItems.indexOf(item);
			
			if(idx > -1){
				
				pendingItems.remove(idx);
				item.setPending(false);
			}
			
			notifyAdapter();
		}
    	
    };  
    
	/**
	 * Re-binds only the on-screen child for this position by offsetting with the first visible
	 * position, e.g. position 7 with first visible 5 uses child 2. Off-screen positions pass a
	 * null view to getView.
	 */
	private void refreshRow(int position)
	{
	    View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
	    adapter.getView(position, view, listView);
	}
	
	private void acquireWakeLock()
	{
	    // The isHeld check keeps repeated starts from stacking acquisitions on the
	    // reference-counted lock.
	    if(!wakeLock.isHeld()) {
	        wakeLock.acquire();
	    }
	}
	
	private void releaseWakeLock()
	{
		// The lock is released only when no task is in progress, so one finished download does not
		// drop it while another runs.
		if(!hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS)) {
			if(wakeLock.isHeld())wakeLock.release();
		}
	}
		
	/**
	 * Returns while the queue is empty or a download task is READY or running. Leaving edit mode
	 * first unchecks every row. If the head is not found in itemStates it stays queued and nothing
	 * starts. Otherwise its task is forced to download type and set READY, which sends the begin
	 * event.
	 */
	public void startNextPending()
	{
		if (pendingItems.size() <= 0 || hasActiveDownload())
			return;
		
		if(doneButton.getVisibility() == View.VISIBLE){
			setEditMode(false);
		}
		
		int idx = itemStates.indexOf(pendingItems.get(0));
		if (idx < 0)
			return;
		pendingItems.get(0).setPending(false);

		DownloadTask task = taskList.get(idx);
		task.setType(DownloadTask.TASK_TYPE_DOWNLOAD);
		task.setStatus(DownloadTask.TASK_STATUS_READY);
		
		pendingItems.remove(0);
	}
	
    /**
     * Undoes startDownload's toolbar changes and re-enables Done.
     */
    private void restoreDownloadToolbar()
    {
    	findViewById(R.id.download_list_btn_download_selected).setVisibility(View.VISIBLE);
		findViewById(R.id.download_list_btn_download_cancel).setVisibility(View.GONE);
		findViewById(R.id.download_list_btn_select_all).setEnabled(true);
		findViewById(R.id.download_list_btn_delete_selected).setEnabled(true);
		adapter.setCheckboxDisabled(false);
		doneButton.setEnabled(true);
    }
    
    /**
     * True hides Edit, shows Done and fades the toolbar in. It adds 38 dp of bottom list padding
     * so the toolbar does not cover rows; at density 2.0 that is 76 px. False reverses this,
     * resets allSelected, unchecks every row and restores the toolbar buttons.
     */
    private void setEditMode(boolean state)
    {    	
    	
    	int btnVis = editButton.getVisibility();
    	if(state){
    		
    		if(btnVis == View.VISIBLE)editButton.setVisibility(View.GONE);
    		if(doneButton.getVisibility() != View.VISIBLE)doneButton.setVisibility(View.VISIBLE);
    	
    		float paddingF = 38;
        	float scale = this.getResources().getDisplayMetrics().density;
        	int padding = (int) (paddingF * scale);
        	
        	listView.setPadding(0, 0, 0, padding);
        	
        	View toolBar = findViewById(R.id.download_list_edit_mode_toolbar);
        	toolBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        	toolBar.setVisibility(View.VISIBLE);    		
    	}else{

        	if(btnVis != View.VISIBLE)editButton.setVisibility(View.VISIBLE);
    		if(doneButton.getVisibility() == View.VISIBLE)doneButton.setVisibility(View.GONE);
        	
    		allSelected = false;
    		
    		for (DownloadItem item : itemStates) {
    			item.setChecked(allSelected);
            }
    		
    		findViewById(R.id.download_list_btn_download_selected).setEnabled(false);
    		findViewById(R.id.download_list_btn_download_selected).setVisibility(View.VISIBLE);
    		findViewById(R.id.download_list_btn_delete_selected).setEnabled(false);
    		findViewById(R.id.download_list_btn_download_cancel).setVisibility(View.GONE);
    		findViewById(R.id.download_list_btn_select_all).setEnabled(true);
    		adapter.setCheckboxDisabled(false);
    		listView.setPadding(0, 0, 0, 0);
        	
        	View toolBar = findViewById(R.id.download_list_edit_mode_toolbar);
        	toolBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        	toolBar.setVisibility(View.INVISIBLE);    		
    	}
    	
    	adapter.setEditMode(state);
    	adapter.notifyDataSetChanged();
    }
    
    private View.OnClickListener createEditDoneListener()
    {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				Logger.log(logEnabled, "ActivityDownloadList", "genTopBtnEditDoneClickListener >> onClick()");

				setEditMode(false);
				
			}
		};
    }
    
    /**
     * Edit mode is refused while anything is downloading or queued. Confirming the warning cancels
     * all tasks but does not enter edit mode, so Edit must be pressed again. Otherwise READY tasks
     * are cleared before edit mode opens.
     */
    private View.OnClickListener createEditListener()
    {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				Logger.log(logEnabled, "ActivityDownloadList", "genTopBtnEditClickListener >> onClick()");

				if(hasTaskWithStatus(DownloadTask.TASK_STATUS_PROGRESS) || 
						pendingItems.size() > 0){
					
					DialogHelper.showDialog(ActivityDownloadList.this, 
							false, 
							null, 
							getString(R.string.msg_alert_downloading), 
							new OnClickListener() {

						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            cancelAllDownloadTasks();
						        }
					}, true, null);
		            
					return;
				}
				
				cancelAllDownloadTasks();
				
				setEditMode(true);
				
			}
		};
    }
    
    /**
     * Starts the first READY task in list order and only that one. A download type goes through
     * the begin event, and a probe starts directly.
     */
    private void startNextDownloadTask()
    {
    	Logger.log(logEnabled, "ActivityDownloadList", "startNextDownloadTask()");
    	
    	if(downloadItems == null || taskList == null){
    		return;
    	}
    	
    	for(int i=0; i< taskList.size(); i++)
    	{
    		DownloadTask task = taskList.get(i); 
    		
    		if(task.getStatus() == DownloadTask.TASK_STATUS_READY){

    			if(task.getType() == DownloadTask.TASK_TYPE_DOWNLOAD){
    				task.startRequest();
    				return;
    			}else{
    				task.start();
    				return;
    			}
    			
    		}
    	}
    }
    
    /**
     * Expects taskList to be at least as long as itemStates. Each task's index and its handler's
     * position become its list slot: after row 1 of 4 is removed, the tasks formerly at 2 and 3
     * get 1 and 2.
     */
    private void reindexTasks()
    {
    	for (int i = 0; i < itemStates.size(); i++) {
        	
        	DownloadTask task = taskList.get(i);
        	
        	task.index = i;
        	task.handler.position = i;
        }
    }
    
    /**
     * Shows the site logo overlay for one second and then fades it out. This happens only when the
     * intent has cp_selected true and the stored logo file exists. Resetting the extra to false
     * makes later resumes skip the overlay.
     */
    private void showSiteLogo()
    {
    	boolean cp_selected = getIntent().getBooleanExtra("cp_selected", false);
        
        FrameLayout layoutSiteLoading = (FrameLayout)findViewById(R.id.site_loading);
        
        boolean showLogo = false;
        if(cp_selected)
        {
        	getIntent().putExtra("cp_selected", false);
        	
        	ImageView siteLogo = (ImageView)findViewById(R.id.site_logo);
        	
        	AccountInfo ai = StarplayerApplication.getAuthInfo();
        	String logoImagePath = ai.getLogoPath();
        	
        	if(logoImagePath != null && logoImagePath.length() > 0)
        	{
	        	File file = new File(logoImagePath);
	        	
	        	if(file.exists())
	        	{
	        		siteLogo.setImageURI(Uri.fromFile(file));
	        		showLogo = true;
	        	}	        	
        	}
        }
        
        if(showLogo)
        {
	        layoutSiteLoading.setVisibility(View.VISIBLE);
	        new Handler().postDelayed(new Runnable() {  
	            @Override
	            public void run() {
	            	FrameLayout layoutSiteLoading = (FrameLayout)findViewById(R.id.site_loading);
	            	layoutSiteLoading.startAnimation(AnimationUtils.loadAnimation(ActivityDownloadList.this, android.R.anim.fade_out));
	            	layoutSiteLoading.setVisibility(View.GONE);
	            }
	        }, 1000L);
        }
        else
        {
        	layoutSiteLoading.setVisibility(View.GONE);
        }
    }   
    
    /**
     * The record is deleted first, and the three lists change only if that succeeds; later tasks
     * then get their index and handler position shifted down by one. With start true, the next
     * READY task is started.
     */
    private void removeItem(int idx, boolean start)
	{		
		String id = downloadItems.get(idx).getId();
        AccountInfo ai = StarplayerApplication.getAuthInfo();
    	ContentRemover remover = new ContentRemover(
    			StarplayerApplication.getAppContext(), ai.getUserId(), ai.getUserKey());
        if(remover.deleteContent(id)){
        	
        	downloadItems.remove(idx);
        	
        	itemStates.remove(idx);
        	taskList.remove(idx);
        	
        	// The bound uses downloadItems, already shrunk by one, so it matches taskList's new
        	// length.
        	for(int i = idx; i < downloadItems.size(); i++){
        		
        		taskList.get(i).setIndex(i);
        		taskList.get(i).handler.position = i;
        	}
        	
        	adapter.notifyDataSetChanged();	         
        }
        remover.close();
        
        // Callers pass false when they advance the pending queue themselves.
        if(start){
        	startNextDownloadTask();
        }
        
	}
}
