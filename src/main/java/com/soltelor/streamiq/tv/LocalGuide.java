/*
 * Keeps a list of at most 10 XMLTV guide addresses and a guide mode in the "guide" preferences,
 * fetches and parses those guides, and serves the result to the rest of the app. load matches
 * guide channels to the caller's channel map, either by exact guide id or by normalised ids and
 * display names, and builds rows of [start ms, stop ms, title] for each channel key. It then
 * replaces guide.json and stores counts and per-source results, which status and sourceStats read
 * back. All the readers go through data(), which parses guide.json once into cache and keeps it
 * until load sets cache to null. firstMatch, titles, schedule and nowNext return empty results
 * unless ownOn() is true, while sportEvents reads the guide in any mode.
 */
package com.soltelor.streamiq.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * One instance owns cache and srcOf; load fills srcOf without holding the instance lock and takes
 * the lock only to reset cache.
 */
final class LocalGuide {
    /**
     * Set to 0 each time load writes a new guide file; no other code in this class assigns it.
     */
    static volatile long sportsAt;
    static volatile String sportsJson = "[]";
    /**
     * Parsed guide.json as channel key -> rows of [start ms, stop ms, title]; null means data()
     * must read the file again.
     */
    private Map<String, JSONArray> cache;
    // Which source a channel's rows came from during one load.
    private final Map<String, String> srcOf = new HashMap<>();
    private final Context context;

    LocalGuide(Context context) { this.context = context; }

    /**
     * Every setting and load result lives in this private preferences file, so each call reads the
     * values stored at that moment.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("guide", Context.MODE_PRIVATE);
    }

    /**
     * Values used in this class are "maq" (also the default when unset), "own", "both_own",
     * "both_maq" and "off".
     */
    String mode() {
        return prefs().getString("mode", "maq");
    }

    /**
     * Both "both_own" and "both_maq" pass through startsWith("both"); "maq" and "off" give false,
     * which makes the reading methods below return empty results.
     */
    boolean ownOn() {
        String mode = mode();
        return "own".equals(mode) || mode.startsWith("both");
    }

    /**
     * Parses the stored list into a new JSONArray on every call, so changes made to it persist
     * only when a caller writes it back. Stored text that cannot be parsed gives an empty list
     * instead of an exception.
     */
    synchronized JSONArray guides() {
        JSONArray guides;
        try {
            guides = new JSONArray(prefs().getString("guides", "[]"));
            String legacy = prefs().getString("url", "");
            // An older single address stored under "url" moves into the list.
            if (guides.length() == 0 && !legacy.isEmpty()) {
                guides.put(new JSONObject().put("id", "g1").put("name", "My guide")
                        .put("url", legacy));
                // Removing "url" in the same commit makes the migration happen once; commit writes
                // synchronously before the list is returned.
                prefs().edit().putString("guides", guides.toString()).remove("url").commit();
            }
        } catch (Exception e) {
            guides = new JSONArray();
        }
        return guides;
    }

    // Decrypted addresses of every saved guide, in the order added.
    synchronized List<String> ownUrls() {
        List<String> urls = new ArrayList<>();
        JSONArray guides = guides();
        for (int i = 0; i < guides.length(); i++) {
            // An entry whose opened address is empty is skipped, and two entries that open to the
            // same address yield one source.
            String url = Vault.open("maq-local",
                    guides.optJSONObject(i).optString("url", ""));
            if (!url.isEmpty() && !urls.contains(url)) urls.add(url);
        }
        return urls;
    }

