/*
 * Keeps the user's playlists and their live channels, fetches those channels from three kinds of
 * provider and serves them to the screens, the guide and the relay. Definitions are stored sealed
 * in the "playlists" preferences. all() opens them once and caches them in defs until add() clears
 * the cache. refresh() runs fetchAll() under its own lock; fetchAll() calls xtream(), m3u() or
 * stalker() for each playlist, and those build entries through entry() from answers read by
 * open(), fetch() and streamJson(). The result replaces channels and guides and is written sealed
 * to channels.json. Portal calls share per-portal session tokens, and a portal channel becomes a
 * playable address only later, in stalkerAddress().
 */
package com.soltelor.streamiq.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The playlists the user added from the phone - M3U lists, Xtream logins and Stalker portals -
 * and their live channels. Every address and secret is kept sealed with Vault in preferences.
 * The channel list is kept in memory and, sealed too, in a file, so a recording started by the
 * alarm in a fresh process still finds its channel.
 *
 * A channel is {key, name, group, epg, playlist, pid, url}. The key is the playlist id and the
 * provider's own id of the channel; url is the stream address, or "stalker:<pid>:<cmd>" for a
 * portal channel, which stalkerAddress() turns into a playable address when it is wanted.
 */
final class LocalPlaylists {

    /** Reads a response body as it arrives. */
    interface Body { void read(InputStream in) throws Exception; }

    /**
     * The Vault alias used both to seal and to open playlist fields and the channel file, so every
     * seal and open here must use the same value.
     */
    private static final String ALIAS = "maq-local";
    /** The fields of a playlist that are sealed; the first of each type is its address. */
    private static final String[] SECRETS = {"url", "server", "user", "pass", "portal", "mac"};

    /**
     * Held as the application context, so this long-lived object keeps no screen alive.
     */
    private final Context context;
    /**
     * Callers get this very list and its objects, so they all share the opened values; add() sets
     * it back to null so the next all() reads preferences again.
     */
    private List<JSONObject> defs;                   // opened playlists, null until read
    /**
     * Once loaded, only fetchAll() replaces it, and it does so as a whole; a list already handed
     * out is not changed by a later refresh.
     */
    private List<JSONObject> channels;               // null until read from the file or fetched
    private JSONObject guides = new JSONObject();    // playlist id -> the guide addresses its M3U names
    /**
     * Guarded by its own lock rather than by this, so portal calls do not wait on channel reads
     * and channel reads do not wait on portal calls.
     */
    private final Map<String, String> tokens = new HashMap<>();   // portal id -> session token
    /**
     * Serialises fetches without holding this object's lock over the network, so channels() and
     * all() stay usable while a refresh runs.
     */
    private final Object refreshing = new Object();

