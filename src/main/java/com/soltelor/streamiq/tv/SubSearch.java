package com.soltelor.streamiq.tv;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Subtitle search: the client goes to the site the user picked, with the user's
 *  own key where that site needs one. */
final class SubSearch {
    /**
     * Only static members; the class is never instantiated.
     */
    private SubSearch() {}

    // Which sources to search and which languages to ask for. Kept as plain comma
    // lists so the settings screen can edit them.
    static volatile String sites = "subdl,podnapisi";
    /**
     * The first entry alone labels results and is the only language sent to Podnapisi. SubDL and
     * OpenSubtitles receive the whole list, so "en,nl" goes out as "EN,NL" or "en,nl".
     */
    static volatile String languages = "en";

    /** Take a player title apart into the film name and the year, so searching does
     *  not depend on what the user typed. "4K | The Expendables (2026)" becomes name
     *  "The Expendables" and year "2026". */
    static String[] clean(String raw) {
        // A null title gives name "" and year "", so callers never see null.
        String s = raw == null ? "" : raw;
        String year = "";
        // Only the first "(dddd)" becomes the year, but the next line strips every such group from
        // the name.
        Matcher m = Pattern.compile("\\((\\d{4})\\)").matcher(s);
        if (m.find()) year = m.group(1);
        s = s.replaceAll("\\(\\d{4}\\)", "");
        // "4K | ", "NL | ", "EN - " are tags in front of the name, not part of it. Tags are written
        // in capitals, so the first word of "Alien: Romulus" stays.
        s = s.replaceAll("^\\s*[A-Z0-9+]{1,8}(-[A-Z0-9+]{1,8})?\\s*[-|:]\\s+", "");
        // Whole words only, so "Hard" or "Subway" keep their letters.
        s = s.replaceAll("(?i)\\b(4k|8k|uhd|fhd|hd|hevc|raw|multi|sub|dub)\\b", "");
        s = s.replaceAll("\\s+·\\s+Episode.*$", "");
        // Brackets become spaces rather than vanishing, so "[HD]Title" cannot glue into one word.
        // The collapse then removes gaps left by the removals above.
        s = s.replaceAll("[\\[\\]{}]", " ").replaceAll("\\s+", " ").trim();
        return new String[]{ s, year };
    }

    /**
     * Sent on every OpenSubtitles call; other sites get the agent in get().
     */
    static final String OS_USER_AGENT = "MAQSmartIQ v0.9";

    /**
     * An absent preference reaches Vault.open as "". Callers treat an empty result as "no key
     * saved".
     */
    private static String key(Context c, String name) {
        return Vault.open("maq-subs", c.getSharedPreferences("subs", Context.MODE_PRIVATE).getString(name, ""));
    }