    private static String checkAddress(String value) throws Exception {
        URI uri = new URI(value);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
            throw new IllegalArgumentException("Enter a web address starting with http:// or https://");
        }
        return value;
    }

    /**
     * Returns "{}" on success or a JSON object with an "error" message. The address check runs
     * first, then the limit of 10, then the duplicate check against the opened stored addresses,
     * so a bad address reports the address error even when the list is full.
     */
    synchronized String addGuide(String name, String raw) {
        try {
            String url = raw == null ? "" : raw.trim();
            checkAddress(url);
            JSONArray guides = guides();
            if (guides.length() >= 10) {
                return new JSONObject().put("error", "Up to 10 guides").toString();
            }
            for (int i = 0; i < guides.length(); i++) {
                if (url.equals(Vault.open("maq-local",
                        guides.optJSONObject(i).optString("url", "")))) {
                    return new JSONObject().put("error", "This guide is already in your list")
                            .toString();
                }
            }
            // The default label counts from the current size, e.g. two saved guides give "My guide
            // 3"; any label is cut to 60 characters.
            String label = name == null || name.trim().isEmpty()
                    ? "My guide " + (guides.length() + 1) : name.trim();
            if (label.length() > 60) label = label.substring(0, 60);
            // The id is "g" plus the current time in base 36, and the address is stored here only
            // in its sealed form.
            guides.put(new JSONObject()
                    .put("id", "g" + Long.toString(System.currentTimeMillis(), 36))
                    .put("name", label)
                    .put("url", Vault.seal("maq-local", url)));
            // Status becomes "loading" at once; load later replaces it with "ready" or "failed".
            SharedPreferences.Editor edit = prefs().edit()
                    .putString("guides", guides.toString()).putString("status", "loading");
            // Adding a guide while on the provider's guide switches to using both.
            if ("maq".equals(mode())) edit.putString("mode", "both_maq");
            edit.commit();
            return "{}";
        } catch (IllegalArgumentException e) {
            // Only the user-facing messages from checkAddress come back as they are;
            // URISyntaxException and JSON failures get the generic message below.
            return "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            return "{\"error\":\"Could not save the guide\"}";
        }
    }

    /**
     * Only a non-blank name or address replaces the stored one, so null or blank leaves that field
     * unchanged; a new name is cut to 60 characters and a new address must pass checkAddress
     * before it is sealed. A null id throws NullPointerException, which is reported as the generic
     * save error.
     */
    synchronized String editGuide(String id, String name, String raw) {
        try {
            JSONArray guides = guides();
            for (int i = 0; i < guides.length(); i++) {
                JSONObject guide = guides.optJSONObject(i);
                if (!id.equals(guide.optString("id"))) continue;
                if (name != null && !name.trim().isEmpty()) {
                    guide.put("name", name.trim().length() > 60
                            ? name.trim().substring(0, 60) : name.trim());
                }
                if (raw != null && !raw.trim().isEmpty()) {
                    guide.put("url", Vault.seal("maq-local",
                            checkAddress(raw.trim())));
                }
                // The whole list is written back after the first entry with a matching id, and the
                // method returns at once.
                prefs().edit().putString("guides", guides.toString()).commit();
                return "{}";
            }
            return "{\"error\":\"This guide is no longer in your list\"}";
        } catch (IllegalArgumentException e) {
            return "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            return "{\"error\":\"Could not save the guide\"}";
        }
    }

    /**
     * Rebuilds the list without every entry whose id matches; an unknown id rewrites the list
     * unchanged. Mode and the stored load results are not touched.
     */
    synchronized void removeGuide(String id) {
        JSONArray guides = guides();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < guides.length(); i++) {
            if (!id.equals(guides.optJSONObject(i).optString("id"))) {
                kept.put(guides.optJSONObject(i));
            }
        }
        prefs().edit().putString("guides", kept.toString()).commit();
    }

    // Per-source result of the last load, keyed by a hash of the source address.
    JSONObject sourceStats() {
        // Stored text that cannot be parsed gives an empty object.
        try { return new JSONObject(prefs().getString("srcstat", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Gathers the values load last stored into one JSON string, with "has_address" true when at
     * least one guide is saved. Any failure, for example "missing" text that cannot be parsed,
     * returns "{}".
     */
    synchronized String status() {
        try {
            return new JSONObject()
                    .put("mode", mode())
                    .put("has_address", guides().length() > 0)
                    .put("status", prefs().getString("status", ""))
                    .put("channels", prefs().getInt("channels", 0))
                    .put("programmes", prefs().getInt("programmes", 0))
                    .put("error", prefs().getString("error", ""))
                    .put("updated", prefs().getLong("updated", 0))
                    .put("wanted", prefs().getInt("wanted", 0))
                    .put("have", prefs().getInt("have", 0))
                    .put("by_name", prefs().getInt("by_name", 0))
                    .put("sources", prefs().getInt("sources", 0))
                    .put("source_total", prefs().getInt("source_total", 0))
                    .put("missing", new JSONArray(prefs().getString("missing", "[]")))
                    .toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Choose the programme guide source. */
    synchronized String set(String mode, String url) {
        try {
            // Any mode other than "own", "both_own" and "both_maq", including null, stores "off"
            // when "off" was asked for and "maq" otherwise, then returns.
            boolean keepOwn = "both_own".equals(mode) || "both_maq".equals(mode);
            if (!("own".equals(mode) || keepOwn)) {
                prefs().edit().putString("mode", "off".equals(mode) ? "off" : "maq").commit();
                return "{}";
            }
            String address = url == null ? "" : url.trim();
            // The "both" modes need no new address.
            if (!keepOwn && address.isEmpty() && guides().length() == 0) {
                return new JSONObject().put("error", "Enter the guide (XMLTV) web address")
                        .toString();
            }
            // Uses the same scheme and host rule as checkAddress but reports the failure as an
            // error result; e.g. "example.com/guide.xml" has no scheme and is refused.
            if (!address.isEmpty()) {
                URI uri = new URI(address);
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
                    return new JSONObject().put("error",
                            "Enter a web address starting with http:// or https://").toString();
                }
                // Adds the address to the list; an address already saved is left as it is.
                addGuide("My guide", address);
            }
            // This write comes after addGuide, so it overrides the "both_maq" switch addGuide
            // makes from "maq"; the string addGuide returns is not checked.
            prefs().edit()
                    .putString("mode", keepOwn ? mode : "own")
                    .putString("status", "loading")
                    .commit();
            return "{}";
        } catch (Exception e) {
            return "{\"error\":\"Could not save the guide address\"}";
        }
    }

    /**
     * SimpleDateFormat holds parse state, so every use below locks on this object; "Z" reads
     * offsets such as "+0100".
     */
    private static final SimpleDateFormat XMLTV =
            new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);

    /**
     * Converts an XMLTV timestamp to epoch milliseconds, and a bare 14-digit value gets " +0000"
     * so it is read as UTC. Null or unparsable input gives 0; a stop of 0 fails load's stop > now
     * test, so that programme is dropped.
     */
    private static long time(String raw) {
        if (raw == null) return 0;
        try {
            String value = raw.trim();
            if (value.length() == 14) value = value + " +0000";
            synchronized (XMLTV) { return XMLTV.parse(value).getTime(); }
        } catch (Exception e) { return 0; }
    }

    // Drops a trailing country suffix and turns dots and underscores into spaces, so a
    // guide channel id compares like a channel name.
    static String idKey(String id) {
        // Only one suffix is removed, only after a dot and in any case; e.g. "Sports_One.UK"
        // becomes "Sports One" before channelKey.
        if (id == null) return "";
        String s = id.trim()
                .replaceAll("(?i)\\.(uk|gb|us|ie|de|fr|es|it|nl|au|ca|in|pk|ae|sa|tr|pt|pl|se|no|dk|fi|be|ch|at|za|ng|br|mx|ar)$", "")
                .replace('.', ' ').replace('_', ' ');
        return LocalPlaylists.channelKey(s);
    }

    /**
     * Runs the whole fetch and parse on the calling thread. Each channels entry maps a channel key
     * to a pair whose element 0 is matched as an exact guide id and element 1 as a display name.
     */
    void load(Map<String, String[]> channels, List<String> urls) {
        if ("off".equals(mode())) return;
        // The owner's guides first, then the addresses handed in, without repeats.
        List<String> sources = new ArrayList<>();
        // Saved guides are included when the mode allows them or whenever any are saved, so they
        // still load in "maq" mode.
        if (ownOn() || !guides().toString().equals("[]")) {
            for (String own : ownUrls()) if (!sources.contains(own)) sources.add(own);
        }
        if (urls != null) {
            for (String url : urls) if (!sources.contains(url)) sources.add(url);
        }
        if (sources.isEmpty()) {
            prefs().edit()
                    .putString("status", "failed")
                    .putString("error", "No guide yet: add an Xtream playlist or your own guide address")
                    .commit();
            return;
        }
        // The previous error is cleared before fetching so a stale message does not show beside
        // "loading".
        prefs().edit().putString("status", "loading").putString("error", "").commit();
        // Low-memory TVs keep a shorter guide.
        boolean cheap = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Any one of three signals counts: the system low-RAM flag, under 1700 MiB of total
            // memory, or a Java heap limit under 300 MiB. If reading them fails, cheap stays
            // false.
            cheap = am.isLowRamDevice()
                    || mi.totalMem < 1700L * 1024 * 1024
                    || Runtime.getRuntime().maxMemory() < 300L * 1024 * 1024;
        } catch (Throwable ignored) {
        }
        long now = System.currentTimeMillis();
        // The horizon is 24 hours ahead on a low-memory TV and 48 otherwise; programmes starting
        // at or after it are dropped.
        long horizon = now + (cheap ? 24 : 48) * 3600 * 1000L;
        long soonUntil = now + 24 * 3600 * 1000L;
        // Row limit for programmes starting after the next 24 hours.
        int laterCap = cheap ? 0 : 120000;
        // Guide id -> channel keys, and normalised id or name -> channel keys.
        Map<String, List<String>> byId = new HashMap<>();
        Map<String, List<String>> byKey = new HashMap<>();
        // Keys shorter than 3 characters are not indexed, so such channels can match only by exact
        // guide id. Several channels can share a key, which is why each key maps to a list.
        for (Map.Entry<String, String[]> en : channels.entrySet()) {
            String n = en.getValue()[0];
            if (!n.isEmpty()) byId.computeIfAbsent(n, k -> new ArrayList<>()).add(en.getKey());
            for (String k2 : new String[]{idKey(n), LocalPlaylists.channelKey(en.getValue()[1])})
                if (k2.length() >= 3) byKey.computeIfAbsent(k2, k -> new ArrayList<>()).add(en.getKey());
        }
        // Channel key -> rows gathered in this load from all sources; the whole map becomes the
        // new guide.json.
        Map<String, JSONArray> out = new HashMap<>();
        JSONObject srcstat = new JSONObject();
        // idPairs collects channels linked by exact guide id, and touched collects channels first
        // added to a guide channel's set by a normalised key; their difference, limited to
        // channels with rows, is the by_name count.
        Set<String> idPairs = new HashSet<>();
        Set<String> touched = new HashSet<>();
        int okSources = 0, programmes = 0, soonProgrammes = 0, laterProgrammes = 0;
        String lastError = "";
        // Sources are fetched one after another in list order, and a failure in one is recorded
        // before the loop moves on.
        for (String url : sources) {
            // This source's channel id -> channel keys.
            Map<String, Set<String>> sourcePairs = new HashMap<>();
            HttpURLConnection conn = null;
            String sourceError = null;
            int addedFromSource = 0;
            try {
                // Redirects are followed here, at most five of them.
                URL cur = new URL(url);
                int hops = 0;
                while (true) {
                    conn = (HttpURLConnection) cur.openConnection();
                    conn.setInstanceFollowRedirects(false);
                    // Connect may take up to 15 seconds and each read up to 120 seconds.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(120000);
                    conn.setRequestProperty("User-Agent", LocalPlaylists.providerUA());
                    int hc = conn.getResponseCode();
                    // hops++ < 5 allows five redirects; a sixth 3xx answer falls through and fails
                    // as a non-200 status. Relative Location values resolve against the current
                    // URL.
                    if (hc >= 300 && hc < 400 && conn.getHeaderField("Location") != null && hops++ < 5) {
                        cur = new URL(cur, conn.getHeaderField("Location"));
                        conn.disconnect();
                        continue;
                    }
                    if (hc != 200)
                        throw new IOException("A guide address answered HTTP " + hc);
                    break;
                }
                InputStream bin = new BufferedInputStream(conn.getInputStream(), 65536);
                // Gzipped guides are recognised by their two magic bytes, not by name or header.
                bin.mark(2);
                int z1 = bin.read(), z2 = bin.read();
                bin.reset();
                if (z1 == 0x1F && z2 == 0x8B) bin = new GZIPInputStream(bin, 65536);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
                // A null encoding lets the pull parser take it from the XML declaration.
                parser.setInput(bin, null);
                int event = parser.getEventType();
                // channel is the id of the open <channel> element, and the programme fields
                // describe the open <programme>. The two capture flags make the next TEXT event be
                // read as a display name or a title.
                String channel = null, programmeChannel = null, programmeName = null;
                boolean capturePair = false, captureTitle = false;
                long programmeStart = 0, programmeStop = 0;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // A guide channel is linked to each local channel whose guide id equals
                        // its id and to each whose normalised id or name equals idKey of its id.
                        // Only guide channels with at least one link go into sourcePairs at this
                        // point.
                        if ("channel".equals(tag)) {
                            channel = parser.getAttributeValue(null, "id");
                            if (channel != null) {
                                channel = channel.trim();
                                Set<String> pairs = new HashSet<>();
                                List<String> nm = byId.get(channel);
                                if (nm != null) { pairs.addAll(nm); idPairs.addAll(nm); }
                                List<String> kp = byKey.get(idKey(channel));
                                if (kp != null) for (String pk : kp) if (pairs.add(pk)) touched.add(pk);
                                if (!pairs.isEmpty()) sourcePairs.put(channel, pairs);
                            }
                        }
                        else if ("display-name".equals(tag) && channel != null) capturePair = true;
                        else if ("programme".equals(tag)) {
                            String pc = parser.getAttributeValue(null, "channel");
                            programmeChannel = pc == null ? null : pc.trim();
                            // Both times go through time(), so a missing attribute gives 0.
                            programmeStart = time(parser.getAttributeValue(null, "start"));
                            programmeStop = time(parser.getAttributeValue(null, "stop"));
                            // Resetting the title means only the first <title> inside each
                            // programme is kept, since captureTitle is set only while
                            // programmeName is null.
                            programmeName = null;
                        }
                        else if ("title".equals(tag) && programmeChannel != null && programmeName == null) captureTitle = true;
                    } else if (event == XmlPullParser.TEXT) {
                        if (capturePair) {
                            // Each display-name text is normalised and looked up in byKey, and the
                            // matches join that guide channel's set, which is created here if the
                            // id had no link yet.
                            List<String> kp = byKey.get(LocalPlaylists.channelKey(parser.getText()));
                            if (kp != null) {
                                Set<String> pairs = sourcePairs.computeIfAbsent(channel, k -> new HashSet<>());
                                for (String pk : kp) if (pairs.add(pk)) touched.add(pk);
                            }
                            capturePair = false;
                        } else if (captureTitle) {
                            // The raw text is kept here and trimmed only when the row is stored.
                            programmeName = parser.getText();
                            captureTitle = false;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        String tag = parser.getName();
                        if ("channel".equals(tag)) channel = null;
                        else if ("programme".equals(tag)) {
                            Set<String> pairs = programmeChannel == null ? null : sourcePairs.get(programmeChannel);
                            // A programme whose channel was not listed can still match by its guide id.
                            if (pairs == null && programmeChannel != null) {
                                List<String> nm = byId.get(programmeChannel);
                                if (nm != null) {
                                    pairs = new HashSet<>(nm);
                                    sourcePairs.put(programmeChannel, pairs);
                                    idPairs.addAll(nm);
                                }
                            }
                            // Programmes starting within 24 hours share a limit of 200000 rows per
                            // load, and later ones use laterCap. The counts rise once per channel
                            // row, so a programme linked to three channels uses three.
                            boolean soon = programmeStart < soonUntil;
                            // A programme is kept when it has linked channels and a title, has not
                            // ended, starts before the horizon and stops after it starts; e.g.
                            // with now at 10:00, 09:00-11:00 is kept and 08:00-09:30 is not.
                            boolean keep = pairs != null && programmeName != null && programmeStop > now
                                    && programmeStart < horizon && programmeStop > programmeStart
                                    && (soon ? soonProgrammes < 200000 : laterProgrammes < laterCap);
                            if (keep) {
                                for (String pair : pairs) {
                                    JSONArray rows = out.get(pair);
                                    if (rows == null) {
                                        // A channel that srcOf already ties to another source is
                                        // skipped, so own guides, which come first in the list,
                                        // take priority over handed-in addresses.
                                        if (!out.isEmpty() && srcOf.containsKey(pair) && srcOf.get(pair) != url) continue;
                                        rows = new JSONArray();
                                        out.put(pair, rows);
                                        srcOf.put(pair, url);
                                    } else if (srcOf.get(pair) != url) {
                                        // A channel keeps the rows of the first source that gave it any.
                                        continue;
                                    }
                                    // Each row is [start ms, stop ms, trimmed title], the shape
                                    // every reader below expects.
                                    rows.put(new JSONArray().put(programmeStart).put(programmeStop).put(programmeName.trim()));
                                    addedFromSource++;
                                    if (soon) soonProgrammes++; else laterProgrammes++;
                                }
                            }
                            // Cleared so that a <title> outside any programme is not captured.
                            programmeChannel = null;
                            captureTitle = false;
                        }
                    }
                    event = parser.next();
                }
                // Counted only when the whole document has been parsed.
                okSources++;
            } catch (OutOfMemoryError e) {
                // Rows this source added before running out of memory stay in out and are still
                // saved.
                sourceError = "A guide is too big for this TV's memory";
                lastError = sourceError;
            } catch (Exception e) {
                // Messages of 120 characters or more, or null messages, become a generic text.
                lastError = e instanceof UnknownHostException
                        ? "Guide address not found" : e.getMessage() != null && e.getMessage().length() < 120
                        ? e.getMessage() : "Could not read a guide";
                sourceError = MaqLog.clean(lastError);
            } finally {
                if (conn != null) conn.disconnect();
            }
            try {
                // Keyed by the hex hashCode of the address, so the stored stats contain no address
                // text.
                srcstat.put(Integer.toHexString(url.hashCode()),
                        new JSONObject().put("ok", sourceError == null)
                                .put("programmes", addedFromSource)
                                .put("error", sourceError == null ? "" : sourceError)
                                .put("at", System.currentTimeMillis()));
            } catch (Exception ignored) {
            }
            // Includes rows from a source that failed part way, because those rows stay in out.
            programmes += addedFromSource;
        }
        // Cleared so the next load starts with no source ties.
        srcOf.clear();
        try {
            JSONObject assembled = new JSONObject();
            for (Map.Entry<String, JSONArray> c : out.entrySet()) {
                assembled.put(c.getKey(), c.getValue());
            }
            // The guide is written to a temporary file and then renamed, so a failed write or
            // rename leaves the previous guide.json and cache in place.
            File file = new File(context.getFilesDir(), "guide.json");
            File tmp = new File(context.getFilesDir(), "guide.json.tmp");
            try (OutputStream fos = new FileOutputStream(tmp)) {
                fos.write(assembled.toString().getBytes("UTF-8"));
            }
            if (!tmp.renameTo(file)) throw new IOException("Storage unavailable");
            // Reset under the lock data() uses, so the next reader parses the new file.
            synchronized (this) {
                cache = null;
            }
            sportsAt = 0;
            // Which of the requested channels got programmes, and up to 40 names of those that didn't.
            JSONArray missing = new JSONArray();
            int have = 0;
            // e.g. 50 requested channels of which 45 got rows give have 45 and five names in
            // missing.
            for (Map.Entry<String, String[]> ask : channels.entrySet()) {
                if (out.containsKey(ask.getKey())) have++;
                else if (missing.length() < 40) missing.put(ask.getValue()[1]);
            }
            // Channels found only through a normalised id or name, not their exact guide id.
            Set<String> byNameOnly = new HashSet<>(touched);
            byNameOnly.removeAll(idPairs);
            byNameOnly.retainAll(out.keySet());
            // Status is "ready" when at least one source was parsed fully, even if it matched
            // nothing; the error then says that no programmes matched.
            prefs().edit()
                    .putString("srcstat", srcstat.toString())
                    .putString("status", okSources > 0 ? "ready" : "failed")
                    .putInt("channels", out.size())
                    .putInt("programmes", programmes)
                    .putLong("updated", now)
                    .putInt("wanted", channels.size())
                    .putInt("have", have)
                    .putInt("by_name", byNameOnly.size())
                    .putInt("sources", okSources)
                    .putInt("source_total", sources.size())
                    .putString("missing", missing.toString())
                    .putString("error", okSources == 0 ? lastError
                            : programmes == 0 ? "The guides had no programmes for your channels" : "")
                    .commit();
            if (okSources < sources.size()) {
                MaqLog.add("guide", (sources.size() - okSources) + " of " + sources.size()
                        + " guides could not be read: " + lastError);
            }
        } catch (Throwable e) {
            prefs().edit()
                    .putString("status", "failed")
                    .putString("error", "Could not save the guide")
                    .commit();
            MaqLog.add("guide", "could not save the guide");
        }
    }

    // Sports events in the next 24 hours from the saved guide. The same title in the same
    // half hour on several channels is one event listing those channels.
    @SuppressWarnings("unchecked")
    String sportEvents(Map<String, String[]> channels) {
        // Runs in every mode, since it reads data() without checking ownOn().
        Map<String, JSONArray> guide = data();
        long now = System.currentTimeMillis();
        long until = now + 86400000L;
        Map<String, Object[]> events = new LinkedHashMap<>();
        for (Map.Entry<String, JSONArray> entry : guide.entrySet()) {
            String[] channel = channels.get(entry.getKey());
            // Channels missing from the given map or without a name are skipped.
            if (channel == null || channel[1] == null || channel[1].isEmpty()) continue;
            JSONArray rows = entry.getValue();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.optJSONArray(i);
                if (row == null) continue;
                long start = row.optLong(0);
                long stop = row.optLong(1);
                String title = row.optString(2).trim();
                // A row counts if it has not ended and starts within 24 hours, so a game already
                // under way is included.
                if (stop <= now || start > until) continue;
                long length = stop - start;
                // Between 20 minutes and 8 hours, a sports title, and not a replay or magazine.
                if (length < 1200000L || length > 28800000L || title.length() < 5
                        || !SPORT.matcher(title).find() || NOT_LIVE.matcher(title).find()) continue;
                // e.g. "Team A v Team B!" starting at 19:40 gives "team a v team b|" plus
                // start/1800000, the same key as a row with that title starting any time from
                // 19:30 to 19:59 UTC.
                String key = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim() + "|"
                        + start / 1800000L;
                Object[] event = events.get(key);
                if (event == null) {
                    // The first row seen fixes the event's title, start and stop, and later rows
                    // only add channel names.
                    event = new Object[]{title, start, stop, new LinkedHashSet<String>()};
                    events.put(key, event);
                }
                Set<String> names = (Set<String>) event[3];
                // Names keep their first-seen order and stop at 30.
                if (names.size() < 30) names.add(channel[1]);
            }
        }
        List<Object[]> list = new ArrayList<>(events.values());
        list.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
        JSONArray result = new JSONArray();
        for (Object[] event : list) {
            // Events are taken in start order and stop at 400.
            if (result.length() >= 400) break;
            try {
                JSONObject item = item(new JSONArray().put(((Long) event[1]).longValue())
                        .put(((Long) event[2]).longValue()).put((String) event[0]));
                Set<String> names = (Set<String>) event[3];
                JSONArray keys = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (String name : names) {
                    String key = LocalPlaylists.channelKey(name);
                    // Names whose key is under 2 characters, or repeats an earlier key, are left
                    // out of listed_keys. "channels" counts names, not keys, so the two can
                    // differ.
                    if (key.length() >= 2 && seen.add(key)) keys.put("=" + key);
                }
                item.put("channels", names.size()).put("listed_keys", keys).put("from_guide", true);
                result.put(item);
            } catch (Exception ignored) {
            }
        }
        return result.toString();
    }

    /**
     * Parses guide.json before first use and reports the elapsed milliseconds; any error is
     * ignored.
     */
    void warm() {
        long started = SystemClock.elapsedRealtime();
        try { data(); } catch (Throwable ignored) {}
        StartReport.note("read TV guide", SystemClock.elapsedRealtime() - started);
    }

    /**
     * Reads guide.json once and keeps the map until load clears it. A missing or unreadable file
     * leaves an empty map cached, which is not retried until the next load. Callers share the
     * returned map and its row arrays.
     */
    private synchronized Map<String, JSONArray> data() {
        if (cache != null) return cache;
        cache = new HashMap<>();
        File file = new File(context.getFilesDir(), "guide.json");
        if (!file.exists()) return cache;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
            JSONObject all = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                cache.put(key, all.getJSONArray(key));
            }
        } catch (Exception ignored) {
        }
        return cache;
    }

    // The earliest programme not yet over whose title contains every given word.
    JSONObject firstMatch(String key, String[] words) {
        // Words are searched for as given in a lower-cased title, so a word with upper-case
        // letters never matches. Empty words are ignored, and an empty array matches every row
        // that has not ended.
        if (!ownOn() || key == null || key.isEmpty()) return null;
        JSONArray rows = data().get(key);
        if (rows == null) return null;
        long now = System.currentTimeMillis();
        JSONArray best = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null || row.optLong(1) <= now) continue;
            String title = row.optString(2).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !title.contains(word)) { all = false; break; }
            }
            // On equal starts the row found first stays.
            if (all && (best == null || row.optLong(0) < best.optLong(0))) best = row;
        }
        try { return best != null ? item(best) : null; }
        catch (Exception e) { return null; }
    }

    // Every title of a channel in one lower-case string.
    String titles(String key) {
        // Each title is preceded by a space; e.g. titles "News" and "Film" give " news film".
        if (!ownOn() || key == null || key.isEmpty()) return "";
        JSONArray rows = data().get(key);
        if (rows == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row != null) builder.append(' ').append(row.optString(2));
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    // A channel's rows from 12 hours back to 12 hours past the given number of hours ahead.
    String schedule(String key, int hours) {
        // e.g. hours 6 at 12:00 keeps rows ending after 00:00 and starting by 06:00 the next day,
        // sorted by start, at most 300 of them.
        if (!ownOn() || key == null || key.isEmpty()) return "[]";
        JSONArray rows = data().get(key);
        if (rows == null) return "[]";
        long now = System.currentTimeMillis();
        long until = now + hours * 3600000L;
        List<JSONArray> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) continue;
            if (row.optLong(1) > now - 43200000L && row.optLong(0) <= until + 43200000L) list.add(row);
        }
        list.sort((a, b) -> Long.compare(a.optLong(0), b.optLong(0)));
        JSONArray result = new JSONArray();
        for (JSONArray row : list) {
            if (result.length() >= 300) break;
            result.put(row);
        }
        return result.toString();
    }

    JSONObject nowNext(String key) {
        if (!ownOn() || key == null || key.isEmpty()) return null;
        JSONArray rows = data().get(key);
        if (rows == null) return null;
        // A positive shiftMs looks at an earlier moment on the clock.
        long at = System.currentTimeMillis() - shiftMs;
        JSONArray current = null;
        JSONArray next = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) continue;
            long start = row.optLong(0);
            long stop = row.optLong(1);
            // current is the first row in stored order covering that moment, and next is the row
            // with the earliest start after it; if neither exists, null is returned.
            if (start <= at && stop > at && current == null) current = row;
            else if (start > at && (next == null || start < next.optLong(0))) next = row;
        }
        try {
            JSONObject result = new JSONObject();
            if (current != null) result.put("now", item(current));
            if (next != null) result.put("next", item(next));
            return result.length() != 0 ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Formats both times in UTC with a literal Z. A new formatter is made on each call, so no lock
     * is needed; callers catch the JSON exception.
     */
    private static JSONObject item(JSONArray row) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("title", row.optString(2))
                .put("start_utc", format.format(new Date(row.optLong(0))))
                .put("end_utc", format.format(new Date(row.optLong(1))));
    }

    // Sport in a guide title. Word boundaries keep ordinary words from being taken for a game.
    private static final java.util.regex.Pattern SPORT = java.util.regex.Pattern.compile(
        "(?i)(\\s(v|vs\\.?)\\s|\\bufc\\b|\\bboxing\\b|grand prix|formula ?(1|one)|\\bf1\\b"
        + "|\\bnfl\\b|\\bnba\\b|\\bnhl\\b|\\bmlb\\b|\\bwwe\\b|\\baew\\b|moto ?gp|\\bdarts\\b"
        + "|\\bsnooker\\b|\\bcricket\\b|\\brugby\\b|\\bgolf\\b|\\btennis\\b|premier league"
        + "|champions league|europa league|\\bla liga\\b|serie a|bundesliga|ligue 1"
        + "|\\bfa cup\\b|carabao)");

    /** Offset taken off the clock when picking the current and next programme. */
    static volatile long shiftMs = 0L;
    // Titles that mark a programme as not live.
    private static final java.util.regex.Pattern NOT_LIVE = java.util.regex.Pattern.compile(
        "(?i)\\b(replays?|highlights?|classics?|rewind|repeats?|re-?runs?|review|preview"
        + "|magazine|news|best of|reloaded|encore|delayed|full match|catch-?up|goals|weekly"
        + "|show|podcast|countdown)\\b|\\(r\\)");

}
