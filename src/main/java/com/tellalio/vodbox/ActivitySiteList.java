/*
 * Lists sites together with their contents and lets the user choose one. onCreate hides the home,
 * lecture and download menu buttons and their separator lines, and it wires the settings and help
 * buttons. Each onResume checks the READ_PHONE_STATE permission and external storage, clears the
 * current auth info in StarplayerApplication, reloads the site list and binds a new
 * SiteListAdapter. The adapter reports a selection as message 1001 on a Handler. The handler
 * stores the chosen AccountInfo as the auth info, opens ActivityLectureList and finishes this
 * screen.
 */
package com.tellalio.vodbox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import model.AccountInfo;
import app.event.DeviceUtils;
import list.SiteListAdapter;
import permission.PermissionChecker;
import util.Logger;

public class ActivitySiteList extends Activity
{
	/**
	 * Static so that the static SiteListAdapterHandler can read it without holding an instance.
	 */
	private static boolean logEnabled = true;

	/**
	 * Replaced on every successful onResume. The handler indexes into it with the position the
	 * adapter reports, so that position must come from the list currently bound.
	 */
	private List<AccountInfo> siteList = null;

	private SiteListAdapter siteAdapter = null;

	/**
	 * True when getMissingPermissions reports at least one denied permission.
	 */
	private boolean needsPermission ()
	{
		String[] permissions = getMissingPermissions();

		return ((permissions != null) && (permissions.length > 0));
	}

