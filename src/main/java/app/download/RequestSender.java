package app.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Logger;

/**
 * Sends one HTTP request and answers with a map: RESULT_CODE is "RESULT_SUCCESS" for a 2xx
 * answer (or RESULT_FAIL_HTTP / RESULT_FAIL_IO), RESULT_DATA_STR the body text.
 */
public class RequestSender {

    /**
     * Turns flat key/value pairs into one map per pair ("name", "value" and "encoded", the
     * value URL-encoded). A null value is sent as an empty one.
     */
    public static List<Map<String, String>> toParamList(String[] params) throws UnsupportedEncodingException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            String value = (params[i + 1] == null) ? "" : params[i + 1];
            Map<String, String> param = new HashMap<String, String>();
            param.put("name", params[i]);
            param.put("value", value);
            param.put("encoded", URLEncoder.encode(value, "UTF-8"));
            list.add(param);
        }
        return list;
    }

    /** POSTs the params as a form (GET with a query when post is false). */
    public Map<String, String> sendStringRequest(String url, List<Map<String, String>> params, boolean encode, boolean post) {
        return send(url, params, encode, post, null);
    }

    /**
     * Saves the body to path. Every request goes through HttpURLConnection, whichever client the
     * caller asks for.
     */
    public Map<String, String> sendBinRequest(String url, String path, List<Map<String, String>> params, boolean post, boolean useApacheHttpClient) {
        return send(url, params, true, post, path);
    }

    private Map<String, String> send(String url, List<Map<String, String>> params, boolean encode, boolean post, String path) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("RESULT_CODE", "RESULT_FAIL_IO");
        StringBuilder query = new StringBuilder();
        for (int i = 0; params != null && i < params.size(); i++) {
            if (i > 0) {
                query.append('&');
            }
            query.append(params.get(i).get("name")).append('=').append(params.get(i).get(encode ? "encoded" : "value"));
        }
        HttpURLConnection conn = null;
        try {
            String target = (!post && query.length() > 0) ? url + (url.contains("?") ? "&" : "?") + query : url;
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            }
            int status = conn.getResponseCode();
            InputStream is = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            OutputStream out = (path != null && status / 100 == 2) ? new FileOutputStream(new File(path)) : body;
            byte[] buffer = new byte[8192];
            int read;
            while (is != null && (read = is.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            result.put("RESULT_DATA_STR", (out == body) ? body.toString("UTF-8") : path);
            result.put("RESULT_CODE", (status / 100 == 2) ? "RESULT_SUCCESS" : "RESULT_FAIL_HTTP");
        } catch (IOException e) {
            Logger.logError(true, "RequestSender", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
