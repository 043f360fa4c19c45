package com.soltelor.streamiq.tv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A small rolling log of what the app did, kept in the app's files. Every line is passed
 * through {@link #clean} first, so hostnames, addresses, web paths and login values are
 * blanked before anything is written down.
 */
final class MaqLog {

    private static final int KEEP_LINES = 500;        // and never more than a week
    private static final long KEEP_MS = 7L * 86400_000L;

    private static File file;
    private static int writes;

    private MaqLog() {}

    static synchronized void init(Context context) {
        // Runs once. Later calls keep the first file and skip the trim.
        if (file == null) {
            file = new File(context.getFilesDir(), "maq.log");
            trim();
        }
    }

    // Cleans a multi-line block line by line.
    static String cleanBlock(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty lines, and each line gets its own newline.
        for (String line : text.split("\n", -1)) out.append(clean(line)).append('\n');
        return out.toString();
    }

    // Anything that looks like a server location or a login is blanked before it is ever
    // stored. Android class names and package names are deliberately left alone.
    private static final Pattern ADDRESS = Pattern.compile(
        "(?i)\\b(?:https?|rtmp|rtsp|udp)://\\S+"
        + "|(?<![\\d.])(?!0\\.)\\d{1,3}(?:\\.\\d{1,3}){3}(?!\\d)(?!\\.\\d)(?::\\d{2,5})?\\S*"
        + "|(?<![\\w.])[a-z][a-z0-9-]*:\\d{2,5}/\\S*"
        + "|\\blocalhost\\S*"
        + "|/(?:live|movie|series|timeshift|get\\.php|xmltv\\.php|player_api\\.php)\\S*"
        // A bare host with no scheme, as left inside an exception text, for example
        // "provider.example:8443/live/x". Dotted names of com. packages (the app's among them),
        // Java and Android packages and source-file names such as "Patcher.java:123" are excluded.
        + "|(?<![\\w.])(?!(?:com|javax?|androidx?|kotlinx?|okhttp3|okio|org|dalvik|libcore|sun)\\.)"
        + "(?![\\w.-]*\\.(?:java|kt|class)\\b)"
        + "[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,}\\b(?::\\d{2,5})?\\S*");
    private static final Pattern SECRET = Pattern.compile(
        "(?i)\\b(user(name)?|pass(word)?|token|key)\\s*[=:]\\s*\\S+");

    static String clean(String s) {
        if (s == null) return "";
        s = ADDRESS.matcher(s).replaceAll("[address]");
        // Runs after ADDRESS. $1 keeps the label, so "password: x" becomes "password=[hidden]".
        s = SECRET.matcher(s).replaceAll("$1=[hidden]");
        // Newlines are flattened so one entry stays one line, which trim and read rely on.
        s = s.replace('\n', ' ').replace('\r', ' ');
        if (s.length() > 400) s = s.substring(0, 400) + "…";
        return s;
    }

    static synchronized void add(String source, String message) {
        if (file == null) return;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
            .format(new Date()) + "  " + clean(source) + "  " + clean(message) + "\n";
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
        // Also trims every 50 writes of this process, so the file can grow by up to 49 lines
        // between trims.
        if (++writes % 50 == 0) trim(); // cheap, infrequent
    }

    private static void trim() {
        try {
            List<String> lines = read();
            long cutOff = System.currentTimeMillis() - KEEP_MS;
            // A new formatter on each call, as SimpleDateFormat is not thread-safe. The pattern
            // must match the one add writes.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
            List<String> keep = new ArrayList<>();
            for (String l : lines) {
                try {
                    // Lines whose first 19 characters do not parse as a date are kept.
                    if (l.length() >= 19 && day.parse(l.substring(0, 19)).getTime() < cutOff) continue;
                } catch (Exception ignored) {}
                keep.add(l);
            }
            if (keep.size() > KEEP_LINES) keep = keep.subList(keep.size() - KEEP_LINES, keep.size());
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                for (String l : keep) out.write((l + "\n").getBytes("UTF-8"));
            }
            // The file is rewritten through a temporary file. If the rename fails, the temporary
            // file is deleted and the old log stays.
            if (!tmp.renameTo(file)) tmp.delete();
        } catch (Throwable ignored) {}
    }

    private static List<String> read() throws IOException {
        List<String> out = new ArrayList<>();
        if (file == null || !file.isFile()) return out;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String l;
            while ((l = r.readLine()) != null) if (!l.isEmpty()) out.add(l);
        }
        return out;
    }

    static synchronized String text() {
        trim();
        try {
            StringBuilder b = new StringBuilder();
            for (String l : read()) b.append(l).append('\n');
            return b.toString();
        } catch (Throwable t) { return ""; }
    }
}
