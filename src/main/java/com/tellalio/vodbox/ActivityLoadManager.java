package com.tellalio.vodbox;

import model.AccountInfo;
import model.ActionInfo;
import model.Content;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import app.db.DeviceRegistrar;
import app.download.StringRequestTask;
import app.event.AppEventCtrl;
import app.event.AuthParser;
import app.event.Decoder;
import app.event.DeviceUtils;
import event.ResponseParser;
import app.event.UrlParser;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import permission.PermissionChecker;

import theme.ThemeHelper;

import util.DialogHelper;
import util.Logger;

public class ActivityLoadManager extends Activity {
	/**
	 * Set by AuthLicenseHandler when the server reports status 0, otherwise loaded from
	 * StarplayerApplication in processDataAction, processUrlAction or the offline branch of
	 * handleExtCallData; it is then passed to every BeginAppHandler and NetMobileConfirmListener.
	 */
	private AccountInfo license = null;												// 사용자 라이센스 정보
	/**
	 * Reset and re-read from the "debug" query parameter in handleExtCallData; when true, decoded
	 * JSON is first shown in a DEBUG dialog and processing continues only when that dialog is
	 * clicked.
	 */
	private boolean debugMode = false;
	/**
	 * Set at the start of checkPermissions so that the onResume that follows the system permission
	 * dialog does not ask again; the flow continues from onRequestPermissionsResult instead.
	 */
	private boolean permissionRequested = false;
	
	/**
	 * Receives the answer of AppEventCtrl.beginApp: msg.what 0 carries a list of ResponseItem, and
	 * -1 means the call failed, in which case the action is dispatched without device registration
	 * or a play status report.
	 */
	private static class BeginAppHandler extends Handler {
		protected ActivityLoadManager activity = null;
		protected AccountInfo accountInfo = null;
		protected ActionInfo actionInfo = null;
		
		public BeginAppHandler(ActivityLoadManager activity, AccountInfo accountInfo, ActionInfo actionInfo) {
			this.activity = activity;
			this.accountInfo = accountInfo;
			this.actionInfo = actionInfo;
		}
		
		@Override
		public void handleMessage(Message msg) {
			Logger.log(true, "ActivityLoadManager", "BeginAppEventHandler >>> handleMessage(" + msg.what + "): " + this.actionInfo.getAction());
			
			switch (msg.what) {
			case 0:
				// The cast assumes beginApp delivers a list of ResponseItem in msg.obj for what 0;
				// a list of another type would fail later on get(0).
				List<ResponseParser.ResponseItem> result = (List<ResponseParser.ResponseItem>) msg.obj;
				if (0 < result.size()) {
					ResponseParser.ResponseItem item = result.get(0);
					if (item != null) {
						// Only codes 0 and 2 lead to registration and dispatch; any other code
						// shows the server message, and clicking it finishes the activity. If that
						// message is null, no dialog appears and this message leads nowhere
						// further.
						if (0 == result.get(0).getCode() || 2 == result.get(0).getCode()) {
							this.handleBeginResult(item);
						} else {
							final String message = result.get(0).getMessage();
							if (null != message) {
								DialogHelper.showDialog(this.activity, true, null, 
										message,
										new DialogInterface.OnClickListener() {		// 알림창 클릭시 종료
											@Override
											public void onClick(DialogInterface dialog, int which) {
												BeginAppHandler.this.activity.finish();
											}
										}, 
										false, null);
							}
						}
					} else {
						// A null first item is treated like an empty answer: the action is
						// dispatched directly.
						this.activity.dispatchAction(this.actionInfo);
					}
				} else {
					this.activity.dispatchAction(this.actionInfo);
				}
				break;
			case -1:
				this.activity.dispatchAction(this.actionInfo);
				break;
			}
			
			// Called after the switch so the base Handler still sees every message, including what
			// values not handled above.
			super.handleMessage(msg);
		}
		
		/**
		 * Starts device registration, whose DeviceRegistHandler later calls dispatchAction, and at
		 * the same time reports the play status through a separate DeviceRegistrar. Out-of-range
		 * values are reset before sending: a status outside 0..3 becomes 0. A ratio is kept only
		 * if it is 0 or lies in 0.6..2.0, so 1.5 is sent as is, while 0.5 or 2.5 become 0.
		 */
		public void handleBeginResult(ResponseParser.ResponseItem item) {
			this.activity.registerDevice(this.actionInfo);
			DeviceRegistrar registrar = new DeviceRegistrar(this.activity);

			int playStatus = item.getStatus();
			if (!(playStatus == 0 || playStatus == 1 || playStatus == 2 || playStatus == 3)) {
				playStatus = 0;
			}
			float skipRatio = item.getRatio();
			if (skipRatio != 0.0f && (skipRatio < 0.6f || 2.0f < skipRatio)) {
				skipRatio = 0.0f;
			}
			
			registrar.sendPlayStatus(this.accountInfo.getUserId(), this.accountInfo.getDeviceId(), playStatus, skipRatio);
			// execute sends the request that sendPlayStatus has just configured, so the two calls
			// must stay in this order.
			registrar.execute();
		}
	}

