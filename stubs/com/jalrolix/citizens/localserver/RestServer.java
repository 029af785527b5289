// Stand-in for the maker's REST server (the /ReengBackendBiz/... endpoints, the contacts service, the media and file
// domains): a small HTTP server on 127.0.0.1 whose routes the Rest* classes of this package register, one part each.
package com.jalrolix.citizens.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RestServer {

    /** One endpoint. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** A request: query, form and multipart text fields together in fields; multipart files in files. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public byte[] body = new byte[0];

        public String field(String name) {
            return fields.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A file part of a multipart request. */
    public static class Upload {
        public String fileName;
        public String contentType;
        public byte[] bytes;
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object value) {
            String text = value instanceof String ? (String) value : Store.GSON.toJson(value);
            return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType == null ? "application/octet-stream" : contentType, body);
        }

        public static Reply status(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }

    private final Store store;
    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixRoutes = new ConcurrentHashMap<>();

    public RestServer(Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-rest");
            t.setDaemon(true);
            return t;
        }));
        store.restBase = "http://127.0.0.1:" + getPort();
    }

    public Store getStore() {
        return store;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves path exactly. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Serves every path that starts with prefix (file downloads). */
    public void routePrefix(String prefix, Route route) {
        prefixRoutes.put(prefix, route);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            Route route = routes.get(request.path);
            if (route == null) {
                for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                    if (request.path.startsWith(e.getKey())) route = e.getValue();
                }
            }
            reply = route == null ? Reply.status(404) : route.handle(request);
            System.out.println("[localserver] " + request.method + " " + request.path + " -> " + reply.status);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        parseForm(exchange.getRequestURI().getRawQuery(), r.fields);
        try (InputStream in = exchange.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        String type = r.header("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(r.bodyText(), r.fields);
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
        return r;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits the body on the boundary; a part with a filename is a file, the others are text fields. */
    private static void parseMultipart(Request r, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < r.body.length && r.body[start] == '-' && r.body[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(r.body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(r.body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                Upload u = new Upload();
                u.fileName = fileName;
                u.bytes = content;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) u.contentType = line.substring(13).trim();
                }
                r.files.put(name, u);
            } else if (name != null) {
                r.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) key = ";" + name + "=\"";
        i = headers.indexOf(key);
        if (i < 0) return null;
        int end = headers.indexOf('"', i + key.length());
        return headers.substring(i + key.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