    /**
     * All OpenSubtitles calls go through here. The 401/403 message must keep the words "did not
     * accept", because test() matches on them.
     */
    private static String os(String method, String url, String apiKey, String token, String body) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(10000); h.setReadTimeout(15000);
        h.setRequestMethod(method);
        h.setRequestProperty("User-Agent", OS_USER_AGENT);
        h.setRequestProperty("Api-Key", apiKey);
        h.setRequestProperty("Accept", "application/json");
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = h.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // disconnect() runs on every path, including the error codes thrown below.
        try {
            int c = h.getResponseCode();
            if (c == 401 || c == 403) throw new IOException("OpenSubtitles did not accept the key or login");
            if (c == 406 || c == 429) throw new IOException("OpenSubtitles daily download limit reached");
            if (c != 200) throw new IOException("OpenSubtitles answered " + c);
            return new String(read(h.getInputStream(), 2_000_000), StandardCharsets.UTF_8);
        } finally { h.disconnect(); }
    }

    // The download link is fetched the moment the user picks a subtitle, never when
    // the list is shown. A login is used when the user saved one.
    private static String osLink(Context c, long fileId) throws Exception {
        String apiKey = key(c, "opensubtitles.key");
        if (apiKey.isEmpty()) throw new IOException("Add your OpenSubtitles API key in Settings → Subtitles first");
        String user = key(c, "opensubtitles.user"), pass = key(c, "opensubtitles.pass");
        String token = null;
        if (!user.isEmpty() && !pass.isEmpty()) {
            try {
                String body = new JSONObject().put("username", user).put("password", pass).toString();
                JSONObject r = new JSONObject(os("POST", "https://api.opensubtitles.com/api/v1/login", apiKey, null, body));
                token = r.optString("token", null);
            } catch (IOException e) { /* a link without login is still enough */ }
        }
        // The key check above comes first, so a missing key fails before any network call.
        String body = new JSONObject().put("file_id", fileId).toString();
        JSONObject r = new JSONObject(os("POST", "https://api.opensubtitles.com/api/v1/download", apiKey, token, body));
        String link = r.optString("link", "");
        if (link.isEmpty()) throw new IOException("OpenSubtitles gave no download");
        return link;
    }

    /**
     * Any status other than 200 becomes an IOException, so callers only parse successful bodies.
     */
    private static String get(String url, int max) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(10000); h.setReadTimeout(15000);
        h.setRequestProperty("User-Agent", "MAQ-SmartIQ-TV/0.9");
        h.setRequestProperty("Accept", "application/json");
        try {
            int c = h.getResponseCode();
            if (c != 200) throw new IOException("Answered " + c);
            return new String(read(h.getInputStream(), max), StandardCharsets.UTF_8);
        } finally { h.disconnect(); }
    }

    /**
     * Closes the stream it is given. The size check runs before each write, so at most max bytes
     * are ever buffered: with max 500_000, a chunk that would reach 500_001 throws.
     */
    private static byte[] read(InputStream in, int max) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream v = new ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = s.read(b)) != -1) { if (v.size() + n > max) throw new IOException("Too large"); v.write(b, 0, n); }
            return v.toByteArray();
        }
    }

    /** Answer the settings screen's button, so the user sees while the screen is
     *  open whether the key works, instead of finding out during playback. None of
     *  these tries to download anything. */
    static String test(Context c, String site) {
        // Every failure, network or JSON, ends as {"ok":false,...} instead of an exception, so the
        // settings screen always receives an answer.
        try {
            if ("subdl".equals(site)) {
                String k = key(c, "subdl.key");
                if (k.isEmpty()) return res(false, "No SubDL API key saved yet.");
                String url = "https://api.subdl.com/api/v1/subtitles?api_key=" + URLEncoder.encode(k, "UTF-8")
                        + "&film_name=Inception&languages=EN&subs_per_page=1";
                JSONObject r = new JSONObject(get(url, 500_000));
                return r.optBoolean("status", false) ? res(true, "✓ SubDL key works.")
                        : res(false, "SubDL did not accept the key: " + r.optString("error", "check it on subdl.com"));
            }
            if ("opensubtitles".equals(site)) {
                String k = key(c, "opensubtitles.key");
                if (k.isEmpty()) return res(false, "No OpenSubtitles API key saved yet.");
                // Without a login only the key is checked; with one, the login is
                // tried as well.
                String user = key(c, "opensubtitles.user"), pass = key(c, "opensubtitles.pass");
                if (user.isEmpty() || pass.isEmpty()) {
                    os("GET", "https://api.opensubtitles.com/api/v1/infos/formats", k, null, null);
                    return res(true, "✓ OpenSubtitles key works. Add your username and password for more downloads a day.");
                }
                JSONObject r = new JSONObject(os("POST", "https://api.opensubtitles.com/api/v1/login", k, null,
                        new JSONObject().put("username", user).put("password", pass).toString()));
                if (r.optString("token", "").isEmpty()) return res(false, "OpenSubtitles: the key works but the username or password is wrong.");
                JSONObject u = r.optJSONObject("user");
                String downloads = u != null && u.has("allowed_downloads") ? " Downloads a day: " + u.optInt("allowed_downloads") + "." : "";
                return res(true, "✓ OpenSubtitles key and login work." + downloads);
            }
            // Sites other than SubDL and OpenSubtitles need no key and report success without a
            // request.
            return res(true, "✓ No account needed.");
        } catch (Exception e) {
            String m = e.getMessage() == null ? "no answer" : e.getMessage();
            // Relies on the wording thrown in os() for 401/403.
            if (m.contains("did not accept")) m = "the API key or login was not accepted";
            return res(false, "Not working: " + m + ".");
        }
    }

    /**
     * A JSON string with "ok" and "message". "{}" is returned if building it fails.
     */
    private static String res(boolean ok, String message) {
        try { return new JSONObject().put("ok", ok).put("message", message).toString(); }
        catch (Exception e) { return "{}"; }
    }

    /** [label, url] pairs for one title from one site. */
    static List<String[]> search(Context ctx, String site, String rawTitle) throws Exception {
        String[] tc = clean(rawTitle); String title = tc[0], year = tc[1];
        // Trimmed and lower-cased first entry. "EN, nl" gives "en".
        String lang = languages.split(",")[0].trim().toLowerCase(Locale.ROOT);
        List<String[]> out = new ArrayList<>();
        if ("subdl".equals(site)) {
            String k = Vault.open("maq-subs", ctx.getSharedPreferences("subs", Context.MODE_PRIVATE).getString("subdl.key", ""));
            if (k.isEmpty()) throw new IOException("Add your SubDL API key in Settings → Subtitles first");
            String url = "https://api.subdl.com/api/v1/subtitles?api_key=" + URLEncoder.encode(k, "UTF-8")
                    + "&film_name=" + URLEncoder.encode(title, "UTF-8")
                    + (!year.isEmpty() ? "&year=" + year : "")
                    + "&languages=" + URLEncoder.encode(languages.toUpperCase(Locale.ROOT), "UTF-8")
                    + "&subs_per_page=30";
            // subs_per_page caps SubDL at 30; the other two sites stop at 30 in their loops.
            JSONObject r = new JSONObject(get(url, 2_000_000));
            JSONArray arr = r.optJSONArray("subtitles");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i); if (s == null) continue;
                String dl = s.optString("url");
                if (dl.isEmpty()) continue;
                String label = s.optString("lang", lang).toUpperCase(Locale.ROOT) + " · "
                        + s.optString("release_name", s.optString("name", "Subtitle"));
                // SubDL returns a path, so the host is prefixed here. download() only accepts this
                // host or Podnapisi for direct links.
                out.add(new String[]{ label, "https://dl.subdl.com" + dl });
            }
        } else if ("podnapisi".equals(site)) {
            String url = "https://www.podnapisi.net/subtitles/search/advanced?keywords="
                    + URLEncoder.encode(title, "UTF-8") + (year.isEmpty() ? "" : "&year=" + year)
                    + "&language=" + URLEncoder.encode(lang, "UTF-8");
            JSONObject r = new JSONObject(get(url, 3_000_000));
            JSONArray arr = r.optJSONArray("data");
            // Entries without an id are skipped. The label falls back to the first release, then
            // the film title, then the cleaned title.
            if (arr != null) for (int i = 0; i < arr.length() && out.size() < 30; i++) {
                JSONObject s = arr.optJSONObject(i); if (s == null) continue;
                String id = s.optString("id"); if (id.isEmpty()) continue;
                JSONArray rel = s.optJSONArray("releases");
                String release = rel != null && rel.length() > 0 ? rel.optString(0) : "";
                if (release.isEmpty()) {
                    JSONObject movie = s.optJSONObject("movie");
                    release = movie == null ? title : movie.optString("title", title);
                }
                String label = s.optString("language", lang).toUpperCase(Locale.ROOT) + " · " + release;
                // Scheme and host are fixed here, only the encoded id comes from the answer.
                out.add(new String[]{ label, "https://www.podnapisi.net/subtitles/" + URLEncoder.encode(id, "UTF-8") + "/download" });
            }
        } else if ("opensubtitles".equals(site)) {
            // OpenSubtitles as a search site: your own account, your own download
            // limit. Needs the API key.
            String k = key(ctx, "opensubtitles.key");
            if (k.isEmpty()) throw new IOException("Add your OpenSubtitles API key in Settings → Subtitles first");
            String url = "https://api.opensubtitles.com/api/v1/subtitles?query="
                    + URLEncoder.encode(title, "UTF-8") + (!year.isEmpty() ? "&year=" + year : "")
                    + "&languages=" + URLEncoder.encode(languages.toLowerCase(Locale.ROOT), "UTF-8")
                    + "&order_by=download_count";
            JSONObject r = new JSONObject(os("GET", url, k, null, null));
            JSONArray arr = r.optJSONArray("data");
            // Only the first file of each entry is offered, and entries without a positive file_id
            // are dropped.
            if (arr != null) for (int i = 0; i < arr.length() && out.size() < 30; i++) {
                JSONObject att = arr.optJSONObject(i) == null ? null : arr.optJSONObject(i).optJSONObject("attributes");
                if (att == null) continue;
                JSONArray files = att.optJSONArray("files");
                if (files == null || files.length() == 0) continue;
                long fileId = files.optJSONObject(0) == null ? 0 : files.optJSONObject(0).optLong("file_id");
                if (fileId <= 0) continue;
                String label = att.optString("language", lang).toUpperCase(Locale.ROOT) + " · "
                        + att.optString("release", title);
                // A marker travels instead of a link; the real address is fetched at
                // the moment the user picks this line.
                out.add(new String[]{ label, "os:" + fileId });
            }
        } else throw new IOException("This site is not available yet");
        return out;
    }

    /** Download one subtitle into the cache directory and return the plain text
     *  file, unpacking it when it comes as a zip. */
    static File download(Context c, String url) throws Exception {
        // An "os:" marker is resolved to a real link only now, so the OpenSubtitles download quota
        // is spent only on a pick. A malformed number throws NumberFormatException.
        if (url.startsWith("os:")) url = osLink(c, Long.parseLong(url.substring(3)));
        else if (!url.matches("https://(dl\\.subdl\\.com|www\\.podnapisi\\.net)/.+"))
            throw new IOException("Unexpected address");
        // OpenSubtitles hands out its own download link, so every address must come
        // from one of the known subtitle hosts.
        if (!url.matches("https://([a-z0-9-]+\\.)*(subdl\\.com|podnapisi\\.net|opensubtitles\\.(com|org))/.+"))
            throw new IOException("Unexpected address");
        // Both checks above have passed here. Direct links must be SubDL or Podnapisi, and every
        // final address, including the OpenSubtitles one, must sit on a known subtitle host.
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(10000); h.setReadTimeout(20000);
        h.setRequestProperty("User-Agent", "MAQ-SmartIQ-TV/0.9");
        byte[] raw;
        try {
            if (h.getResponseCode() != 200) throw new IOException("Download failed (" + h.getResponseCode() + ")");
            raw = read(h.getInputStream(), 8_000_000);
        } finally { h.disconnect(); }
        // A zip can hold several subtitles; an .srt wins, otherwise the first
        // .vtt, .ass or .ssa is taken.
        String ext = "srt";
        // "PK" is the zip signature. Anything else is kept as plain subtitle text and saved as
        // .srt.
        if (raw.length > 4 && raw[0] == 'P' && raw[1] == 'K') {
            byte[] srt = null, first = null; String firstExt = "srt";
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(raw))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName().toLowerCase(Locale.ROOT);
                    if (e.isDirectory()) continue;
                    // read() closes its stream, so the zip stream is wrapped with a no-op close;
                    // otherwise reading one entry would end the zip loop.
                    if (n.endsWith(".srt")) { srt = read(new FilterInputStream(z) { public void close() {} }, 8_000_000); break; }
                    if (first == null && (n.endsWith(".vtt") || n.endsWith(".ass") || n.endsWith(".ssa"))) {
                        first = read(new FilterInputStream(z) { public void close() {} }, 8_000_000);
                        firstExt = n.substring(n.lastIndexOf('.') + 1);
                    }
                }
            }
            // With no .srt found, the first .vtt/.ass/.ssa and its extension are used. If neither
            // exists, raw becomes null.
            if (srt == null) { srt = first; ext = firstExt; }
            raw = srt;
            if (raw == null) throw new IOException("No subtitle file in the download");
        }
        String text;
        // Strict UTF-8 first. Any malformed byte falls back to windows-1252, which never fails, so
        // text is always produced.
        try { text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString(); }
        catch (CharacterCodingException ce) { text = new String(raw, "windows-1252"); }
        // Drops a leading byte-order mark so the first cue parses.
        if (text.startsWith("\ufeff")) text = text.substring(1);
        File dir = new File(c.getCacheDir(), "subs"); dir.mkdirs();
        // Only the newest subtitle is kept.
        File[] old = dir.listFiles(); if (old != null) for (File f : old) { f.delete(); }
        // The timestamp gives each download a new name. The extension comes from the zip entry, or
        // "srt" by default.
        File f = new File(dir, "sub_" + System.currentTimeMillis() + "." + ext);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes(StandardCharsets.UTF_8)); }
        return f;
    }
}
