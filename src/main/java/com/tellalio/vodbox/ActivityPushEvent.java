/*
 * Shows a web page whose address arrives in the launching intent's "PUSH_URL" extra, inside a
 * WebView with JavaScript on, caching off and zoom enabled. onCreate wires the back button, sets a
 * WebViewClient that logs page events, and sets a WebChromeClient that turns JavaScript alert,
 * confirm and prompt calls into native dialogs and drives a loading progress bar. The back key
 * walks the WebView history before closing the screen. finish and the pause and resume hooks set
 * the transition animations, and the other lifecycle overrides log and delegate to the superclass.
 */
package com.tellalio.vodbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import app.event.DeviceUtils;
import util.Logger;

public class ActivityPushEvent extends Activity
{
	/**
	 * Assigned in onCreate and dereferenced by onBackPressed, so it stays null only until onCreate
	 * has run.
	 */
	private WebView webView = null;

	public ActivityPushEvent ()
	{
		super();

		Logger.log(true, "ActivityPushEvent", "Constructor");
	}

	private View.OnClickListener createBackClickListener ()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick (View v)
			{
				// The on-screen back button closes the screen at once, unlike the back key, which
				// first steps back through the page history.
				finish();
			}
		};
	}

	@Override
	public void finish ()
	{
		Logger.log(true, "ActivityPushEvent", "finish");

		super.finish();

		// Called after super.finish so the fade animations apply to this activity's exit.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void finishActivity (int requestCode)
	{
		Logger.log(true, "ActivityPushEvent", "finishActivity(" + requestCode + ")");

		super.finishActivity(requestCode);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		Logger.log(true, "ActivityPushEvent", "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent);

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed ()
	{
		// Back steps through the WebView history first, and the activity closes only when there is
		// no earlier page.
		if (webView.canGoBack())
			webView.goBack();
		else
			finish();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Logger.log(true, "ActivityPushEvent", "onCreate");

		super.onCreate(savedInstanceState);

		// The launching intent must carry extras with a PUSH_URL string, because getExtras()
		// returns null for an intent without extras and this line would then throw.
		String pushUrl = this.getIntent().getExtras().getString("PUSH_URL");

		setContentView(R.layout.layout_pushevent);

		// 뒤로 가기 버튼
		ImageButton backButton = (ImageButton) findViewById(R.id.help_btn_back);
		backButton.setOnClickListener(createBackClickListener());

		// help_webview
		webView = (WebView) findViewById(R.id.help_webview);
		// Overlay scrollbars are drawn over the page content, so they take no width from the
		// layout.
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// 캐쉬에 남아 있는 내용을 지운다
		webView.clearCache(true);

		// 내부에서 페이지 로딩
		webView.setWebViewClient(new HelpWebViewClient());

		// Page scripts need JavaScript enabled, and the alert, confirm and prompt handling in
		// HelpWebChromeClient is only reached when they run.
		webView.getSettings().setJavaScriptEnabled(true);
		// Together with clearCache above, this makes every load fetch the page from the network
		// rather than from a stored copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Starts the page at the zoomed-out default density, and the built-in controls let the
		// user zoom in from there.
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		// <webView>에서 javascript로 alert, confirm 창이 뜰 때 핸들링
		webView.setWebChromeClient(new HelpWebChromeClient());

		// URL로 설정한다.
		webView.loadUrl(pushUrl);
	}

	@Override
	protected void onDestroy ()
	{
		Logger.log(true, "ActivityPushEvent", "onDestroy");

		super.onDestroy();
	}

	@Override
	protected void onPause ()
	{
		Logger.log(true, "ActivityPushEvent", "onPause");

		// Turns off the default transition animation while this activity is paused.
		overridePendingTransition(0, 0);

		super.onPause();
	}

	@Override
	protected void onRestart ()
	{
		Logger.log(true, "ActivityPushEvent", "onRestart");

		super.onRestart();
	}

	@Override
	protected void onResume ()
	{
		Logger.log(true, "ActivityPushEvent", "onResume");

		overridePendingTransition(0, 0);

		// When DeviceUtils reports a fixed-landscape setting, the orientation is locked to
		// landscape before super.onResume runs.
		if (DeviceUtils.isFixLandscape(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		Logger.log(true, "ActivityPushEvent", "onSaveInstanceState(" + outState + ")");

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart ()
	{
		Logger.log(true, "ActivityPushEvent", "onStart");

		super.onStart();
	}

	/**
	 * Setting any WebViewClient keeps link navigation inside this WebView. This one logs page
	 * start, page finish and load errors, then defers to the default handling.
	 */
	private class HelpWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished (WebView view, String url)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebViewClient >>> onPageFinished: " + url);

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebViewClient >>> onPageStarted: " + url);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebViewClient >>> onReceivedError(" + errorCode + "), " + failingUrl);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private class HelpWebChromeClient extends WebChromeClient
	{
		/**
		 * Initialised when the client is constructed in onCreate, which is after setContentView,
		 * so findViewById can find the progress view.
		 */
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_webloading);

		@Override
		public boolean onJsAlert (WebView view, String url, String message, final JsResult result)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebChromeClient >>> onJsAlert: " + url + ", " + message);

			// The activity is used as the dialog context because a dialog needs a window to attach
			// to.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ActivityPushEvent.this);

			dlgBuilder.setTitle(getString(R.string.msg_title_err_js));
			dlgBuilder.setMessage(message);
			dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					// Confirming releases the page script, which is blocked until the alert is
					// answered. The dialog cannot be cancelled, so OK is the only way to close it.
					result.confirm();
				}
			});
			dlgBuilder.setCancelable(false);
			dlgBuilder.create();
			dlgBuilder.show();

			// Returning true tells the WebView the dialog was handled here, so it shows no default
			// dialog of its own.
			return true;
		}

		@Override
		public boolean onJsConfirm (WebView view, String url, String message, final JsResult result)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebChromeClient >>> onJsConfirm: " + url + ", " + message);

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ActivityPushEvent.this);

			dlgBuilder.setTitle(getString(R.string.msg_title_err_js));
			dlgBuilder.setMessage(message);
			dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					result.confirm();
				}
			});
			dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					result.cancel();
				}
			});
			// Dismissing with back or an outside touch resolves the confirm as cancelled, so the
			// page is not left waiting.
			dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog)
				{
					result.cancel();
				}
			});
			// Back or an outside touch closes this dialog, and the cancel listener above answers
			// the page in that case.
			dlgBuilder.setCancelable(true);
			dlgBuilder.create();
			dlgBuilder.show();

			return true;
		}

		@Override
		public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, final JsPromptResult result)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebChromeClient >>>   onJsConfirm: " + url + ", " + message + ", " + defaultValue);

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ActivityPushEvent.this);

			dlgBuilder.setTitle(getString(R.string.msg_title_err_js));
			dlgBuilder.setMessage(message);
			dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					// The dialog has no input field, so OK calls confirm() without passing any
					// text.
					result.confirm();
				}
			});
			dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					result.cancel();
				}
			});
			dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog)
				{
					result.cancel();
				}
			});
			// As with confirm, cancelling the dialog answers the prompt through the cancel
			// listener.
			dlgBuilder.setCancelable(true);
			dlgBuilder.create();
			dlgBuilder.show();

			return true;
		}

		@Override
		public void onProgressChanged (WebView view, int newProgress)
		{
			Logger.log(true, "ActivityPushEvent", "HelpWebChromeClient >>> onProgressChanged");

			// newProgress runs from 0 to 100.
			progressBar.setProgress(newProgress);

			// At 100 the bar is hidden and cookies are synced to storage. Any lower value shows
			// the bar again, so a new navigation makes it reappear.
			if (newProgress == 100)
			{
				progressBar.setVisibility(View.GONE);

				CookieSyncManager.getInstance().sync();
			}
			else
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