    LocalPlaylists(Context context) { this.context = context.getApplicationContext(); }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("playlists", Context.MODE_PRIVATE);
    }

    /** Every playlist with its addresses and secrets opened. */
    synchronized List<JSONObject> all() {
        // Cached after the first read; add() is the only place that clears it.
        if (defs != null) return defs;
        List<JSONObject> out = new ArrayList<>();
        // If the stored list or any field cannot be parsed or opened, the playlists read before
        // that point are still returned and the rest are dropped.
        try {
            JSONArray list = new JSONArray(prefs().getString("list", "[]"));
            for (int i = 0; i < list.length(); i++) {
                // A copy of the stored object, so opened values replace sealed ones only in what
                // is returned.
                JSONObject d = new JSONObject(list.getJSONObject(i).toString());
                // Only the fields a playlist has are opened, so one table serves all three types.
                for (String f : SECRETS) if (d.has(f)) d.put(f, Vault.open(ALIAS, d.getString(f)));
                out.add(d);
            }
        } catch (Exception ignored) {}
        return defs = out;
    }

    /** Every Xtream playlist as {id, name, server, user, pass}; the server has no trailing slash. */
    List<JSONObject> xtreamDefs() {
        // Returns the same objects as all(), so a change to one of them shows up everywhere.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : all()) if ("xtream".equals(d.optString("type"))) out.add(d);
        return out;
    }

    /** One playlist by its id, or null. */
    JSONObject definition(String id) {
        // Ids are unique because add() probes for a free one, so the first match is the only
        // match.
        for (JSONObject d : all()) if (d.optString("id").equals(id)) return d;
        return null;
    }

    /**
     * Adds a source picked up from the phone: m3u {name, url}, xtream {name, server, user, pass}
     * or stalker {name, portal, mac}. Returns {id} or {error}.
     */
    synchronized String add(JSONObject source) {
        try {
            String type = source.optString("type");
            // The order matters: the first field of each type is its address, which is checked
            // below and used as the playlist's address.
            String[] fields = "m3u".equals(type) ? new String[]{"url"}
                    : "xtream".equals(type) ? new String[]{"server", "user", "pass"}
                    : "stalker".equals(type) ? new String[]{"portal", "mac"} : null;
            if (fields == null) return error("This kind of playlist is not supported");
            JSONObject open = new JSONObject();
            for (String f : fields) {
                // optString gives "" for a missing field, so a missing field and a blank one are
                // both rejected.
                String v = source.optString(f).trim();
                if (v.isEmpty()) return error("The playlist has no " + f);
                open.put(f, v);
            }
            String address = open.getString(fields[0]);
            // A panel address is often given without its scheme; it never needs a trailing slash.
            if ("xtream".equals(type) && !address.contains("://")) address = "http://" + address;
            if ("xtream".equals(type)) address = address.replaceAll("/+$", "");
            // The address needs a scheme and at least one host character; an m3u or stalker
            // address gets no scheme added, so "host/list.m3u" is rejected.
            if (!address.matches("(?i)https?://[^/\\s]+.*")) return error("The playlist address must start with http:// or https://");
            open.put(fields[0], address);
            // The id is the current time in base 36, raised by one until no stored playlist has
            // it, so two adds in the same millisecond get consecutive ids.
            long n = System.currentTimeMillis();
            while (definition("p" + Long.toString(n, 36)) != null) n++;
            String id = "p" + Long.toString(n, 36);
            String name = source.optString("name").trim();
            JSONObject stored = new JSONObject().put("id", id).put("type", type)
                    .put("name", name.isEmpty() ? "Playlist " + (all().size() + 1) : name);
            // Only the source fields are sealed; id, type and name are stored as they are.
            for (String f : fields) stored.put(f, Vault.seal(ALIAS, open.getString(f)));
            // The raw, still-sealed preference value is read again instead of defs, because defs
            // holds opened values that must not be written back.
            JSONArray list = new JSONArray(prefs().getString("list", "[]")).put(stored);
            // commit() writes synchronously, so a failed write can be reported to the caller.
            if (!prefs().edit().putString("list", list.toString()).commit()) return error("Could not save the playlist");
            // Dropping the cache makes the next all() return the new playlist, opened.
            defs = null;
            return new JSONObject().put("id", id).toString();
        } catch (Exception e) {
            return error("Could not save the playlist");
        }
    }

    private static String error(String m) {
        // If building the JSON itself fails, "{}" is returned, which has no error key.
        try { return new JSONObject().put("error", m).toString(); } catch (JSONException e) { return "{}"; }
    }

    // ------------------------------------------------------------------ channels

    private File file() { return new File(context.getFilesDir(), "channels.json"); }

    /** The live channels of every playlist, as last fetched. */
    synchronized List<JSONObject> channels() {
        // The file is read only once; afterwards the in-memory list is used.
        if (channels != null) return channels;
        // Set before the read, so a missing or unreadable file leaves an empty list and is not
        // retried until fetchAll() replaces the list.
        channels = new ArrayList<>();
        try {
            // The file has no size cap; it is opened with the same alias that fetchAll() sealed it
            // with.
            JSONObject all = new JSONObject(Vault.open(ALIAS, new String(read(new FileInputStream(file()),
                    Integer.MAX_VALUE), StandardCharsets.UTF_8)));
            JSONArray list = all.getJSONArray("channels");
            for (int i = 0; i < list.length(); i++) channels.add(list.getJSONObject(i));
            // Read after the channels, so a file without guides still yields its channels.
            guides = all.getJSONObject("guides");
        } catch (Exception ignored) {}   // nothing fetched yet
        return channels;
    }

    synchronized JSONObject channel(String key) {
        // A linear scan by key; null when no channel matches.
        for (JSONObject c : channels()) if (c.optString("key").equals(key)) return c;
        return null;
    }

    /** A channel's key to its stream address, or null when the channel is gone. */
    String address(String key) {
        // For a portal channel this is the "stalker:" form, which still has to go through
        // stalkerAddress(); a channel without a url gives "".
        JSONObject c = channel(key);
        return c == null ? null : c.optString("url");
    }

    /**
     * Fetches the channels of every playlist again and keeps them. A playlist that cannot be
     * read keeps the channels it had. Returns {channels, errors:[{name, error}]}.
     */
    String refresh() {
        // One at a time, so a fetch that began before a playlist was added cannot finish last.
        synchronized (refreshing) { return fetchAll(); }
    }

    private String fetchAll() {
        List<JSONObject> fresh = new ArrayList<>();
        JSONObject guideFresh = new JSONObject();
        JSONArray errors = new JSONArray();
        // Taken before any fetch, so a playlist that fails can keep the channels it had.
        List<JSONObject> old = channels();
        // Playlists are fetched in stored order, so the channel list follows that order.
        for (JSONObject d : all()) {
            String pid = d.optString("id");
            List<JSONObject> got = new ArrayList<>();
            try {
                String type = d.optString("type");
                // Any type other than xtream or m3u is read as a portal.
                if ("xtream".equals(type)) xtream(d, got);
                else if ("m3u".equals(type)) guideFresh.put(pid, m3u(d, got));
                else stalker(d, got);
                // Added only after the whole playlist was read, so one that fails part-way
                // contributes only its old channels and never a partial set.
                fresh.addAll(got);
            } catch (Exception e) {
                MaqLog.add("playlist", d.optString("name") + ": " + e);
                // The shown error uses friendlyError() text, while the log line keeps the raw
                // exception.
                try { errors.put(new JSONObject().put("name", d.optString("name")).put("error", friendlyError(e))); }
                catch (JSONException ignored) {}
                // Old channels are matched to the failed playlist by pid.
                for (JSONObject c : old) if (pid.equals(c.optString("pid"))) fresh.add(c);
                // Read under this object's lock because guides is replaced under that lock.
                synchronized (this) { if (guides.has(pid)) try { guideFresh.put(pid, guides.get(pid)); } catch (JSONException ignored) {} }
            }
        }
        try {
            // Channels and guides are sealed together, so channels() gets both back from one file.
            String sealed = Vault.seal(ALIAS, new JSONObject().put("channels", new JSONArray(fresh))
                    .put("guides", guideFresh).toString());
            // Written to a temporary file and then renamed, so a write cut short never replaces
            // the previous file; if the rename fails, the temporary file is removed.
            File tmp = new File(file().getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(sealed.getBytes(StandardCharsets.UTF_8)); }
            if (!tmp.renameTo(file())) tmp.delete();
        } catch (Exception e) {
            MaqLog.add("playlist", "could not keep the channel list");
        }
        // The in-memory swap happens even if the file could not be written, so this process uses
        // the new list anyway.
        synchronized (this) { channels = fresh; guides = guideFresh; }
        // Example answer: {"channels":120,"errors":[{"name":"Home","error":"Server not found"}]}.
        try { return new JSONObject().put("channels", fresh.size()).put("errors", errors).toString(); }
        catch (JSONException e) { return "{}"; }
    }

    private static JSONObject entry(JSONObject d, String id, String name, String group, String epg, String url)
            throws JSONException {
        // The key is the playlist id, a colon and the provider's id, such as "pabc:5012"; a null
        // group or epg is stored as "".
        return new JSONObject().put("key", d.optString("id") + ":" + id).put("name", name.trim())
                .put("group", group == null ? "" : group).put("epg", epg == null ? "" : epg.trim())
                .put("playlist", d.optString("name")).put("pid", d.optString("id")).put("url", url);
    }

    /**
     * Form encoding, so a space in a login becomes "+".
     */
    private static String enc(String s) throws IOException { return URLEncoder.encode(s, "UTF-8"); }

    /** An Xtream panel's script ("player_api.php", "xmltv.php") with the login. */
    private static String xtreamApi(JSONObject d, String script) throws Exception {
        // Yields server + "/player_api.php?username=…&password=…", to which callers append
        // "&action=…".
        return d.getString("server") + "/" + script + "?username=" + enc(d.getString("user"))
                + "&password=" + enc(d.getString("pass"));
    }

    /**
     * Two requests: the categories are read whole, with a 4 MiB cap, and the live list, which can
     * be large, is parsed while it arrives.
     */
    private static void xtream(JSONObject d, List<JSONObject> into) throws Exception {
        Map<String, String> groups = new HashMap<>();
        JSONArray cats = new JSONArray(new String(fetchSmall(xtreamApi(d, "player_api.php") + "&action=get_live_categories",
                4 * 1024 * 1024), StandardCharsets.UTF_8));
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            // Categories map id to trimmed name; a null entry in the array is skipped.
            if (c != null) groups.put(c.optString("category_id"), c.optString("category_name").trim());
        }
        // The base of every live stream address, with the login encoded into the path.
        String live = d.getString("server") + "/live/" + enc(d.getString("user")) + "/" + enc(d.getString("pass")) + "/";
        streamJson(xtreamApi(d, "player_api.php") + "&action=get_live_streams", in -> {
            JsonReader r = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient parsing lets the reader accept JSON that strict parsing would reject.
            r.setLenient(true);
            r.beginArray();
            while (r.hasNext()) {
                String id = "", name = "", epg = "", cat = "";
                r.beginObject();
                while (r.hasNext()) {
                    // Only four fields are read and every other value is skipped, so unknown
                    // fields do not break parsing.
                    switch (r.nextName()) {
                        case "stream_id": id = jsonString(r); break;
                        case "name": name = jsonString(r); break;
                        case "epg_channel_id": epg = jsonString(r); break;
                        case "category_id": cat = jsonString(r); break;
                        default: r.skipValue();
                    }
                }
                r.endObject();
                // Only ids of 1 to 12 digits become channels, so the id placed in the path is
                // always digits; stream 5012 plays from live + "5012.ts", and an unknown category
                // gives an empty group.
                if (id.matches("[0-9]{1,12}")) into.add(entry(d, id, name, groups.get(cat), epg, live + id + ".ts"));
            }
            r.endArray();
        });
    }

    /**
     * Matches name="value" pairs whose names are letters and hyphens, in any case.
     */
    private static final Pattern ATTR = Pattern.compile("([a-z-]+)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Reads an M3U; returns the guide addresses its header names. */
    private static JSONArray m3u(JSONObject d, List<JSONObject> into) throws Exception {
        JSONArray guide = new JSONArray();
        // Counts how often each name has appeared, to make the keys unique.
        Map<String, Integer> seen = new HashMap<>();
        streamJson(d.getString("url"), in -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, String> info = null;
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                // The header may name guides in url-tvg or, failing that, x-tvg-url, separated by
                // commas; only http and https addresses are kept.
                if (line.startsWith("#EXTM3U")) {
                    Map<String, String> head = attributes(line);
                    String urls = head.containsKey("url-tvg") ? head.get("url-tvg") : head.getOrDefault("x-tvg-url", "");
                    for (String u : urls.split(",")) if (u.trim().matches("(?i)https?://.+")) guide.put(u.trim());
                } else if (line.startsWith("#EXTINF")) {
                    // Holds the attributes until the address line that follows.
                    info = attributes(line);
                    // The name follows the comma after the attributes.
                    int comma = line.indexOf(',', Math.max(line.lastIndexOf('"'), 0));
                    // Stored under ",", a name ATTR can never produce, so it cannot clash with an
                    // attribute.
                    info.put(",", comma < 0 ? "" : line.substring(comma + 1).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && info != null) {
                    // When the text after the comma is empty, tvg-name is used instead.
                    String name = info.get(",").isEmpty() ? info.getOrDefault("tvg-name", "") : info.get(",");
                    // The key is the name, made unique within the list.
                    int n = seen.merge(name, 1, Integer::sum);
                    into.add(entry(d, n == 1 ? name : name + "#" + n, name, info.get("group-title"),
                            info.get("tvg-id"), line));
                    // Reset, so each #EXTINF gives at most one channel.
                    info = null;
                }
            }
        });
        return guide;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(line);
        while (m.find()) out.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
        return out;
    }

    private void stalker(JSONObject d, List<JSONObject> into) throws Exception {
        Map<String, String> genres = new HashMap<>();
        // The genres are optional (an absent list leaves groups empty), while the channel list
        // below is required and throws if it is missing.
        JSONArray g = portal(d, "type=itv&action=get_genres").optJSONArray("js");
        if (g != null) for (int i = 0; i < g.length(); i++) {
            JSONObject o = g.optJSONObject(i);
            if (o != null) genres.put(o.optString("id"), o.optString("title"));
        }
        JSONArray data = portal(d, "type=itv&action=get_all_channels").getJSONObject("js").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            into.add(entry(d, c.optString("id"), c.optString("name"), genres.get(c.optString("tv_genre_id")),
                    c.optString("xmltv_id"), "stalker:" + d.optString("id") + ":" + c.optString("cmd")));
        }
    }

    /** "stalker:<pid>:<cmd>" to a playable address through the portal's create_link; null on failure. */
    String stalkerAddress(String line) {
        try {
            String[] part = line.split(":", 3);
            JSONObject d = definition(part[1]);
            // The playlist was removed since the channel was read.
            if (d == null) return null;
            String cmd = portal(d, "type=itv&action=create_link&cmd=" + enc(part[2])).getJSONObject("js").getString("cmd");
            // Portals answer "ffmpeg http://..." or "auto http://...".
            String url = cmd.replaceFirst("^\\S+\\s+(?=\\w+://)", "").trim();
            return url.matches("(?i)https?://.+") ? url : null;
        } catch (Exception e) {
            MaqLog.add("playlist", "portal link: " + e);
            return null;
        }
    }

    /** One call to a portal with its MAC and session token; a refused token is renewed once. */
    private JSONObject portal(JSONObject d, String query) throws Exception {
        String pid = d.optString("id");
        String api = d.getString("portal").replaceFirst("/c/?$", "").replaceAll("/+$", "") + "/server/load.php?";
        // The MAC travels in a cookie on every call, the handshake included.
        String cookie = "mac=" + d.getString("mac") + "; stb_lang=en; timezone=UTC";
        // At most two passes: the first with the cached token, and a second only after a 401.
        for (int attempt = 0; ; attempt++) {
            String token;
            synchronized (tokens) { token = tokens.get(pid); }
            // Without a token, a handshake gets one and a profile request is made with it before
            // it is cached for this portal.
            if (token == null) {
                token = new JSONObject(new String(fetch(api + "type=stb&action=handshake&token=&JsHttpRequest=1-xml",
                        64 * 1024, "Cookie", cookie), StandardCharsets.UTF_8)).getJSONObject("js").getString("token");
                fetch(api + "type=stb&action=get_profile&JsHttpRequest=1-xml", 256 * 1024,
                        "Cookie", cookie, "Authorization", "Bearer " + token);
                synchronized (tokens) { tokens.put(pid, token); }
            }
            try {
                return new JSONObject(new String(fetch(api + query + "&JsHttpRequest=1-xml", 16 * 1024 * 1024,
                        "Cookie", cookie, "Authorization", "Bearer " + token), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Depends on the exact message that open() builds; any other failure, or a second
                // 401, goes to the caller.
                if (attempt > 0 || !"Answered 401".equals(e.getMessage())) throw e;
                // Forgetting the token makes the next pass shake hands again.
                synchronized (tokens) { tokens.remove(pid); }
            }
        }
    }

    // ------------------------------------------------------------------ for the guide and the relay

    /** LocalGuide.load's channels: key -> {guide id, name}. */
    Map<String, String[]> guideChannels() {
        // Insertion order follows the channel list; each value is {epg id, name}.
        Map<String, String[]> out = new LinkedHashMap<>();
        for (JSONObject c : channels()) out.put(c.optString("key"), new String[]{c.optString("epg"), c.optString("name")});
        return out;
    }

    /** The providers' own guides: Xtream's xmltv.php and the addresses M3U lists name. */
    List<String> guideUrls() {
        // Xtream guide addresses come first, then the M3U ones without duplicates.
        List<String> out = new ArrayList<>();
        for (JSONObject d : xtreamDefs()) {
            try { out.add(xtreamApi(d, "xmltv.php")); }
            catch (Exception ignored) {}
        }
        // Loads channels.json, so guides holds the saved addresses before they are read.
        channels();
        synchronized (this) {
            for (Iterator<String> it = guides.keys(); it.hasNext(); ) {
                JSONArray a = guides.optJSONArray(it.next());
                if (a != null) for (int i = 0; i < a.length(); i++) if (!out.contains(a.optString(i))) out.add(a.optString(i));
            }
        }
        return out;
    }

    /** A channel's lines: the addresses of the same channel (by channelKey) in the other playlists. */
    List<String> lines(String url, String name) {
        List<String> out = new ArrayList<>();
        String key = channelKey(name);
        // A name that reduces to nothing matches no other channel.
        if (key.isEmpty()) return out;
        String pid = null;
        // The playlist that holds url; if url is not among the channels, pid stays null and every
        // playlist counts as another.
        for (JSONObject c : channels()) if (c.optString("url").equals(url)) pid = c.optString("pid");
        for (JSONObject c : channels()) {
            String u = c.optString("url");
            // Same channel in a different playlist at a different address, each address once: "UK:
            // BBC One HD" and "BBC One FHD" both reduce to "bbcone".
            if (!c.optString("pid").equals(pid) && !u.equals(url) && !out.contains(u)
                    && key.equals(channelKey(c.optString("name")))) out.add(u);
        }
        return out;
    }

    // ------------------------------------------------------------------ requests

    static String providerUA() { return "MAQ-SmartIQ-TV/0.9"; }

    /** Opens a provider address, following up to five redirects by hand so every hop keeps the
     *  User-Agent, the headers and the timeouts. Anything but 200 throws "Answered <code>". */
    private static HttpURLConnection open(String url, String... headers) throws IOException {
        URL u = new URL(url);
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Redirects are followed by hand so the next hop gets the same headers and timeouts.
            c.setInstanceFollowRedirects(false);
            // 10 seconds to connect and 30 seconds between reads.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", providerUA());
            // Headers come as name, value pairs; a name without a value is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            int code = c.getResponseCode();
            // A 3xx without a Location header falls through to the non-200 error below.
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                // A relative Location is resolved against the current address.
                u = new URL(u, c.getHeaderField("Location"));
                c.disconnect();
                continue;
            }
            // portal() and friendlyError() both look for this exact message.
            if (code != 200) { c.disconnect(); throw new IOException("Answered " + code); }
            return c;
        }
        // Reached after five redirects in a row.
        throw new IOException("Too many redirects");
    }

    private static byte[] read(InputStream stream, int max) throws IOException {
        // The stream is closed on return and on error.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) != -1; ) {
                // Checked before writing, so a body of exactly max bytes is accepted and max+1
                // throws.
                if (out.size() + n > max) throw new IOException("Too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] fetch(String url, int max, String... headers) throws IOException {
        HttpURLConnection c = open(url, headers);
        // The connection is dropped even when reading fails.
        try { return read(c.getInputStream(), max); } finally { c.disconnect(); }
    }

    /** A whole small answer; over max bytes throws. */
    static byte[] fetchSmall(String url, int max) throws IOException {
        // No extra headers and a hard size cap, unlike streamJson().
        return fetch(url, max);
    }

    /** Hands a large answer (a JSON list, or here an M3U) to the reader as it arrives. */
    static void streamJson(String url, Body body) throws Exception {
        HttpURLConnection c = open(url);
        // No size cap here; the reader sets its own pace, and the stream and connection are closed
        // even if it throws.
        try (InputStream in = c.getInputStream()) { body.read(in); } finally { c.disconnect(); }
    }

    /** The next value as text whatever its JSON type; null, arrays and objects read as "". */
    static String jsonString(JsonReader r) throws IOException {
        JsonToken t = r.peek();
        // A number comes back as its text, so 5012 reads as "5012".
        if (t == JsonToken.STRING || t == JsonToken.NUMBER) return r.nextString();
        if (t == JsonToken.BOOLEAN) return String.valueOf(r.nextBoolean());
        r.skipValue();
        return "";
    }

    /** Words a person understands, with no address in them. */
    static String friendlyError(Exception e) {
        // Type checks come before the message check, so a failure to connect is named by its kind.
        if (e instanceof UnknownHostException) return "Server not found";
        if (e instanceof SocketTimeoutException) return "No answer from the server";
        if (e instanceof ConnectException) return "The server did not take the connection";
        if (e instanceof javax.net.ssl.SSLException) return "The secure connection failed";
        if (e instanceof JSONException || e instanceof IllegalStateException
                || e instanceof android.util.MalformedJsonException) return "The server sent something this TV cannot read";
        String m = e.getMessage() == null ? "" : e.getMessage();
        // Matches only the whole message: "Answered 503" gives "The provider's server has a
        // problem (503)".
        Matcher a = Pattern.compile("^Answered (\\d{3})$").matcher(m);
        if (a.find()) {
            int code = Integer.parseInt(a.group(1));
            return code == 401 || code == 403 ? "The provider refused access (" + code + ")"
                    : code == 404 ? "Not found at the provider (404)"
                    : code >= 500 ? "The provider's server has a problem (" + code + ")"
                    : "The provider answered " + code;
        }
        // Whatever is left goes through MaqLog.clean; an empty result or one over 120 characters
        // is replaced by a general sentence.
        m = MaqLog.clean(m);
        return m.isEmpty() || m.length() > 120 ? "Could not reach the provider" : m;
    }

    /**
     * A channel name reduced for matching: lower case, without a country tag in front ("UK: ",
     * "[DE] ", "FR | "), quality words (HD, FHD, UHD, 4K...) or punctuation and spaces.
     */
    static String channelKey(String name) {
        // Example: "[DE] ZDF HD" becomes "zdf" and "FR | TF1 4K" becomes "tf1"; only one leading
        // tag is removed.
        if (name == null) return "";
        return name.toLowerCase(Locale.ROOT)
                .replaceFirst("^\\s*(\\[\\p{L}{2,3}\\]|\\(\\p{L}{2,3}\\)|\\p{L}{2,3}\\s*[:|]|\\p{L}{2}\\s+-)\\s*", "")
                .replaceAll("\\b(hd|fhd|uhd|sd|4k|8k|hevc|h265|1080[pi]|720p|50fps|60fps)\\b", "")
                .replaceAll("[^\\p{L}\\p{N}]+", "");
    }
}
