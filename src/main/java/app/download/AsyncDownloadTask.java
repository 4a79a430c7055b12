/*
 * Downloads a remote file over HTTP into a local file on a background thread, resuming from the
 * local file's current length; with task type "file_size" it only reports the remote size.
 * doInBackground picks runDownload or queryFileSize by taskType, and both build the address with
 * buildRequestData and get the size from fetchRemoteSize. Results reach the Handler as
 * Message.what codes: 0 remote size, 2 progress, 1 finished, 4 failed, 3 cancelled. The key, salt,
 * referer, secured and task-type setters must be called before execute, because the worker thread
 * reads those fields.
 */
package app.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import drm.DrmUtil;
import util.Logger;

public class AsyncDownloadTask extends AsyncTask<Void, Long, Integer> {

	private String url = null;
	private String referer = null;
	private String filePath = null;
	/**
	 * When true, the merged parameters are sent as a POST body instead of being appended to the
	 * URL query.
	 */
	private boolean postRequest = false;
	/**
	 * Alternating name and value entries that buildRequestData joins into a query string.
	 */
	private String params[] = null;
	
	private String key = null;
	private String salt = null;
	
	private Handler handler = null;
	
	/**
	 * Compared case-insensitively with "download" and "file_size"; any other value makes
	 * doInBackground do nothing.
	 */
	private String taskType = "download";
	
	/**
	 * Written from the calling thread by setCancel and onCancelled and read by the download loop
	 * on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Outcome of runDownload; onPostExecute compares it with "RESULT_SUCCESS" to choose between
	 * messages 1 and 4.
	 */
	private String result = "RESULT_SUCCESS";
	
	/**
	 * Starts at the local file's length so a rerun resumes, and doubles as the write offset and
	 * the progress value.
	 */
	private long downloadedBytes = 0;
	private long totalBytes = 0;
	
	/**
	 * Switches both the size probe and the download to ranged requests carrying the custom
	 * streaming headers.
	 */
	private boolean secured = false;
	
	/**
	 * Static, so it is shared by every instance and holds whatever the most recent runDownload
	 * decided.
	 */
	public static boolean drmContent = false;
	
	public AsyncDownloadTask(String url, String filePath, Handler handler) {		
		Logger.log(true, "AsyncDownloadTask", "AsyncDownloadTask url: "+ url + " path: "+filePath);
		this.url = url;
		this.filePath = filePath;
		this.handler = handler;
	}
	
	/**
	 * Adds up the signed bytes of the default-charset encoding and returns the sum in hex, e.g.
	 * "ab" gives 97+98=195, returned as "c3". Bytes above 127 count as negative, so a negative sum
	 * comes back as an eight-digit two's-complement hex string.
	 */
	public static String checksum(String input)
	{
	    int checksum = 0;
	    byte[] bytes = input.getBytes(); //Returns a byte array containing the bytes in the default character set.
	    for (int pos = 0; pos < bytes.length; pos++) {
	        checksum += bytes[pos];
	    }
	    return Integer.toHexString(checksum);
	}
	
	private Map<String, String> buildRequestData(String url, String[] params) {		
		Logger.log(true, "AsyncDownloadTask", "getRequestDataSet url: "+ url + ", params: "+params);
		String urlFixed = url;
	
		String paramsSet = "";
	
		if(url.contains("?")) {
			String separator = "\\?";
			String[] items = url.split(separator, 2);
			
			urlFixed = items[0];
			paramsSet += items[1];
		}
		
		// build params set
		if(params !=null ) {
			String key =null;
			String value = null;
			
			for(int pos=0; pos<params.length; pos++) {
				// Even indexes are names and odd indexes are values; a pair is emitted once both
				// are set, and then both are cleared.
				if((pos+1)%2==0) {
					value = params[pos];
				} else {
					key = params[pos];
				}
				
				if(key!=null && value!=null) {
					String param = key+"="+value;
					
					if(paramsSet.length()>0) {
						paramsSet += "&";
					}
					
					paramsSet += param;
					
					key = null;
					value = null;
				}
			}
		}

		Map<String, String> requestData = new HashMap<String, String>(); 
		
		requestData.put("URL", urlFixed);
		requestData.put("PARAMS", paramsSet);
		
		return requestData;
	}
	