	/**
	 * Only READ_PHONE_STATE is checked, so the array always has zero or one entries.
	 */
	private String[] getMissingPermissions ()
	{
		List<String> missingList = new ArrayList<String>();

		if (PermissionChecker.checkPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
			missingList.add(Manifest.permission.READ_PHONE_STATE);

		return missingList.toArray(new String[missingList.size()]);
	}

	private View.OnClickListener createHelpClickListener ()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				Logger.log(logEnabled, "ActivitySiteList", "genMenuBtnHelpClickListener >>> onClick");

				openHelpActivity();
			}
		};
	}

	private View.OnClickListener createSettingClickListener ()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				Logger.log(logEnabled, "ActivitySiteList", "genMenuBtnSettingClickListener >>> onClick");

				openSettingActivity();
			}
		};
	}

	private void openHelpActivity ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "gotoActivityHelp");

		Intent intent = new Intent(this, ActivityHelp.class);

		startActivity(intent);
	}

	private void openSettingActivity ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "gotoActivitySetting");

		Intent intent = new Intent(this, ActivitySetting.class);

		// CLEAR_TOP means that if ActivitySetting is already in the task, the activities above it
		// are removed and it comes to the top instead of being stacked again.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * The dialog cannot be cancelled, and OK only closes it. onResume has already returned before
	 * loading, so the list stays unloaded until a later resume finds the permission granted.
	 */
	private void showPermissionError ()
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

		dlgBuilder.setMessage(getString(R.string.msg_permission_error));
		dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		dlgBuilder.setCancelable(false);
		dlgBuilder.create();
		dlgBuilder.show();
	}

	/**
	 * The handler is created during onResume on the main thread, so messages from the adapter are
	 * handled there.
	 */
	private Handler createHandler ()
	{
		return new SiteListAdapterHandler(this);
	}

	@Override
	public void finish ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "finish");

		super.finish();

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void finishActivity (int requestCode)
	{
		Logger.log(logEnabled, "ActivitySiteList", "finishActivity(" + requestCode + ")");

		super.finishActivity(requestCode);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		Logger.log(logEnabled, "ActivitySiteList", "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent);

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Logger.log(logEnabled, "ActivitySiteList", "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_list_site);

		// 메뉴 중 "홈" 버튼 감춤
		View menuBtnHome = findViewById(R.id.menu_btn_home);

		menuBtnHome.setVisibility(View.INVISIBLE);

		// menu_line_01
		View menuBar01 = findViewById(R.id.menu_line_01);

		menuBar01.setVisibility(View.INVISIBLE);

		// 메뉴 중 "강의" 버튼 감춤
		View menuBtnLecture = findViewById(R.id.menu_btn_lecture);

		menuBtnLecture.setVisibility(View.INVISIBLE);

		// menu_line_02
		View menuBar02 = findViewById(R.id.menu_line_02);

		menuBar02.setVisibility(View.INVISIBLE);

		// 메뉴 중 "다운로드" 버튼 감춤
		View menuBtnDownload = findViewById(R.id.menu_btn_download);

		menuBtnDownload.setVisibility(View.INVISIBLE);

		// menu_line_03
		View menuBar03 = findViewById(R.id.menu_line_03);

		menuBar03.setVisibility(View.INVISIBLE);

		// 메뉴 중 "설정" 버튼
		ImageButton menuBtnSetting = (ImageButton) findViewById(R.id.menu_btn_setting);

		menuBtnSetting.setOnClickListener(createSettingClickListener());

		// menu_line_04
		View menuBar04 = findViewById(R.id.menu_line_04);

		menuBar04.setVisibility(View.INVISIBLE);

		// 메뉴 중 "도움말" 버튼
		ImageButton menuBtnHelp = (ImageButton) findViewById(R.id.menu_btn_help);

		menuBtnHelp.setOnClickListener(createHelpClickListener());
	}

	@Override
	protected void onDestroy ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "onDestroy");

		super.onDestroy();
	}

	@Override
	protected void onPause ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "onPause");

		super.onPause();
	}

	@Override
	protected void onRestart ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "onRestart");

		super.onRestart();
	}

	@Override
	protected void onResume ()
	{
		Logger.log(logEnabled, "ActivitySiteList", "onResume");

		if (DeviceUtils.isFixLandscape(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The permission and storage checks run after super.onResume. Either failure returns
		// early, before the auth info is cleared or the list is loaded.
		super.onResume();

		if (needsPermission())
		{
			showPermissionError();

			return;
		}

		if (!StarplayerApplication.checkExternalStorage(this))
			return;

		StarplayerApplication.setIntent(this.getIntent());
		// Clears any previously chosen site, so no site counts as selected while this list is on
		// screen.
		StarplayerApplication.setAuthInfo(null);

		// 사이트와 사이트별 강의 목록을 읽음.
		siteList = StarplayerApplication.getAuthListWithContents();

		// A new adapter is built on each resume, so returning from another screen shows freshly
		// read data.
		siteAdapter = new SiteListAdapter(this, siteList, createHandler());

		ListView listView = (ListView) findViewById(R.id.site_list);

		listView.setAdapter(siteAdapter);
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		Logger.log(logEnabled, "ActivitySiteList", "onSaveInstanceState(" + outState + ")");

		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds the activity through an explicit field because a static nested class has no outer
	 * instance.
	 */
	private static class SiteListAdapterHandler extends Handler
	{
		private ActivitySiteList activity = null;

		public SiteListAdapterHandler (ActivitySiteList activity)
		{
			this.activity = activity;
		}

		@Override
		public void handleMessage (Message msg)
		{
			Logger.log(logEnabled, "ActivitySiteList", "SiteListAdapterHandler >> handleMessage()");

			switch (msg.what)
			{
				 // site select
				 case 1001 :
				 {
					 // msg.obj must be an Integer position into siteList. Any other type throws
					 // ClassCastException on this cast.
					 int pos = (Integer) msg.obj;

					 StarplayerApplication.setAuthInfo(activity.siteList.get(pos));

					 Intent intent = new Intent(activity, ActivityLectureList.class);

					 // REORDER_TO_FRONT brings an existing ActivityLectureList forward instead of
					 // creating a second one. The cp_selected extra is set to true, and then this
					 // screen finishes so it is not left underneath.
					 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					 intent.putExtra("cp_selected", true);

					 activity.startActivity(intent);
					 activity.finish();

					 break;
				 }
			}

			// Messages other than 1001 are passed only to the base Handler.
			super.handleMessage(msg);
		}
	}
}
