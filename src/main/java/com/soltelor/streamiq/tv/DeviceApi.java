/*
 * Sends HTTPS requests to the fixed ORIGIN and returns the status code and body text. raw sends
 * caller-supplied bytes with no poll secret, and call sends a JSON object as UTF-8 with an
 * optional poll secret. Both go through execute, which sets headers, writes the body, reads the
 * success or error stream up to 2 MiB, and disconnects in every case.
 */
package com.soltelor.streamiq.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Single HTTPS entry point for device API requests. */
final class DeviceApi {
    static final String ORIGIN = "https://tv.primary.example";
    static final String OLD_ORIGIN = "https://tv.legacy.example";

    /**
     * json() parses on demand and throws if the body is not a JSON object, for example an empty
     * error body.
     */
    static final class Reply {
        final int status;
        final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
        JSONObject json() throws Exception { return new JSONObject(body); }
    }

    static Reply raw(String method, String path, String token, byte[] body, String contentType)
            throws Exception {
        // An empty poll secret means no X-Poll-Secret header is sent.
        return execute(method, path, token, "", body, contentType);
    }

    static Reply call(String method, String path, String token, String pollSecret, JSONObject body)
            throws Exception {
        return execute(method, path, token, pollSecret, body == null ? null
                : body.toString().getBytes("UTF-8"), "application/json");
    }

    /**
     * token and pollSecret must be non-null, because an empty string is what leaves their header
     * out.
     */
    private static Reply execute(String method, String path, String token, String pollSecret,
            byte[] body, String contentType) throws Exception {
        // Reject absolute/schemeless paths so requests always stay on ORIGIN.
        if (!path.startsWith("/") || path.startsWith("//")) throw new IOException("Invalid API path");
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false); // keep bearer tokens origin-bound
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (!pollSecret.isEmpty()) {
            connection.setRequestProperty("X-Poll-Secret", pollSecret);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above use the error stream, which can be null; the reply body is
            // then "".
            InputStream stream = status < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (stream != null) try (InputStream in = stream) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // The size is checked before writing, so the buffer never exceeds 2097152
                    // bytes; a larger response throws instead of being cut short.
                    if (out.size() + read > 2 * 1024 * 1024) throw new IOException("Response too large");
                    out.write(chunk, 0, read);
                }
            }
            return new Reply(status, out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