	/**
	 * Returns 0 on any exception or when no total can be found, and callers treat a value of 0 or
	 * less as failure. Without secured it returns getContentLength, which is -1 when the length is
	 * unknown.
	 */
	private long fetchRemoteSize(String url) {

		long sizeTotal = 0;
		
		URL fixedURL = null;
		
		try {
			fixedURL = new URL(url);
			String host = fixedURL.getHost();
			
			HttpURLConnection conn = (HttpURLConnection)fixedURL.openConnection();
			
			Logger.log(true, "AsyncDownloadTask", "secured: " + secured);
			
			if(secured) {
				if(referer == null)
					referer = host;
								
				// Asks only for the first 1024 bytes, "bytes=0-1023"; the total then comes from
				// the Content-Range reply.
				String rangeSet = "bytes=0-"+Integer.toString(1024-1);
				
				String checksumHdr = checksum(rangeSet);
				
				conn.setRequestProperty("Cache-Control", "no-cache, no-store, no-transform");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Host", host);
				conn.setRequestProperty("Referer", referer);
				conn.setRequestProperty("Range", rangeSet);
				conn.setRequestProperty("User-Agent", "StarPlayer/1.0");
				conn.setRequestProperty("X-Streaming-Session", "01234567890");
				conn.setRequestProperty("X-Streaming-Checksum", checksumHdr);
				conn.setRequestProperty("Accept", "");
				conn.setRequestProperty("X-Streaming-Domain", host);
				
				// total size is the part after "/" in the Content-Range header
				String range = "";
				// Reading the header fields sends the request, so every request property must be
				// set before this call.
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				List<String> values = null;
				
				if(headerFields!=null) {
					// Tried with two spellings because the case of the map key depends on the
					// server and the connection implementation.
					values = headerFields.get("Content-Range");
					
					if(values==null) {
						values = headerFields.get("content-range");
					}
				}
				
				if(values!=null) {
					String separators = "\\/";
					// For "bytes 0-1023/5000" the text after the last '/' is "5000"; with no '/'
					// the range stays empty and the size stays 0.
					String valueSegmented = values.get(0);
					String[] items = valueSegmented.split(separators);
					
					if(1<items.length)
						range = items[items.length-1];
					
					if(range.length()>0) {
						sizeTotal = Long.parseLong(range);
					}
				}
			} else {
				sizeTotal = conn.getContentLength();
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			Logger.logError(true, "AsyncDownloadTask", e);
		} catch (IOException e) {
			Logger.logError(true, "AsyncDownloadTask", e);
		} 

		return sizeTotal;
	}
	
	private void runDownload() {
		
		Logger.log(true, "AsyncDownloadTask", "taskDownload()");

		Map<String, String> requestData = buildRequestData(url, params);
		
		String urlFixed = requestData.get("URL");
		String paramSet = requestData.get("PARAMS");
		
		Logger.log(true, "AsyncDownloadTask", "taskDownload >>> urlFiexed:"+urlFixed);
		Logger.log(true, "AsyncDownloadTask", "taskDownload >>> params:"+paramSet);
		
		// Decides whether the 100-byte header scrambling further down is skipped for this file.
		if(DrmUtil.isDrmContent(urlFixed, referer)) {
			Logger.log(true, "AsyncDownloadTask", "taskDownload >>> DRM Content");
			drmContent = true;
		} else {
			drmContent = false;
		}

		// For GET the parameters join the URL, so the size probe and the download ask for the same
		// resource.
		if(!postRequest && paramSet != null && 0<paramSet.length()) {
			urlFixed += "?"+paramSet;
		}
		
		totalBytes = fetchRemoteSize(urlFixed);
		
		// 0: remote file size
		handler.sendMessage(Message.obtain(handler, 0, totalBytes));
		
		if(totalBytes<=0) {
			result = "RESULT_FAIL_IO";
			
			return;
		}
		
		// Judged from the local path's last segment, e.g. "/sdcard/song.mp3" becomes "SONG.MP3",
		// which ends in "MP3".
		boolean isMP3Audio = Uri.parse(filePath).getLastPathSegment()
				.toUpperCase(Locale.getDefault()).endsWith("MP3");
		
		Logger.log(true, "AsyncDownloadTask", " isMP3Audio=" + isMP3Audio + " filePath = " + filePath);
		
		File fileStream = null;
		RandomAccessFile fileAccessor = null;
	
		try {
			fileStream = new File(filePath);
			if(!fileStream.exists()) {
				fileStream.createNewFile();
			}
			
			fileAccessor = new RandomAccessFile(fileStream, "rw");
			// An existing partial file sets the resume point, and seek moves the write position to
			// its end so new bytes are appended.
			downloadedBytes = fileAccessor.length();
			Logger.log(true, "AsyncDownloadTask", "sizeDownload:"+downloadedBytes);
			
			fileAccessor.seek(downloadedBytes);
		} catch (IOException e) {
			Logger.logError(true, "AsyncDownloadTask", e);
			
			if(fileAccessor!=null) {
				try {
					fileAccessor.close();
				} catch (IOException ex) {
					Logger.logError(true, "AsyncDownloadTask", ex);
				}
				
				fileAccessor = null;
			}
			
			if(fileStream!=null) {
				fileStream = null;
			}
		}

		if(fileStream==null || fileAccessor==null) {
			result = "RESULT_FAIL_IO";
			
			return;
		}
		
		URL fixedURL = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		
		try {
			Logger.log(true, "AsyncDownloadTask", "urlFixed:"+urlFixed);
			fixedURL = new URL(urlFixed);
			String host = fixedURL.getHost();			
			conn = (HttpURLConnection)fixedURL.openConnection();
			
			String range = null;
			
			// The plain Range is open-ended; the secured one adds totalBytes as its end and sends
			// a checksum of that exact Range string.
			if(!secured) {
				range = "bytes="+Long.toString(downloadedBytes)+"-";
			} else {
				if(referer == null)
					referer = host;
				
				range = "bytes="+Long.toString(downloadedBytes)+"-"+Long.toString(totalBytes);
				
				String checksumHdr = checksum(range);
				
				conn.setRequestProperty("Cache-Control", "no-cache, no-store, no-transform");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Host", host);
				conn.setRequestProperty("Referer", referer);
				conn.setRequestProperty("User-Agent", "StarPlayer/1.0");
				conn.setRequestProperty("X-Streaming-Session", "01234567890");
				conn.setRequestProperty("X-Streaming-Checksum", checksumHdr);
				conn.setRequestProperty("Accept", "");
				conn.setRequestProperty("X-Streaming-Domain", host);
			}	
			
			Logger.log(true, "AsyncDownloadTask", "range:" + range);
			
			conn.setRequestProperty("Range", range);
			conn.connect();
			
			if(postRequest) {
				Logger.log(true, "AsyncDownloadTask", "isPost");
				
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(paramSet.getBytes("UTF-8"));
				
				os.flush();
				os.close();
			}
				
			is = conn.getInputStream();
			
			byte[] buffer = new byte[1024*128];
			long lastProgressTime = System.currentTimeMillis();
			byte fixedBuffer[] = new byte[100];
			byte encBuffer[] = new byte[100];
			boolean headerScrambled = false;
			
			int lenRead = 0;
			
			// Keystream for MP3 files, built from key and salt joined by "-".
			byte bytesKey[] = String.format("%s-%s", key, salt).getBytes();
			
			int cntKey = 0;
			
			// Cancellation is checked after each read, so the chunk that was just read is dropped
			// when the loop stops.
			while((lenRead = is.read(buffer))>0 ) {
				if(cancelled || isCancelled()) {
					Logger.log(true, "AsyncDownloadTask", "taskDownload >>> download canceld");
					break;
				}

				if(!isMP3Audio) {
					// On a resumed file that already has more than 100 bytes, the header step is
					// marked done so it is not XORed a second time.
					if(100<downloadedBytes) {// first 100 bytes already written
						headerScrambled = true;
					}

				}
				else { // for mp3
					// The key index comes from the absolute file offset, so a resumed file
					// continues the same keystream, e.g. key length 10 with 1234 bytes present
					// starts at index 4.
					cntKey = (int)downloadedBytes%bytesKey.length;
	
					for(int pos=0; pos<lenRead; pos++) {
						buffer[pos]^=bytesKey[cntKey];
						cntKey++;
						
						if(cntKey == bytesKey.length) {
							cntKey = 0;
						}
					}
				}
				
				fileAccessor.write(buffer, 0, lenRead);
				
				downloadedBytes += lenRead;
				
				// Progress is throttled to at most one update per 500 ms.
				if(500 < System.currentTimeMillis()-lastProgressTime) {
					publishProgress(downloadedBytes);
					
					lastProgressTime = System.currentTimeMillis();
				}

				// Once 100 bytes are on disk, those first 100 bytes are XORed in place with the
				// key bytes alone, cycling through them. The write position is then restored to
				// downloadedBytes so appending continues. headerScrambled limits this to once per
				// run.
				if (!isMP3Audio && !drmContent && key != null && (100 <= downloadedBytes && !headerScrambled)) {

					Logger.log(true, "AsyncDownloadTask", "file encryption !!!");

					cntKey = 0;
					bytesKey = key.getBytes();

					fileAccessor.seek(0);
					fileAccessor.read(fixedBuffer, 0, 100);

					// do encryption with key
					for (int pos = 0; pos < fixedBuffer.length; pos++) {
						encBuffer[pos] = (byte) (fixedBuffer[pos] ^ bytesKey[cntKey]);

						cntKey++;
						if (cntKey == bytesKey.length) {
							cntKey = 0;
						}
					}

					fileAccessor.seek(0);
					fileAccessor.write(encBuffer, 0, 100);

					fileAccessor.seek(0);
					fileAccessor.read(fixedBuffer, 0, 100);

					fileAccessor.seek(downloadedBytes);

					headerScrambled = true;
				}
			}
		} catch (MalformedURLException e) {
			result = "RESULT_FAIL_URL_FORM";
			
			Logger.logError(true, "AsyncDownloadTask", e);
		} catch (FileNotFoundException e) {
			result = "RESULT_FAIL_PROTOCOL";
			
			Logger.logError(true, "AsyncDownloadTask", e);
		} catch (IOException e) {
			result = "RESULT_FAIL_IO";			
			
			Logger.logError(true, "AsyncDownloadTask", e);
		} finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.logError(true, "AsyncDownloadTask", e);
				}
			}
			
