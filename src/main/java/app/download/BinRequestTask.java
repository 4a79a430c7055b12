/*
 * Runs binary requests one after another on a background thread and delivers all their results to
 * a Handler at once. onPreExecute creates a new result list and, when a message is given, shows a
 * spinner dialog that the user cannot cancel. doInBackground sends each urls[i] with paths[i]
 * through RequestSender and stores the response's RESULT_CODE and RESULT_DATA_STR in a BinResult.
 * onPostExecute then closes the dialog and posts the list to the handler as message what 1.
 */
package app.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.Logger;

/**
 * doInBackground returns null, so onPostExecute always receives null as its Integer.
 */
public class BinRequestTask extends AsyncTask <Void, Long, Integer> {
	/**
	 * There is one entry per URL, in urls order. A field stays null when the response map lacks
	 * its key.
	 */
	public class BinResult {
		public String resultCode = null;
		public String resultData = null;
	}

	private Context context = null;
	private String message = null;
	private String [] urls = null;
	private String [] paths = null;
	private List<String[]> params = null;
	private Handler handler = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The four-argument constructor keeps this default of true. The value is passed to
	 * sendBinRequest for every URL.
	 */
	private boolean useApacheHttpClient = true;
	/**
	 * The same list instance, not a copy, is handed to the handler as the message object.
	 */
	private List<BinResult> results = null;

	/* Sub methods */
	private void closeProgressDialog() {
		Logger.log(true, "BinRequestTask", "closeProgressDlg");
		if (null != progressDialog) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	private void showProgressDialog() {
		Logger.log(true, "BinRequestTask", "showProgressDlg");
		// A null or empty message means no dialog, and the task runs without visible progress.
		if (null != message && 0 < message.length()) {
			// Any earlier dialog is dismissed first, so a repeated call cannot leave a stale one
			// on screen.
			if (null != progressDialog) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(context);
			// The dialog is not cancelable, so only closeProgressDialog from onPostExecute or
			// onCancelled removes it.
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.show();
		}
	}

	/* Constructors */
	public BinRequestTask(
			Context context, String [] urls, String [] paths, 
			Handler handler, String message) {
		super();
		Logger.log(true, "BinRequestTask", "BinRequestTask");
		this.context = context;
		this.urls = urls;
		this.paths = paths;
		this.handler = handler;
		this.message = message;
	}

	public BinRequestTask(
			Context context, String [] urls, String [] paths, 
			Handler handler, String message, boolean useApacheHttpClient) {
		super();
		Logger.log(true, "BinRequestTask", 
				"BinRequestTask useApacheHttpClient: " + useApacheHttpClient);
		this.context = context;
		this.urls = urls;
		this.paths = paths;
		this.handler = handler;
		this.message = message;
		this.useApacheHttpClient = useApacheHttpClient;
	}

	/* Override methods */
	@Override
	protected Integer doInBackground(Void... params) {
		Logger.log(true, "BinRequestTask", "doInBackground");
		RequestSender sender = new RequestSender();
		// Index i pairs urls[i] with paths[i] and params.get(i), so both must be at least as long
		// as urls.
		for (int i = 0; i < this.urls.length; i++) {
			List<Map<String, String>> httpParams = null;
			if (null != this.params) {
				try {
					httpParams = RequestSender.toParamList(this.params.get(i));
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, the request is still sent with httpParams left null.
					Logger.logError(true, "BinRequestTask", e);
				}
			}
			Map<String, String> response = sender.sendBinRequest(
					this.urls[i], this.paths[i], httpParams, false, this.useApacheHttpClient);
			BinResult result = new BinResult();
			result.resultCode = response.get("RESULT_CODE");
			result.resultData = response.get("RESULT_DATA_STR");
			this.results.add(result);
			Logger.log(true, "BinRequestTask", 
					"URL: " + this.urls[i] + ", PATH: " + this.paths[i]);
			Logger.log(true, "BinRequestTask", 
					"Result code: " + result.resultCode);
			Logger.log(true, "BinRequestTask", 
					"Result string: " + result.resultData);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Logger.log(true, "BinRequestTask", "onPostExecute");
		closeProgressDialog();

		if (null != this.handler) {
			// Nothing is posted when the handler is null.
			this.handler.sendMessage(Message.obtain(this.handler, 1, this.results));
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		Logger.log(true, "BinRequestTask", "onProgressUpdate");
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		Logger.log(true, "BinRequestTask", "onCancelled");
		closeProgressDialog();
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		Logger.log(true, "BinRequestTask", "onPreExecute");
		if (null != this.results) {
			this.results = null;
		}
		// The list is created here on the UI thread, before doInBackground starts appending to it.
		this.results = new ArrayList<BinResult>();
		showProgressDialog();
		super.onPreExecute();
	}
}
