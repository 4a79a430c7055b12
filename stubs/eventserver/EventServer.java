// Stand-in for the site's event server, which is not available here: answers the app's event
// posts on 127.0.0.1 and keeps what arrived for tests. Plain JDK only (no Android classes).
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EventServer {

    private static final String TAG = "EventServer";
    private static final String PATH = "/event";

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private final Map<String, Refusal> refusals = new HashMap<String, Refusal>();

    private static class Refusal {
        final int code;
        final String message;

        Refusal(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public EventServer(int port) {
        try {
            server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
        log("listening on " + getUrl());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public List<Map<String, String>> getRequests() {
        synchronized (requests) {
            return new ArrayList<Map<String, String>>(requests);
        }
    }

    public Set<String> getDevices(String license) {
        synchronized (devices) {
            Set<String> set = devices.get(license == null ? "" : license);
            return set == null ? new HashSet<String>() : new HashSet<String>(set);
        }
    }

    public void refuse(String event, int code, String message) {
        synchronized (refusals) {
            refusals.put(event, new Refusal(code, message));
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, POST");
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(method)) {
            parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
        }
        synchronized (requests) {
            requests.add(Collections.unmodifiableMap(params));
        }
        log("request " + params);

        String json = answer(params);
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        log("answer " + json);
    }

    private String answer(Map<String, String> params) {
        String event = params.get("event");
        String license = params.get("license") == null ? "" : params.get("license");
        String deviceId = params.get("device_id");

        Refusal refusal;
        synchronized (refusals) {
            refusal = event == null ? null : refusals.get(event);
        }
        if (refusal != null) {
            return json(refusal.code, refusal.message, "", "");
        }
        if (event == null || event.length() == 0) {
            return json(1, "missing event", "", "");
        }
        if ("register_device_id".equals(event)) {
            if (deviceId == null || deviceId.length() == 0) {
                return json(1, "missing device_id", "", "");
            }
            synchronized (devices) {
                Set<String> set = devices.get(license);
                if (set == null) {
                    set = new HashSet<String>();
                    devices.put(license, set);
                }
                set.add(deviceId);
            }
            return json(0, "registered", "", "");
        }
        if ("unregister_device_id".equals(event)) {
            boolean removed;
            synchronized (devices) {
                Set<String> set = devices.get(license);
                removed = set != null && deviceId != null && set.remove(deviceId);
            }
            if (!removed) {
                return json(1, "device " + deviceId + " is not registered for license " + license,
                        "", "");
            }
            return json(0, "unregistered", "", "");
        }
        if ("download_begin_content".equals(event)) {
            String url = params.get("content_url");
            return json(0, "ok", newKey(), url == null ? "" : url);
        }
        return json(0, "ok", "", "");
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String json(int code, String message, String key, String url) {
        return "{\"code\":" + code
                + ",\"message\":" + quote(message)
                + ",\"key\":" + quote(key)
                + ",\"url\":" + quote(url)
                + ",\"status\":0,\"ratio\":0}";
    }

    static String quote(String s) {
        if (s == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s; // malformed %-escape: keep it as sent
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // plain stdout so this class also runs outside Android
    private static void log(String msg) {
        System.out.println(TAG + ": " + msg);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EventServer server = new EventServer(port);
        server.start();
        System.out.println(server.getUrl());
        // keep running until the process is killed
        Thread.currentThread().join();
    }
}
