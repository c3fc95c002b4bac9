// Stand-in for the app's API server behind http://api.example/, which cannot be had here.
package yusi.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Serves, on this machine, the two endpoints the app names:
 * <ul>
 * <li>{@code ?urlparam=upgrade/android/getversion}: the release it is given (keys version, ver_name,
 * ver_force_version, ver_desc, ver_channel, and apk: the file it also serves, at ver_path);</li>
 * <li>{@code ?urlparam=mobile3/about/weiqinfangcrashlog}: stores the uploaded file in the uploads
 * folder with its other fields; a request without a file answers failure.</li>
 * </ul>
 * Answers are {@code {"status":1 or 0,"msg":...,"data":...}}. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort, so its URLs stay as written.
 * Run alone: {@code ApiServer <port> <release.properties> <uploads folder>}.
 */
public class ApiServer {
    private static final String[] RELEASE_KEYS = {"version", "ver_name", "ver_force_version", "ver_desc", "ver_channel"};

    private final HttpServer mServer;
    private final Properties mRelease;
    private final File mUploads;
    private final List<Map<String, String>> mCrashLogs = new CopyOnWriteArrayList<>();

    public ApiServer(int port, Properties release, File uploads) throws IOException {
        mRelease = release;
        mUploads = uploads;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            release.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), release, new File(args[2]));
        System.out.println("API server stand-in on port " + server.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The crash logs stored so far: their fields, and "file", the stored file's path. */
    public List<Map<String, String>> getCrashLogs() {
        return mCrashLogs;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String urlparam = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*urlparam=([^&]*).*$", "$1"), "UTF-8");
            if (path.startsWith("/apk/")) {
                sendApk(exchange, path.substring("/apk/".length()));
            } else if (urlparam.equals("upgrade/android/getversion")) {
                JsonObject data = new JsonObject();
                for (String key : RELEASE_KEYS) {
                    data.addProperty(key, mRelease.getProperty(key));
                }
                String apk = new File(mRelease.getProperty("apk")).getName();
                data.addProperty("ver_path", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/" + apk);
                sendAnswer(exchange, 1, "ok", data);
            } else if (urlparam.equals("mobile3/about/weiqinfangcrashlog")) {
                storeCrashLog(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendApk(HttpExchange exchange, String name) throws IOException {
        File apk = new File(mRelease.getProperty("apk"));
        if (!apk.getName().equals(name) || !apk.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (InputStream in = new FileInputStream(apk)) {
            send(exchange, 200, "application/vnd.android.package-archive", readAll(in));
        }
    }

    private void storeCrashLog(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceFirst("^.*boundary=", ""), fields, files);
        }
        if (!files.containsKey("file")) {
            sendAnswer(exchange, 0, "no file", null);
            return;
        }
        mUploads.mkdirs();
        File stored = new File(mUploads, (mCrashLogs.size() + 1) + "_" + fields.remove("file"));
        try (OutputStream out = new FileOutputStream(stored)) {
            out.write(files.get("file"));
        }
        fields.put("file", stored.getPath());
        mCrashLogs.add(fields);
        sendAnswer(exchange, 1, "ok", null);
    }

    /**
     * Text parts go to fields; file parts to files, with their file name in fields under their own
     * name.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = headers.replaceFirst("(?s)^.*\\bname=\"([^\"]*)\".*$", "$1");
            if (headers.contains("filename=\"")) {
                fields.put(name, headers.replaceFirst("(?s)^.*filename=\"([^\"]*)\".*$", "$1"));
                files.put(name, content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static void sendAnswer(HttpExchange exchange, int status, String msg, JsonObject data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("msg", msg);
        answer.add("data", data);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