    /**
     * Shared by the fatal dialogs of the external-call path: a click opens the site list and then
     * finishes this activity.
     */
    private DialogInterface.OnClickListener createExitListener() {
    	return new DialogInterface.OnClickListener() {		// 알림창 클릭시 사이트 목록으로 이동 후 종료
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.log(true, "ActivityLoadManager", "onClickListenerGotoCPList");
				ActivityLoadManager.this.gotoSiteList();
				ActivityLoadManager.this.finish();
			}
		};
    }
    
    /**
     * Used only when handleExtCallData finds no network and no user id; the click opens the
     * lecture list instead of the site list.
     */
    private DialogInterface.OnClickListener createLectureListener() {
    	return new DialogInterface.OnClickListener() {		// 알림창 클릭시 강의 목록으로 이동 후 종료
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.log(true, "ActivityLoadManager", "onClickListenerGotoLectureList");
				ActivityLoadManager.this.gotoLectureList();
				ActivityLoadManager.this.finish();
			}
		};
    }
    
	
	/**
	 * Used by gotoPlayer when the license is not valid: the warning dialog is informative only,
	 * and a click still plays the content.
	 */
	private class PlayContentListener implements DialogInterface.OnClickListener {
		protected Content content = null;
		
		public PlayContentListener(Content content) {
			this.content = content;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityLoadManager.this.playContents(this.content);
		}
	}
	
	
	/**
	 * Debug-mode continuation for data fetched through the url parameter: processing resumes in
	 * processUrlAction after the DEBUG dialog is clicked.
	 */
	private class UrlActionParseListener implements DialogInterface.OnClickListener {
		private String jsonData = null;
		private String referer = null;
		private String appName = null;
		
		public UrlActionParseListener(String jsonData, String referer, String appName) {
			Logger.log(true, "ActivityLoadManager", "UrlActionParsePopOnClickListener()");
			this.jsonData = jsonData;
			this.referer = referer;
	    	this.appName = appName;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Logger.log(true, "ActivityLoadManager", "UrlActionParsePopOnClickListener.onClick()");
			ActivityLoadManager.this.processUrlAction(this.jsonData, this.referer, this.appName);
		}	
	};
	
	/**
	 * Debug-mode continuation for inline data: processing resumes in processDataAction, which,
	 * unlike processUrlAction, shows no license dialog.
	 */
	private class DebugDialogListener implements DialogInterface.OnClickListener {
		private String jsonData = null;
		private String referer = null;
		private String appName = null;
		
		public DebugDialogListener(String jsonData, String referer, String appName) {
			this.jsonData = jsonData;
			this.referer = referer;
	    	this.appName = appName;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityLoadManager.this.processDataAction(this.jsonData, this.referer, this.appName);
		}
	};
	
	/**
	 * Receives the answer of AppEventCtrl.registDeviceId. Result code 0 marks the device as
	 * registered and dispatches. Code 1 marks it unregistered and ends with an error dialog. Code
	 * 2 marks it unregistered, deletes stored contents and dispatches, after a dialog if the
	 * server sent a message. Code 3 dispatches directly. What -1 also dispatches.
	 */
	private static class DeviceRegistHandler extends Handler {
		protected ActivityLoadManager activity = null;
		protected ActionInfo actionInfo = null;
		
		public DeviceRegistHandler(ActivityLoadManager activity, ActionInfo action) {
			this.activity = activity;
			this.actionInfo = action;
		}
		
		@Override
		public void handleMessage(Message msg) {
			List<ResponseParser.ResponseItem> result = null;
			
			Logger.log(true, "ActivityLoadManager", "DeviceRegistEventHandler >>> handleMessage(" + msg.what + "): " + this.actionInfo.getAction());
			
			switch (msg.what) {
			case 0:
				result = (List<ResponseParser.ResponseItem>) msg.obj;
				// Only a non-empty list with a non-null first item is examined; an empty list, a
				// null item or a code other than 0..3 ends this message without dispatching.
				if (0 < result.size()) {
					if (null != result.get(0)) {
						switch (result.get(0).getCode()) {
						case 0:			// 기기등록 성공
							StarplayerApplication.registerDeviceId(true);
							this.activity.dispatchAction(this.actionInfo);
							break;
						case 1:			// 기기등록 실패
							StarplayerApplication.registerDeviceId(false);
							String msg1 = result.get(0).getMessage();
							// Falls back to the local resource text when the server sends no
							// message or an empty one.
							if (null == msg1 || 0 >= msg1.length()) {
								msg1 = this.activity.getString(R.string.msg_err_regist_device);
							}
							DialogHelper.showDialog(this.activity, true, 
									this.activity.getString(R.string.msg_title_err_regist_device), 
									msg1, 
									new DialogInterface.OnClickListener() {			// 알림창 클릭시 종료
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DeviceRegistHandler.this.activity.finish();
										}
									}, 
									false, null);
							break;
						case 2:			// 기기강제 해제
							StarplayerApplication.registerDeviceId(false);			// 기기등록 상태 변경
							// Stored contents are removed before the dialog is shown, so they are
							// gone whether or not the user clicks.
							StarplayerApplication.deleteContents(StarplayerApplication.getAuthInfo(), false);
							String msg2 = result.get(0).getMessage();
							if (null != msg2) {
								DialogHelper.showDialog(this.activity, true, 
										this.activity.getString(R.string.setting_title_device_unregist_and_reset), 
										msg2, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												DeviceRegistHandler.this.activity.dispatchAction(DeviceRegistHandler.this.actionInfo);
											}
										}, 
										false, null);
							} else {
								this.activity.dispatchAction(this.actionInfo);
							}
							break;
						case 3:
							this.activity.dispatchAction(this.actionInfo);
							break;
						}
					}
				}
				break;
			case -1:
				this.activity.dispatchAction(this.actionInfo);
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	
	/**
	 * Receives the response to the request for the url query parameter. On success with non-empty
	 * data, the text is decoded to JSON and handed to processUrlAction, or to the DEBUG dialog in
	 * debug mode. Empty data, a decode failure or an unsuccessful request each end in an error
	 * dialog whose click goes to the site list.
	 */
	private static class ContentsInfoHandler extends Handler {
		protected ActivityLoadManager activity = null;
		protected String referer = null;
    	protected String appName = null;
		
		public ContentsInfoHandler(ActivityLoadManager activity, String referer, String appName) {
			this.activity = activity;
			this.referer = referer;
			this.appName = appName;
		}
		
		@Override
		public void handleMessage(Message msg) {
			List<StringRequestTask.StringResult> result = null;
			
			Logger.log(true, "ActivityLoadManager", "genContentsInfoHandler >>> handleMessage");
			
			switch (msg.what) {
			case 1:
				// Only what 1 is handled; the first StringResult holds the single requested URL's
				// outcome.
				result = (List<StringRequestTask.StringResult>) msg.obj;
				Logger.log(true, "ActivityLoadManager", "genContentsInfoHandler >>> result code: " + result.get(0).resultCode);
				Logger.log(true, "ActivityLoadManager", "genContentsInfoHandler >>> result data: " + result.get(0).resultData);
				if (result.get(0).resultCode == "RESULT_SUCCESS") {
					if (null == result.get(0).resultData || !(0 < result.get(0).resultData.length())) {
						DialogHelper.showDialog(this.activity, true, 
								this.activity.getString(R.string.msg_title_err_ext_call), 
								this.activity.getString(R.string.msg_err_contents_info), 
								this.activity.createExitListener(), 
								false, null);
					} else {
						String jsonData = null;
						try {
							// appName here holds the license string that handleExtCallData passed
							// in, the same second argument used when decoding inline data.
							jsonData = Decoder.decode(result.get(0).resultData, this.appName).trim();
						} catch (Exception e) {
							// A decode exception is only logged; jsonData stays null, and the null
							// check below turns it into the contents-info error dialog.
							Logger.error(true, "ActivityLoadManager", e);
						}
						if (null == jsonData) {
							DialogHelper.showDialog(this.activity, true, 
									this.activity.getString(R.string.msg_title_err_ext_call), 
									this.activity.getString(R.string.msg_err_contents_info), 
									this.activity.createExitListener(), 
									false, null);
						} else {
							if (this.activity.debugMode) {
								DialogHelper.showDialog(this.activity, false, 
										"DEBUG", jsonData, 
										this.activity.createUrlActionListener(jsonData, this.referer, this.appName), 
										false, null);
							} else {
								this.activity.processUrlAction(jsonData, this.referer, this.appName);
							}
						}
					}
				} else {
					DialogHelper.showDialog(this.activity, true, 
							this.activity.getString(R.string.msg_title_err_connect), 
							this.activity.getString(R.string.msg_err_connect_contents), 
							this.activity.createExitListener(), 
							false, null);
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	
	/**
	 * Receives the license server's answer for the license code. Status 0 stores the code in the
	 * parsed AccountInfo, keeps it as the activity's license and continues. Status 1 ends in a
	 * license error dialog. Any other status, an unparsable body or a failed request continues
	 * without setting the license, so later steps load stored auth info instead.
	 */
	private static class AuthLicenseHandler extends Handler {
		protected ActivityLoadManager activity = null;
		protected String licenseCode = null;
		
		public AuthLicenseHandler(ActivityLoadManager activity, String licence) {
			this.activity = activity;
			this.licenseCode = licence;
		}
		
		@Override
		public void handleMessage(Message msg) {
			List<StringRequestTask.StringResult> result = null;
			
			Logger.log(true, "ActivityLoadManager", "AuthLicenseHandler >>> handleMessage");
			
			switch (msg.what) {
			case 1:
				result = (List<StringRequestTask.StringResult>) msg.obj;
				Logger.log(true, "ActivityLoadManager", "AuthLicenseHandler >>> result code: " + result.get(0).resultCode);
				Logger.log(true, "ActivityLoadManager", "AuthLicenseHandler >>> result data: " + result.get(0).resultData);
				if (result.get(0).resultCode == "RESULT_SUCCESS") {
					AuthParser parser = new AuthParser();
					AccountInfo authInfo = parser.parse(result.get(0).resultData);
					if (null != authInfo) {
						if (authInfo.getStatus() == 0) {
							authInfo.setLicenseCode(this.licenseCode);
							// Writes the outer activity's private field directly;
							// processDataAction and processUrlAction will then only update its
							// user id instead of loading stored auth info.
							this.activity.license = authInfo;
							this.activity.handleExtCallData(this.licenseCode);
						} else if (authInfo.getStatus() == 1) {
							DialogHelper.showDialog(this.activity, true, 
									this.activity.getString(R.string.msg_title_err_auth), 
									this.activity.getString(R.string.msg_err_license), 
									this.activity.createExitListener(), 
									false, null);
						} else {
							this.activity.handleExtCallData(this.licenseCode);
						}
					} else {
						this.activity.handleExtCallData(this.licenseCode);
					}
				} else {
					this.activity.handleExtCallData(this.licenseCode);
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	
	/**
	 * Confirmation for streaming over mobile data: a click starts the same beginApp call that
	 * startContentPlayback makes directly on Wi-Fi.
	 */
	private class NetMobileConfirmListener implements DialogInterface.OnClickListener {
		protected AccountInfo accountInfo = null;
		protected ActionInfo actionInfo = null;
		
		public NetMobileConfirmListener(AccountInfo accountInfo, ActionInfo actionInfo) {
			this.accountInfo = accountInfo;
			this.actionInfo = actionInfo;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppEventCtrl eventCtrl = new AppEventCtrl(ActivityLoadManager.this);
			BeginAppHandler handler = new BeginAppHandler(ActivityLoadManager.this, this.accountInfo, this.actionInfo);
			eventCtrl.beginApp(handler, null);
		}
	}
	
	
	/**
	 * Only the first content is switched to its SD URL, and to its SD file name when that name is
	 * non-empty; the action is then stored for gotoPlayer, which reads it back.
	 */
	private class SdPlayOkListener implements DialogInterface.OnClickListener {
		protected ActionInfo actionInfo = null;
		
		public SdPlayOkListener(ActionInfo actionInfo) {
			Logger.log(true, "ActivityLoadManager", "SDPlayOKPopupListener");
			this.actionInfo = actionInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Logger.log(true, "ActivityLoadManager", "SDPlayOKPopupListener.onClick");
			Content content = this.actionInfo.getContents().get(0);
			content.setUrl(content.getSdUrl());
			if (null != content.getSdFileName() && 0 < content.getSdFileName().length()) {
				content.setFileName(content.getSdFileName());
			}
			StarplayerApplication.setActionInfo(this.actionInfo);
			ActivityLoadManager.this.gotoPlayer();
			ActivityLoadManager.this.finish();
		}
	}
	
	
	/**
	 * Keeps the original URL of the content: the action is stored unchanged and played.
	 */
	private class SdPlayCancelListener implements DialogInterface.OnClickListener {
		protected ActionInfo actionInfo = null;

		public SdPlayCancelListener(ActionInfo actionInfo) {
			Logger.log(true, "ActivityLoadManager", "SDPlayCancelPopupListener");
			this.actionInfo = actionInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Logger.log(true, "ActivityLoadManager", "SDPlayCancelPopupListener.onClick");
			StarplayerApplication.setActionInfo(this.actionInfo);
			ActivityLoadManager.this.gotoPlayer();
			ActivityLoadManager.this.finish();
		}
	}
	
	
	/**
	 * Switches every content that has an SD URL, not only those whose option asked for the dialog,
	 * then stores the action and opens the download list.
	 */
	private class SdDownloadOkListener implements DialogInterface.OnClickListener {
		protected ActionInfo actionInfo = null;
		
		public SdDownloadOkListener(ActionInfo actionInfo) {
			Logger.log(true, "ActivityLoadManager", "SDDownloadOKPopupListener");
			this.actionInfo = actionInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Logger.log(true, "ActivityLoadManager", "SDDownloadOKPopupListener.onClick");
			List<Content> contents = this.actionInfo.getContents();
			for (int i=0; i<contents.size(); i++) {
				Content item = contents.get(i);
				if (null != item.getSdUrl() && "" != item.getSdUrl()) {
					contents.get(i).setUrl(item.getSdUrl());
					if (null != item.getSdFileName() && 0 < item.getSdFileName().length()) {
						contents.get(i).setFileName(item.getSdFileName());
					}
				}
			}
			StarplayerApplication.setActionInfo(this.actionInfo);
			ActivityLoadManager.this.gotoDownloadList();
			ActivityLoadManager.this.finish();
		}
	}
	
	
	/**
	 * Opens the download list with the URLs left as they came from the parsed action.
	 */
	private class SdDownloadCancelListener implements DialogInterface.OnClickListener {
		protected ActionInfo actionInfo = null;
		
		public SdDownloadCancelListener(ActionInfo actionInfo) {
			Logger.log(true, "ActivityLoadManager", "SDDownloadCancelPopupListener");
			this.actionInfo = actionInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Logger.log(true, "ActivityLoadManager", "SDDownloadCancelPopupListener.onClick");
			StarplayerApplication.setActionInfo(this.actionInfo);
			ActivityLoadManager.this.gotoDownloadList();
			ActivityLoadManager.this.finish();
		}
	}

	
	public ActivityLoadManager() {
		super();
		
		Logger.log(true, "ActivityLoadManager", "Constructor");
	}
	
	
	/**
	 * Compares dotted versions on up to three numeric parts; missing parts count as 0 and parts
	 * after the third are ignored. Example: "2.1" against "2.0.9" gives [2,1,0] against [2,0,9],
	 * the second part decides 1 > 0, so the result is true; equal versions give false. A part that
	 * is not a plain integer makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean isNewerVersion(String newVersion, String oldVersion) {
		String[] splitedNew = newVersion.split("\\.");
		String[] splitedOld = oldVersion.split("\\.");
		int[] intsNew = new int[3];
		int[] intsOld = new int[3];
		intsNew[0] = Integer.parseInt(splitedNew[0]);
		intsNew[1] = (1 < splitedNew.length) ? Integer.parseInt(splitedNew[1]) : 0;
		intsNew[2] = (2 < splitedNew.length) ? Integer.parseInt(splitedNew[2]) : 0;
		intsOld[0] = Integer.parseInt(splitedOld[0]);
		intsOld[1] = (1 < splitedOld.length) ? Integer.parseInt(splitedOld[1]) : 0;
		intsOld[2] = (2 < splitedOld.length) ? Integer.parseInt(splitedOld[2]) : 0;

		for (int i = 0; i < 3; i++) {
			// The first part that differs decides the result, so a higher minor part wins over any
			// patch part.
			if (intsNew[i] != intsOld[i]) return intsNew[i] > intsOld[i];
		}

		return false;
	}

	
	/**
	 * Overrides Activity.finish so that every exit path in this class, including the dialog
	 * listeners, leaves with the fade animation applied after super.finish.
	 */
	public void finish() {
		Logger.log(true, "ActivityLoadManager", "finish");
		super.finish();
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	
	@Override
	public void finishActivity(int requestCode) {
		Logger.log(true, "ActivityLoadManager", "finishActivity(" + requestCode + ")");
		super.finishActivity(requestCode);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log(true, "ActivityLoadManager", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(true, "ActivityLoadManager", "onCreate");

		// Applied before super.onCreate and setContentView so the theme is in place when the
		// window and the launch layout are created.
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_launching);
	}

	
	@Override
	protected void onDestroy() {
		Logger.log(true, "ActivityLoadManager", "onDestroy");
		super.onDestroy();
	}

	
	@Override
	protected void onPause() {
		Logger.log(true, "ActivityLoadManager", "onPause");
		super.onPause();
	}

	
	/**
	 * 권한요청 결과 콜백
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 22 matches checkPermissions. Only READ_PHONE_STATE is required here: if it
		// is still denied the activity shows a toast and finishes, while denied storage, Bluetooth
		// or notification permissions do not stop the launch.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 22) {
			if (PermissionChecker.checkPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
				Toast.makeText(this, this.getString(R.string.msg_permission_error), Toast.LENGTH_LONG).show();
				this.finish();
				return;
			} else {
				this.initLaunchScreen();
			}
		}
	}
	
	@Override
	protected void onRestart() {
		Logger.log(true, "ActivityLoadManager", "onRestart");
		super.onRestart();
	}

	
	/**
	 * onResume() - Handle application's onResume event
	 */
	@Override
	protected void onResume() {
		Logger.log(true, "ActivityLoadManager", "onResume");
		//	가로화면 모드
		if (DeviceUtils.isTablet(this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			//	태블릿
		}
		
		super.onResume();

		// The permission flow starts only on the first resume; later resumes, for example after
		// the permission dialog closes, leave the rest of the flow to onRequestPermissionsResult.
		if (!this.permissionRequested) this.checkPermissions();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.log(true, "ActivityLoadManager", "onSaveInstanceState(" + outState + ")");
		super.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onStart() {
		Logger.log(true, "ActivityLoadManager", "onStart");
		super.onStart();
	}

	
	private void gotoSiteList() {
		Logger.log(true, "ActivityLoadManager", "gotoCPList");
		Intent intent = new Intent(this, ActivitySiteList.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing ActivitySiteList instance to the top and
		// closes the activities above it instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
	
	private void gotoDownloadList() {
		Logger.log(true, "ActivityLoadManager", "gotoDownloadList");
		Intent intent = new Intent(this, ActivityDownloadList.class);
		intent.putExtra("cp_selected", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	private void gotoLectureList() {
		Logger.log(true, "ActivityLoadManager", "gotoLectureList");
		Intent intent = new Intent(this, ActivityLectureList.class);
		intent.putExtra("cp_selected", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
	
	private void gotoPlayer() {
		Logger.log(true, "ActivityLoadManager", "gotoPlayer");
		// Reads the action back from StarplayerApplication, so callers must store it with
		// setActionInfo first; only the first content of the list is played.
		ActionInfo action = StarplayerApplication.getActionInfo();
		List<Content> items = action.getContents();
		Content content = items.get(0);
		Logger.log(true, "ActivityLoadManager", "gotoPlayer.getUrl():" + content.getUrl());
		Logger.log(true, "ActivityLoadManager", "gotoPlayer.getTitle():" + content.getTitle());
		// Local usage times recorded for "streaming" restore the last position and the accumulated
		// play time; a missing map or missing key leaves the content's own values untouched.
		Map<String, Long> usageTimes = StarplayerApplication.getContentUsageTimes(content.getContentId(), content.getCategoryId(), "streaming");
		if (null != usageTimes) {
			Long lastPlayPosition = usageTimes.get("last_play_position");
			if (null != lastPlayPosition) content.setLastPlayPosition(lastPlayPosition);
			Long totalPlayTime = usageTimes.get("total_play_time");
			if (null != totalPlayTime) content.setTotalPlayTime(totalPlayTime);
		}

		AccountInfo authInfo = StarplayerApplication.getAuthInfo();
		// An invalid license does not block playback: the dialog shows the expire date and
		// PlayContentListener plays on click.
		if (authInfo.isLicenseValid()) {
			this.playContents(content);
		} else {
			DialogHelper.showDialog(this, false, 
					this.getString(R.string.warn_title_expire_cp_license), 
					String.format(this.getString(R.string.warn_expire_cp_license), authInfo.getExpireDate()), 
					new PlayContentListener(content), 
					false, null);
		}
	}

	/**
	 * 시청 제한 시간을 확인한 뒤 플레이어를 실행한다.
	 */
	private void playContents(Content content) {
		Logger.log(true, "ActivityLoadManager", "playContents()");
		// The limit term is in minutes and the total play time in milliseconds. Example: a limit
		// of 30 becomes 30 × 60 × 1000 = 1,800,000 ms, so a total of 1,800,000 ms or more blocks
		// playback and shows the limit dialog. A limit of 0 or less means no limit.
		long limitTerm = content.getLimitTerm();
		long totalPlayTime = content.getTotalPlayTime();
		boolean playable;
		// 제한 시간(분)을 넘게 재생한 경우 재생하지 않음
		if (0L < limitTerm && limitTerm * 60L * 1000L <= totalPlayTime) {
			playable = false;
			DialogHelper.showDialog(this, false, 
					R.string.warn_title_limit_term, 
					R.string.warn_limit_term, 
					new DialogInterface.OnClickListener() {				// 알림창 클릭시 종료
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityLoadManager.this.finish();
						}
					}, 
					true, null);
		} else {
			playable = true;
		}
		if (playable) {
			StarplayerApplication.setPlayingContent(content);
			long lastPlayPosition = content.getLastPlayPosition();
			// A service position of 0 or more is in seconds and wins, for example 90 becomes
			// 90,000 ms. A negative service position falls back to the locally stored last
			// position in milliseconds.
			long startPosition = 0L <= content.getSvcLastPlayPosition() ? content.getSvcLastPlayPosition() * 1000L : lastPlayPosition;
			Logger.log(true, "ActivityLoadManager", "getLastPlayPosition: " + content.getLastPlayPosition());
			Logger.log(true, "ActivityLoadManager", "getSvcLastPlayPosition: " + content.getSvcLastPlayPosition());
			ActivityVideoPlayer.start(this, content.getPlayUri(), content.getTitle(), startPosition, content.getTotalPlayTime(), content.getLimitTerm(), Boolean.FALSE);
		}
	}

	private void openMarket() {
		// Opens the store page for the app through ACTION_VIEW; it is used only from the
		// minimum-version dialog before the activity finishes.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"));
		this.startActivity(intent);
	}

	/**
	 * 이전 버전에 의한 외부 호출이 허용되지 않은 경우 DialogHelper를 실행한다.
	 */
	private boolean checkMinVersion(String appVersion) {
		// Returns false, after showing a dialog that opens the market and finishes, only when the
		// caller's version is newer than the installed versionName. Example: "3.2" against
		// installed "3.1.5" compares [3,2,0] with [3,1,5] and blocks. A missing or empty version
		// on either side, or a package lookup failure, lets the call through.
		String curAppVersion = null;
		
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			curAppVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(true, "ActivityLoadManager", e);
		}
		if (null != appVersion && 0 < appVersion.length()) {
			if (null != curAppVersion && 0 < curAppVersion.length()) {
				if (this.isNewerVersion(appVersion.trim(), curAppVersion.trim())) {
					DialogHelper.showDialog(this, false, null, 
							String.format(this.getString(R.string.msg_err_min_version), appVersion, curAppVersion), 
							new DialogInterface.OnClickListener() {		// 알림창 클릭시 마켓 이동
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openMarket();
									ActivityLoadManager.this.finish();
								}
							}, 
							false, null);
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void initLaunchScreen() {
		// The version label is optional in the layout; when the package lookup fails it shows the
		// "unknown" text instead of a number.
		TextView versionTxt = (TextView) this.findViewById(R.id.launching_version);
		if (null != versionTxt) {
			String curAppVersion = null;

			try {
				PackageInfo    pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		        curAppVersion = pi.versionName;
		        curAppVersion = String.format(getString(R.string.setting_item_version), curAppVersion);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error(true, "ActivityLoadManager", e);
		        curAppVersion = getString(R.string.setting_item_version_unknown);
			}

	        versionTxt.setText(curAppVersion);
		}
		
		// When the storage check fails, the launch stops here and no navigation happens from this
		// method.
		if (!StarplayerApplication.checkExternalStorage(this)) {
			return;
		}

		if (!DeviceUtils.isHwAccelerationModeSet(this)) StarplayerApplication.applyHwAccelerationMode();
		// isExternalCall also rewrites the intent action to ACTION_MAIN, so a second check in the
		// same activity would return false; the data URI stays and is read later by checkLicense
		// and handleExtCallData.
		if(this.isExternalCall()) {
			StarplayerApplication.setPlayerReady(true);
			this.checkLicense();
		} else {
			StarplayerApplication.setPlayerReady(false);
			// An intent kept by StarplayerApplication is forwarded directly; without one, the
			// launch screen stays for 1500 ms before the site list opens.
			Intent nextIntent = StarplayerApplication.getIntent();
			if (null == nextIntent) {
				Logger.log(true, "ActivityLoadManager", "onResume >> intent == null");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityLoadManager.this.gotoSiteList();
						ActivityLoadManager.this.finish();
					}
				}, 1500);
			} else {
				Logger.log(true, "ActivityLoadManager", "onResume >> intent == not null");
				// Flags are reset and the package cleared before the stored intent is started
				// again from this activity.
				nextIntent.setFlags(0);
				nextIntent.setPackage(null);
				this.startActivity(nextIntent);
				this.finish();
			}
		}
	}
	
	/**
	 * 단일 머신코어를 제공하는 디바이스일 경우 처리
	 */
	private void handleSingleCoreDevice(ActionInfo actionInfo) {
		// Saves watermark data when a user id is known, then handles the action. For streaming, it
		// downloads closed-caption resources and applies the SD option of the first content. The
		// option matters only on a device with one CPU and a non-empty SD URL: "1" switches
		// silently, "2" asks with a dialog, and any other value returns without navigating. For
		// download, it switches every "1" item and asks once if any item has option "2".
		Logger.log(true, "ActivityLoadManager", "singleCoreDeviceProc");

		AccountInfo authInfo = StarplayerApplication.getAuthInfo();
		if (null != authInfo) {
			String userId = authInfo.getUserId();
			if (null != userId) {
				StarplayerApplication.saveWatermarkData(actionInfo, userId);
			}
		}
		
		if (actionInfo.getAction().equalsIgnoreCase("streaming")) {
			Content item = actionInfo.getContents().get(0);
			// Caption resources are fetched only when a caption URL exists and auth info is
			// loaded, because the user and device ids come from that auth info.
			if (null != item.getCcUrl() && null != authInfo) {
				StarplayerApplication.downloadCcResources(item.getCcUrl(), 
						item.getCcId(), 
						authInfo.getUserId(), 
						authInfo.getDeviceId(), 
						item.getCategoryId(), 
						"streaming");
			}
			if (null != item.getSdUrl() && item.getSdUrl().length() > 0) {
				Logger.log(true, "ActivityLoadManager", "singleCoreDeviceProc.getUrl_sd():" + item.getSdUrl());
				if (StarplayerApplication.getCpuCount() == 1 && null != item.getOption() && item.getOption() != "") {
					Logger.log(true, "ActivityLoadManager", "singleCoreDeviceProc.getOption():" + item.getOption());
					if (item.getOption().equalsIgnoreCase("1")) {
						item.setUrl(item.getSdUrl());
						if (null != item.getSdFileName() && item.getSdFileName().length() > 0) {
							item.setFileName(item.getSdFileName());
						}
					} else if (item.getOption().equalsIgnoreCase("2")) {
						// 재생여부를 선택하는 팝업 호출함
						DialogHelper.showDialog(this, false, null, 
								this.getString(R.string.msg_title_sd_content_play), 
								new SdPlayOkListener(actionInfo), 
								true, 
								new SdPlayCancelListener(actionInfo));
						// The dialog listeners take over storing the action, opening the player
						// and finishing, so this path must not fall through to gotoPlayer.
						return;
					} else {
						return;
					}
				}
			}
			// setActionInfo must precede gotoPlayer, which reads the action back from
			// StarplayerApplication.
			StarplayerApplication.setActionInfo(actionInfo);
			this.gotoPlayer();
		} else if (actionInfo.getAction().equalsIgnoreCase("download")) {
			List<Content> contents = actionInfo.getContents();
			int popup_count = 0;
			for (int i=0; i<contents.size(); i++) {
				Content item = contents.get(i);
				if (item.getSdUrl() != null && item.getSdUrl() != "") {
					Logger.log(true, "ActivityLoadManager", "singleCoreDeviceProc.getUrl_sd():" + item.getSdUrl());
					if (StarplayerApplication.getCpuCount() == 1 && null != item.getOption() && item.getOption() != "") {
						Logger.log(true, "ActivityLoadManager", "singleCoreDeviceProc.getOption():" + item.getOption());
						if (item.getOption().equalsIgnoreCase("1")) {
							contents.get(i).setUrl(item.getSdUrl());
							if (null != item.getSdFileName() && item.getSdFileName().length() > 0) {
								contents.get(i).setFileName(item.getSdFileName());
							}
						} else if (item.getOption().equalsIgnoreCase("2")) {
							// Option "2" items are only counted here; a single dialog covers all
							// of them, and SdDownloadOkListener switches every item with an SD
							// URL.
							popup_count = popup_count + 1;
						}
					}
				}
			}
			if (popup_count > 0) {
				DialogHelper.showDialog(this, false, null, 
						this.getString(R.string.msg_title_sd_content_download), 
						new SdDownloadOkListener(actionInfo), 
						true, 
						new SdDownloadCancelListener(actionInfo));
				return;
			}
			StarplayerApplication.setActionInfo(actionInfo);
			this.gotoDownloadList();
		} else {
			// dispatchAction calls this method only for streaming or download, so other actions
			// normally do not reach this branch.
			return;
		}

		// Only the two navigation paths reach this line; the dialog branches returned earlier and
		// finish in their own listeners.
		this.finish();
	}
	
	/**
	 * 액션에 따라 실제 컨텐츠를 플레이한다.
	 */
	private void startContentPlayback(ActionInfo actionInfo) {
		// Streaming and download require a non-empty content list. Streaming also requires a
		// network: it starts beginApp at once on Wi-Fi, and on mobile data it first asks when
		// mobile data is not allowed. Download starts beginApp without a network check. Lecture
		// stores the action and opens the lecture list, and any other action goes to the site
		// list.
		if (actionInfo.getAction().equalsIgnoreCase("streaming") || actionInfo.getAction().equalsIgnoreCase("download")) {
			List<Content> items = actionInfo.getContents();
			if (null == items || 0 >= items.size()) {					// 컨텐츠가 없음
				DialogHelper.showDialog(this, true, 
						R.string.msg_title_err_ext_call, 
						R.string.msg_err_contents_info, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityLoadManager.this.finish();
							}
						}, 
						false, null);
				return;
			}
		}
		
		if (actionInfo.getAction().equalsIgnoreCase("streaming")) {
			if (!StarplayerApplication.isNetworkConnected()) {				// 네트워크 미연결
				DialogHelper.showDialog(this, false, 
						R.string.msg_title_err_connect, 
						R.string.msg_err_connect_not, 
						new DialogInterface.OnClickListener() {				// 알림창 클릭시 종료
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityLoadManager.this.finish();
							}
						}, 
						false, null);
				return;
			}
		
			if (StarplayerApplication.isWifiConnected()) {
				AppEventCtrl appEventCtrl = new AppEventCtrl(this);
				// this.license may still be null when neither the auth response nor stored auth
				// info supplied one.
				BeginAppHandler beginAppHandler = new BeginAppHandler(this, this.license, actionInfo);
				appEventCtrl.beginApp(beginAppHandler, null);
			} else {
				boolean mobileDataAllowed = DeviceUtils.isMobileDataAllowed(this);
				
				// 모바일 네트워크 미디어 재생 경고 출력
				if (!mobileDataAllowed) {
					DialogHelper.showDialog(this, false, 
							R.string.msg_title_warn_net_mobile, 
							R.string.msg_warn_net_mobile_play, 
							new NetMobileConfirmListener(this.license, actionInfo), 
							true, 
							new DialogInterface.OnClickListener() {				// 알림창 클릭시 종료
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityLoadManager.this.finish();
								}
							});
					return;
				} else {
					AppEventCtrl appEventCtrl = new AppEventCtrl(this);
					BeginAppHandler beginAppHandler = new BeginAppHandler(this, this.license, actionInfo);
					appEventCtrl.beginApp(beginAppHandler, null);
				}
			}
		} else if (actionInfo.getAction().equalsIgnoreCase("download")) {
			AppEventCtrl appEventCtrl = new AppEventCtrl(this);
			BeginAppHandler beginAppHandler = new BeginAppHandler(this, this.license, actionInfo);
			appEventCtrl.beginApp(beginAppHandler, null);
		} else if (actionInfo.getAction().equalsIgnoreCase("lecture")) {
			StarplayerApplication.setActionInfo(actionInfo);
			this.gotoLectureList();
			this.finish();
		} else {
			this.gotoSiteList();								// 사이트 목록으로 이동한다.
			this.finish();
		}
	}
	
	private void registerDevice(ActionInfo actionInfo) {
		// The action name is sent with the registration so the server answer can be matched;
		// DeviceRegistHandler continues with dispatchAction.
		AppEventCtrl appEventCtrl = new AppEventCtrl(this);
		DeviceRegistHandler handler = new DeviceRegistHandler(this, actionInfo);
		appEventCtrl.registDeviceId(handler, actionInfo.getAction(), null);
	}
	
	private boolean isExternalCall() {
		Logger.log(true, "ActivityLoadManager", "checkExtCall");

		// True only for ACTION_VIEW with a non-null data URI. As a side effect, the intent's
		// action is replaced with ACTION_MAIN right after it is read.
		boolean externalCall = false;
		Intent intent = this.getIntent();
		String action = intent.getAction();
		intent.setAction(Intent.ACTION_MAIN);
		Uri intentUri = intent.getData();
		
		if (action.equals(Intent.ACTION_VIEW)) {
			if (null != intentUri) {
				externalCall = true;
			}
		}
		
		return externalCall;
	}

	private void processDataAction(String playListJsonInfo, String referer, String appName) {
		Logger.log(true, "ActivityLoadManager", "procDataAction");

		UrlParser urlParser = new UrlParser();
		// The parser gets the decoded JSON, the referer and the license string passed as appName,
		// and returns null when it cannot build an action, which leads to the error dialog below.
		ActionInfo actionInfo = urlParser.parse(playListJsonInfo, referer, appName);
		
		if (null != actionInfo) {
			// With no license from the auth step, stored auth info is loaded for this license
			// string and the action's user id; otherwise the license taken from the auth response
			// only gets the action's user id.
			if (null == this.license) {
				this.license = StarplayerApplication.loadAuthInfo(appName, actionInfo.getUserId());
			} else {
				this.license.setUserId(actionInfo.getUserId());
			}
			
			// A missing "pmp" parameter means true; otherwise Boolean.parseBoolean applies, so
			// "TRUE" gives true while "false", "1" or "yes" give false.
			String pmpParam = this.getIntent().getData().getQueryParameter("pmp");
			boolean pmp = true;
			if (null != pmpParam) {
				pmp = Boolean.parseBoolean(pmpParam);
			}
			this.license.setPmpEnabled(pmp);
			// Publishes the license through StarplayerApplication before playback starts, since
			// gotoPlayer and handleSingleCoreDevice read auth info from there.
			StarplayerApplication.setAuthInfo(this.license);
	
			this.startContentPlayback(actionInfo);
		} else {
			DialogHelper.showDialog(this, true, 
					this.getString(R.string.msg_title_err_ext_call), 
					this.getString(R.string.msg_err_contents_info), 
					this.createExitListener(), 
					false, null);
		}
	}

	private void processUrlAction(String jsonData, String referer, String appName) {
		Logger.log(true, "ActivityLoadManager", "procUrlAction()");

		UrlParser urlParser = new UrlParser();
		// Same steps as processDataAction, but a license that is still null after loading ends in
		// a license error dialog instead of continuing.
		ActionInfo actionInfo = urlParser.parse(jsonData, referer, appName);
		if (null != actionInfo) {
			if (null == this.license) {
				this.license = StarplayerApplication.loadAuthInfo(appName, actionInfo.getUserId());
			} else {
				this.license.setUserId(actionInfo.getUserId());
			}
			
			if (null == this.license) {
				DialogHelper.showDialog(this, true, 
						this.getString(R.string.msg_title_err_ext_call), 
						this.getString(R.string.msg_err_license), 
						this.createExitListener(), 
						false, null);
			} else {
				String pmpParam = this.getIntent().getData().getQueryParameter("pmp");
				boolean pmp = true;
				if (null != pmpParam) {
					pmp = Boolean.parseBoolean(pmpParam);
				}
				this.license.setPmpEnabled(pmp);
				StarplayerApplication.setAuthInfo(this.license);

				this.startContentPlayback(actionInfo);
			}
		} else {
			DialogHelper.showDialog(this, true, 
					this.getString(R.string.msg_title_err_ext_call), 
					this.getString(R.string.msg_err_contents_info), 
					this.createExitListener(), 
					false, null);
		}
	}

	private void checkLicense() {
		Logger.log(true, "ActivityLoadManager", "checkLicense");
		Uri uri = this.getIntent().getData();
		// The URI is logged with its query removed, so query values such as the license code do
		// not appear in this log line.
		Logger.log(true, "ActivityLoadManager", "uri:" + uri.buildUpon().clearQuery().build().toString());
		final String adminURL = "http://license.vendor.example/auth.php";
		// The license query parameter is required for any external call; without it the call ends
		// with the external-license error dialog.
		String licenseStr = uri.getQueryParameter("license");
		if (null != licenseStr) {
			Logger.log(true, "ActivityLoadManager", "license != null. StarplayerApplication.isNetConnected() : " + StarplayerApplication.isNetworkConnected());
			if (StarplayerApplication.isNetworkConnected()) {
				String[] requestUrls = {adminURL};
				// The license code is posted as "license_code" on a thread-pool executor;
				// AuthLicenseHandler receives the result and continues with handleExtCallData in
				// every case except status 1.
				StringRequestTask stringRequest = new StringRequestTask(this, requestUrls, 
						new AuthLicenseHandler(this, licenseStr), null);
				List<String[]> postElements = new ArrayList<String[]>();
				postElements.add(new String[]{"license_code", licenseStr});
				stringRequest.setParams(postElements, false);
				stringRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
					// Offline, the call can continue only when the URI carries a non-empty
					// user_id, which later steps use to load stored auth info.
					String userId = this.getIntent().getData().getQueryParameter("user_id");
					if (userId == null || !(userId.length() > 0)) {
						DialogHelper.showDialog(this, true, 
								this.getString(R.string.msg_title_err_connect), 
								this.getString(R.string.msg_err_connect_not), 
								this.createExitListener(), 
								false, null);
					} else {
						this.handleExtCallData(licenseStr);
					}
			}
		} else {
			Logger.log(true, "ActivityLoadManager", "license == null");
			DialogHelper.showDialog(this, true, 
					this.getString(R.string.msg_title_err_ext_call), 
					this.getString(R.string.msg_err_license_ext), 
					this.createExitListener(), 
					false, null);
		}
	}
	
	private void handleExtCallData(String licenseStr) {
		Logger.log(true, "ActivityLoadManager", "checkExtCallData");
		// All parameters come from the same data URI; any of them may be null, and each step below
		// handles its own absence.
		Uri extUri = this.getIntent().getData();
		String data = extUri.getQueryParameter("data");
		String url = extUri.getQueryParameter("url");
		String referer = extUri.getQueryParameter("referer");
		String appVersion = extUri.getQueryParameter("version");
		String userId = extUri.getQueryParameter("user_id");
		// A caller that needs a newer app stops here; the dialog from checkMinVersion owns the
		// exit.
		if (!this.checkMinVersion(appVersion)) return;
		//	Debug Mode On			
		this.debugMode = false;
		// Boolean.parseBoolean treats only "true", in any case, as true.
		String debugModeOn = extUri.getQueryParameter("debug");
		if (null != debugModeOn) this.debugMode = Boolean.parseBoolean(debugModeOn);
		// offline_check=true일 경우 오프라인 상태값을 전송한다.
		String checkOffline = extUri.getQueryParameter("offline_check");
		// The check is case-insensitive, so "TRUE" also triggers it. checkOffline is set up only
		// when auth info exists, but the registrar is executed either way.
		if (null != checkOffline && checkOffline.length() > 0 && checkOffline.equalsIgnoreCase("true")) {
			DeviceRegistrar registrar = new DeviceRegistrar(this);
			String deviceId = null;
			AccountInfo authInfo = StarplayerApplication.getAuthInfo();
			if (null != authInfo) {
				deviceId = authInfo.getDeviceId();
				registrar.checkOffline(licenseStr, deviceId, "1");
			}
			registrar.execute();
		}
		String refererReturn = extUri.getQueryParameter("android_referer_return");
		// Stored in a private preference file (mode 0): a present parameter is saved as a boolean,
		// and an absent one clears the file so a value from an earlier call does not persist.
		// commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("android_referer_return", 0);
		SharedPreferences.Editor editor = settings.edit();
		if (null != refererReturn) {
			editor.putBoolean("isAndroidRefererReturn", Boolean.parseBoolean(refererReturn));
		} else {
			editor.clear();
		}
		editor.commit();
		if (null != data) {
			String jsonData = null;
			if (data.length() > 0) {
				try {
					// The license string is the second argument of the decode, as it is for the
					// url-fetched data in ContentsInfoHandler; an exception leaves jsonData null
					// and leads to the error dialog.
					jsonData = Decoder.decode(data, licenseStr).trim();
				} catch (Exception e) {
					Logger.error(true, "ActivityLoadManager", e);
				}
				if (null != jsonData) {
					if (this.debugMode) {
						DialogHelper.showDialog(this, false, 
								"DEBUG", jsonData, 
								new DebugDialogListener(jsonData, referer, licenseStr), 
								false, null);
					} else {
						this.processDataAction(jsonData, referer, licenseStr);
					}
				} else {
					DialogHelper.showDialog(this, true, 
							this.getString(R.string.msg_title_err_ext_call), 
							this.getString(R.string.msg_err_contents_info), 
							this.createExitListener(), 
							false, null);
				}
			} else {
				DialogHelper.showDialog(this, true, 
						this.getString(R.string.msg_title_err_ext_call), 
						this.getString(R.string.msg_err_contents_info), 
						this.createExitListener(), 
						false, null);
			}
		} else {
			if (StarplayerApplication.isNetworkConnected()) {
				// Without inline data, the JSON is fetched from the url parameter on AsyncTask's
				// default executor, and ContentsInfoHandler continues from the response.
				String[] requestUrls = {url};
				StringRequestTask stringRequest = new StringRequestTask(this, requestUrls, 
						new ContentsInfoHandler(this, referer, licenseStr), null);
				stringRequest.execute();
			} else {
				if (null != userId && 0 < userId.length()) {
					// Offline with a user id, stored auth info is loaded and the lecture list
					// opens, but only when no license was set by the auth step.
					if (null == this.license) {
						this.license = StarplayerApplication.loadAuthInfo(licenseStr, userId);
						StarplayerApplication.setAuthInfo(this.license);
						//	lecture list
						this.gotoLectureList();
						this.finish();
					}
				} else {
					DialogHelper.showDialog(this, true, 
							this.getString(R.string.msg_title_err_connect), 
							this.getString(R.string.msg_err_connect_not), 
							this.createLectureListener(), 
							false, null);
				}
			}
		}
	}

	private void checkPermissions() {
		// Set before any request so that onResume, which runs again after the permission dialog
		// closes, does not start a second request.
		this.permissionRequested = true;

		String[] permissions = this.getMissingPermissions();
		if (permissions != null && permissions.length > 0) {
			//	Android 6+ 버전에 대한 권한요청 처리
			this.requestPermissions(permissions, 22);
		} else {
			this.initLaunchScreen();
		}
	}

	/**
	 * 필요한 권한을 얻고 있는지 체크하고, 부족한 권한을 반환함.
	 */
	private String[] getMissingPermissions() {
		// Returns an empty array, never null, when everything is granted. POST_NOTIFICATIONS is
		// checked only from API 33 (TIRAMISU) upward, and the other four permissions are checked
		// on every version.
		List<String> permissions = new ArrayList<>();
		if (PermissionChecker.checkPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (PermissionChecker.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (PermissionChecker.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (PermissionChecker.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
			permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (PermissionChecker.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		return permissions.toArray(new String[permissions.size()]);
	}

	private UrlActionParseListener createUrlActionListener(String jsonData, String referer, String appName) {
		// ContentsInfoHandler is a static class and cannot create the inner listener itself, so it
		// calls this method, which supplies the activity as the enclosing instance.
		return new UrlActionParseListener(jsonData, referer, appName);
	}
	
	private void dispatchAction(ActionInfo actionInfo) {
		// Reached from BeginAppHandler and DeviceRegistHandler once the server steps are done.
		// Streaming and download continue into handleSingleCoreDevice, while any other action is
		// stored and leads to the site list.
		Logger.log(true, "ActivityLoadManager", "gotoAction: " + actionInfo.getAction());
		
		if (actionInfo.getAction().equalsIgnoreCase("streaming") || actionInfo.getAction().equalsIgnoreCase("download")) {
			this.handleSingleCoreDevice(actionInfo);
		} else {
			StarplayerApplication.setActionInfo(actionInfo);
			this.gotoSiteList();
			this.finish();
		}
	}
}