			if(conn!=null) {
				conn.disconnect();
			}
		}

		try {
			fileAccessor.close();
		} catch (IOException e) {
			Logger.logError(true, "AsyncDownloadTask", e);
		} finally {
			// Any run that was not cancelled and whose byte count differs from the total is a
			// failure, even if the loop ended normally.
			if(!cancelled && downloadedBytes!=totalBytes)
				result = "RESULT_FAIL_IO";
		}
	}

	
	/**
	 * Uses the same URL building and size probe as runDownload but only sends message 0.
	 * onPostExecute and onProgressUpdate send nothing for this task type.
	 */
	private void queryFileSize() {
		
		Logger.log(true, "AsyncDownloadTask", "taskFileSize");
		
		Map<String, String> requestData = buildRequestData(url, params);
		
		String urlFixed = requestData.get("URL");
		String paramSet = requestData.get("PARAMS");
		
		if(!postRequest && paramSet != null && 0<paramSet.length()) {
			urlFixed += "?"+paramSet;
		}
		
		totalBytes = fetchRemoteSize(urlFixed);
		
		Logger.log(true, "AsyncDownloadTask", "urlFixed:"+urlFixed);
		Logger.log(true, "AsyncDownloadTask", "sizeTotal:"+Long.toString(totalBytes));
		
		handler.sendMessage(Message.obtain(handler, 0, totalBytes));
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Logger.log(true, "AsyncDownloadTask", "doInBackground()");
		
		if(cancelled || isCancelled())
			return null;
		
		if(taskType.equalsIgnoreCase("download")) {
			runDownload();
		} else if(taskType.equalsIgnoreCase("file_size")) {
			queryFileSize();
		}
		
		return null;
	}
	
	@Override
	protected void onCancelled(Integer result) {
		Logger.log(true, "AsyncDownloadTask", "onCancelled");
			
		cancelled = true;
		
		// 3: download cancelled
		handler.sendMessage(Message.obtain(handler, 3, downloadedBytes));
		
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		Logger.log(true, "AsyncDownloadTask", "onPostExecute()");
		
		// 1: finished, 4: failed, 3: cancelled
		if(taskType.equalsIgnoreCase("download")) {
			if(!cancelled && !isCancelled()) {
				if(this.result.equalsIgnoreCase("RESULT_SUCCESS")) {
					handler.sendMessage(Message.obtain(handler, 1, downloadedBytes));
				} else {
					if(downloadedBytes == totalBytes && 0<totalBytes) {
						this.result = "RESULT_SUCCESS";
						handler.sendMessage(Message.obtain(handler, 1, downloadedBytes));
					} else {
						handler.sendMessage(Message.obtain(handler, 4, downloadedBytes));
					}
				}
			} else {
				handler.sendMessage(Message.obtain(handler, 3, downloadedBytes));
			}
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		Logger.log(true, "AsyncDownloadTask", "onProgressUpdate");
		
		// 2: downloading
		if(taskType.equalsIgnoreCase("download"))
			handler.sendMessage(Message.obtain(handler, 2, values[0]));
		
		super.onProgressUpdate(values);
	}
	
	/**
	 * Only raises the flag. The loop stops after its next read, and onPostExecute then sends
	 * message 3.
	 */
	public void setCancel() {
		Logger.log(true, "AsyncDownloadTask", "setCancel");

		cancelled = true;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setSalt(String salt) {
		this.salt = salt;
	}
	
	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	public void setSecured(boolean secured) {
		this.secured = secured;
	}
	
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	@Override
	protected void onPreExecute() {
		Logger.log(true, "AsyncDownloadTask", "onPreExecute()");
		
		cancelled = false;
		
		super.onPreExecute();
	}
}
