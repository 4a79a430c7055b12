/*
 * Sends string requests one by one off the UI thread and passes all responses together to a
 * Handler. Calling setParams before execute supplies optional per-URL parameter arrays and an
 * encoding flag. onPreExecute creates the result list and, for a non-empty message, shows a dialog
 * holding a spinner. doInBackground stores each response's RESULT_CODE and RESULT_DATA_STR in a
 * StringResult, and onPostExecute closes the dialog and posts the list as message what 1.
 * Cancelling only closes the dialog.
 */
package app.download;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.tellalio.vodbox.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.Logger;

public class StringRequestTask extends AsyncTask <Void, Long, Integer> {
	/**
	 * Results follow urls order. A field is null when the response lacks its key.
	 */
	public class StringResult {
		public String resultCode = null;
		public String resultData = null;
	}

	private Context context = null;
	private String message = null;
	private String [] urls = null;
	/**
	 * This stays null unless setParams is called. Entry i belongs to urls[i], and a null entry
	 * sends that URL without parameters.
	 */
	private List<String[]> params = null;
	/**
	 * Passed unchanged to sendStringRequest for every URL.
	 */
	private boolean encodeParams = false;
	private Handler handler = null;
	private Dialog dialog = null;
	private List<StringResult> results = null;

	/* Sub methods */
	private void closeProgressDialog() {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> closeProgressDlg");
		// Clearing the reference makes a later call from onCancelled or onPostExecute do nothing.
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void showProgressDialog() {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> showProgressDlg");
		if (null != message && 0 < message.length()) {
			// Shown only when the message is non-empty. The window's y offset is set to 120 and
			// then written back to the window.
			dialog = new Dialog(context, R.style.transparentSpinnerDialogBottom);
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.y = 120;
			dialog.getWindow().setAttributes(lp);
			// A default ProgressBar is an indeterminate spinner, and wrap_content sizes the dialog
			// around it.
			dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.show();
		}
	}

	/* Constructors */
	public StringRequestTask(
			Context context, String [] urls, Handler handler, 
			String message) {
		super();
		Logger.log(true, "StringRequestTask", "StringRequestTask");
		this.context = context;
		this.urls = urls;
		this.handler = handler;
		this.message = message;
	}
	
	/* Override methods */
	@Override
	protected Integer doInBackground(Void... params) {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> doInBackground");
		RequestSender sender = new RequestSender();
		// With urls [u1, u2] and params [[a, b], null], u1 is sent with toParamList([a, b]) and u2
		// with no parameters.
		for (int i = 0; i < this.urls.length; i++) {
			List<Map<String, String>> httpParams = null;
			if (null != this.params && null != this.params.get(i)) {
				try {
					httpParams = RequestSender.toParamList(this.params.get(i));
				} catch (UnsupportedEncodingException e) {
					// On an encoding error the request still goes out without parameters.
					Logger.logError(true, "StringRequestTask", e);
				}
			}
			Map<String, String> response = sender.sendStringRequest(this.urls[i], httpParams, 
					this.encodeParams, true);
			StringResult result = new StringResult();
			result.resultCode = response.get("RESULT_CODE");
			result.resultData = response.get("RESULT_DATA_STR");
			this.results.add(result);
			Logger.log(true, "StringRequestTask", 
					"Result code: " + result.resultCode);
			Logger.log(true, "StringRequestTask", 
					"Result string: " + result.resultData);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> onPostExecute");
		closeProgressDialog();

		// The handler is used here without a null check, so the task must be built with a non-null
		// one.
		this.handler.sendMessage(Message.obtain(this.handler, 1, this.results));
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> onProgressUpdate");
		super.onProgressUpdate(values);
	}

	/**
	 * Must run before execute, because doInBackground reads params and encodeParams on the worker
	 * thread. When params is set, it needs at least urls.length entries, or params.get(i) throws.
	 * Every parameter value and URL is logged.
	 */
	public void setParams(List<String[]> params, boolean encodeParams) {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> setParams");
		if (null != params) {
			for (int i = 0; i < params.size(); i++) {
				String [] param = params.get(i);
				for (int j = 0; j < param.length; j++) {
					Logger.log(true, "StringRequestTask", 
							"setParams: " + param[j]);
				}
			}
		}
		// urls must be non-null here, since its length is read before anything is stored.
		for (int i = 0; i < urls.length; i++) {
			Logger.log(true, "StringRequestTask", 
					"urls: " + urls[i]);
		}
		this.params = params;
		this.encodeParams = encodeParams;
	}

	@Override
	protected void onCancelled() {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> onCancelled");
		// No message is posted on cancellation, so the handler never sees partial results.
		closeProgressDialog();
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		Logger.log(true, "StringRequestTask", "StringRequestTask >>> onPreExecute");
		if (null != this.results) {
			this.results = null;
		}
		// The list is built on the UI thread before doInBackground appends one StringResult per
		// URL.
		this.results = new ArrayList<StringResult>();
		showProgressDialog();
		super.onPreExecute();
	}
}
