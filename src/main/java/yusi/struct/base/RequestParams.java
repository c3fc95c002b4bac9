/*
 * Collects a request's text fields and files, then writes them as the body of an
 * HttpURLConnection. With no file, the fields go out as a URL-encoded form. With any file, every
 * field and then every file go out as multipart/form-data parts split by a boundary. put calls
 * fill the maps before writeTo. LinkedHashMap keeps keys in the order they were first put, which
 * is the order the parts are written.
 */
package yusi.struct.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's fields and files.
 */
public class RequestParams {
    /**
     * Fields by name; putting a key again replaces its value but keeps its first place in the
     * order.
     */
    final Map<String, String> mParams = new LinkedHashMap<>();
    final Map<String, File> mFiles = new LinkedHashMap<>();
    /**
     * The content type given with each file, under the same key as in mFiles.
     */
    final Map<String, String> mContentTypes = new LinkedHashMap<>();

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, boolean value) {
        mParams.put(key, String.valueOf(value));
    }

    /**
     * The file is checked here, so an unreadable one fails at put rather than partway through
     * writing the body; a null file also throws, with "null" in the message.
     */
    public void put(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("cannot read " + file);
        }
        mFiles.put(key, file);
        mContentTypes.put(key, contentType);
    }

    /**
     * Writes the request body: multipart when a file is held, else a form.
     */
    void writeTo(HttpURLConnection conn) throws IOException {
        if (mFiles.isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Key and value are both encoded, so a value such as a&b=c arrives as one field,
                // a%26b%3Dc.
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return;
        }
        // Each part opens with two dashes before this boundary, and the body closes with the
        // boundary followed by two dashes.
        String boundary = "----" + Long.toHexString(System.nanoTime());
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            // In multipart mode, field values are written as UTF-8 text with no encoding inside
            // their part.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> e : mFiles.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + e.getValue().getName() + "\"\r\nContent-Type: "
                    + mContentTypes.get(e.getKey()) + "\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(e.getValue());
            try {
                // The file is streamed in chunks rather than read whole; the finally closes it
                // even when writing to the connection fails.
                copy(in, out);
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        // Stops at end of stream, where read returns -1; read returns 0 only for an empty buffer,
        // which this 4096-byte one never is.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
