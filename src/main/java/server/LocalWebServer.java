package server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.SimpleWebServer;
import util.Logger;

/**
 * Serves files from its folders over loopback HTTP, with Range requests answered by
 * Content-Range, so that a file can be read by URL.
 */
public class LocalWebServer extends SimpleWebServer {

    private static volatile boolean running = false;

    public LocalWebServer(String host, int port, List<File> wwwroots, boolean quiet) {
        super(host, port, wwwroots, quiet);
    }

    /** A free TCP port on this machine. */
    public static int getAvailablePort() {
        try {
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            return port;
        } catch (IOException e) {
            Logger.logError(true, "LocalWebServer", e);
            return 0;
        }
    }

    /** True while a LocalWebServer is started. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }

    /**
     * A range that ends at or past the last byte means the rest of the file (RFC 7233): it is
     * passed on as "bytes=N-".
     */
    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String range = headers.get("range");
        if (range != null && range.matches("bytes=\\d+-\\d+")) {
            File file = new File(rootDirs.get(0), session.getUri());
            String[] parts = range.substring(6).split("-");
            if (Long.parseLong(parts[1]) >= file.length()) {
                headers.put("range", "bytes=" + parts[0] + "-");
            }
        }
        return super.serve(session);
    }
}
