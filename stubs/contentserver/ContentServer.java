/*
 * Stand-in for the maker's content server (its backend cannot be had): answers the app's four
 * content requests from one catalogue file and serves the catalogue's files. Not part of the app.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /showrooms, /makes?showroomId=, /models?showroomId=&make=, /images?make=&model=&year=
 * answer JSON arrays from the catalogue (an unknown value gives [], a missing or empty parameter
 * 400). GET /files/NAME serves NAME from the "files" folder beside the catalogue. It listens on
 * the loopback address only; URLs in its answers start with http://localhost:PORT.
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8360;
    public static final String DEFAULT_CATALOGUE = "stubs/catalogue/catalogue.txt";

    private final HttpServer mServer;
    private final Catalogue mCatalogue;
    private final File mFilesDir;

    private ContentServer(int port, File catalogue) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mCatalogue = new Catalogue(catalogue, "http://localhost:" + mServer.getAddress().getPort());
        mFilesDir = new File(catalogue.getAbsoluteFile().getParentFile(), "files");
        mServer.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Reads the catalogue and starts listening on the port (0 picks a free one, see getPort).
     */
    public static ContentServer start(int port, File catalogue) throws IOException {
        ContentServer server = new ContentServer(port, catalogue);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * Arguments: [port [catalogue]], by default 8360 and stubs/catalogue/catalogue.txt. Runs
     * until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File catalogue = new File(args.length > 1 ? args[1] : DEFAULT_CATALOGUE);
        ContentServer server = start(port, catalogue);
        System.out.println("Content server on http://localhost:" + server.getPort() + "/ serving " + catalogue);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String json = null;
        if (path.equals("/showrooms")) {
            json = mCatalogue.getShowrooms();
        } else if (path.equals("/makes")) {
            if (hasParams(exchange, params, "showroomId")) {
                json = mCatalogue.getMakes(params.get("showroomId"));
            }
        } else if (path.equals("/models")) {
            if (hasParams(exchange, params, "showroomId", "make")) {
                json = mCatalogue.getModels(params.get("showroomId"), params.get("make"));
            }
        } else if (path.equals("/images")) {
            if (hasParams(exchange, params, "make", "model", "year")) {
                json = mCatalogue.getImages(params.get("make"), params.get("model"), params.get("year"));
            }
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, path.substring("/files/".length()));
            return;
        } else {
            sendNotFound(exchange);
            return;
        }
        if (json != null) {
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends 400 naming the first parameter that is missing or empty, and returns false then.
     */
    private static boolean hasParams(HttpExchange exchange, Map<String, String> params, String... names) throws IOException {
        for (String name : names) {
            String value = params.get(name);
            if (value == null || value.length() == 0) {
                send(exchange, 400, "text/plain; charset=utf-8",
                        ("missing parameter " + name + "\n").getBytes(StandardCharsets.UTF_8));
                return false;
            }
        }
        return true;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(mFilesDir, name);
        // only plain names of files directly in the files folder
        if (name.length() == 0 || !file.isFile() || !mFilesDir.equals(file.getParentFile())) {
            sendNotFound(exchange);
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Splits a raw query into decoded names and values (UTF-8, '+' as space). A later repeat of a
     * name replaces the earlier one.
     */
    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
