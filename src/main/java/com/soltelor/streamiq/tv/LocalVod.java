package com.soltelor.streamiq.tv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movies and series read straight from the user's Xtream playlists.
 *
 * Every poster is shrunk the first time it is seen and the shrunk copy is what
 * is kept on disk, not what the provider sent. Posters are fetched a few at a
 * time, so a slow provider cannot tie up every thread.
 *
 * Titles are normalised before they are compared - the group prefix, quality
 * tag and year mark some providers add are dropped.
 */
final class LocalVod {

    private final LocalPlaylists lists;

    /** The six most recently listed categories. */
    private final Map<String, List<JSONObject>> recent = new LinkedHashMap<String, List<JSONObject>>(8, 0.75f, true) {
        // Access order (the true above) means get() also moves an entry. The map is therefore
        // changed by reads and is only touched inside synchronized blocks.
        protected boolean removeEldestEntry(Map.Entry<String, List<JSONObject>> e) { return size() > 6; }
    };
    /** Up to four whole catalogues, for finding one title without refetching. */
    private final Map<String, Object[]> catalogue = new LinkedHashMap<String, Object[]>(8, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > 4; }
    };
    /** App storage dir for posters and catalogues, set once at startup. */
    static volatile File cacheDir;

    LocalVod(LocalPlaylists lists) { this.lists = lists; }

    /** The player_api address of a playlist with the given action appended. */
    private String api(JSONObject pl, String action) throws Exception {
        // The user and password are URL-encoded. The server part is used as given.
        return pl.getString("server") + "/player_api.php"
                + "?username=" + URLEncoder.encode(pl.getString("user"), "UTF-8")
                + "&password=" + URLEncoder.encode(pl.getString("pass"), "UTF-8")
                + action;
    }

    /**
     * Category ids and names of every Xtream playlist, with an error entry
     * for a playlist that could not be read.
     */
    String categories(String kind) {
        JSONArray out = new JSONArray();
        for (JSONObject pl : lists.xtreamDefs()) {
            try {
                String action = "movie".equals(kind)
                        ? "&action=get_vod_categories" : "&action=get_series_categories";
                // Category lists over 4 MB are not read.
                byte[] raw = LocalPlaylists.fetchSmall(api(pl, action), 4 * 1024 * 1024);
                JSONArray cats = new JSONArray(new String(raw, "UTF-8"));
                JSONArray names = new JSONArray();
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject c = cats.optJSONObject(i);
                    if (c == null) continue;
                    names.put(new JSONObject()
                            .put("id", c.optString("category_id"))
                            .put("name", c.optString("category_name").trim()));
                }
                out.put(new JSONObject().put("id", pl.optString("id"))
                        .put("name", pl.optString("name")).put("categories", names));
            } catch (Exception e) {
                // One unreadable playlist should not empty the rest.
                try {
                    // A failed playlist still appears, with no categories and an error, so the
                    // caller can show which one failed.
                    out.put(new JSONObject().put("id", pl.optString("id"))
                            .put("name", pl.optString("name")).put("categories", new JSONArray()).put("error", LocalPlaylists.friendlyError(e)));
                } catch (Exception ignored) {}
            }
        }
        return out.toString();
    }

    /** The titles of one category, a page at a time. */
    String items(String host, String kind, String category, int offset, int limit) {
        return items(host, kind, category, offset, limit, "");
    }

    /** Release year off an item, from its year field or marked in its title. */
    private static int yearOf(JSONObject it) {
        String y = it.optString("year", "");
        // The year field wins when it is at least four characters and starts with digits.
        // Otherwise "(2019)" in the title is used. An item with neither gets 0.
        if (y.length() >= 4) { try { return Integer.parseInt(y.substring(0, 4)); } catch (Exception ignored) {} }
        Matcher m = Pattern.compile("\\((\\d{4})\\)").matcher(it.optString("title", ""));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** As above, sorted by year, rating, title or reversed list order. */
    String items(String host, String kind, String category,
                          int offset, int limit, String sort) {
        try {
            String key = host + "|" + kind + "|" + category;
            List<JSONObject> all;
            synchronized (recent) { all = recent.get(key); }
            if (all == null) {
                JSONObject pl = lists.definition(host);
                if (pl == null) throw new IOException("Playlist not found");
                String action = ("movie".equals(kind)
                        ? "&action=get_vod_streams" : "&action=get_series")
                        + "&category_id=" + URLEncoder.encode(category, "UTF-8");
                final List<JSONObject> fresh = new ArrayList<>();
                final boolean isMovie = "movie".equals(kind);
                // At most 20000 titles are kept per category.
                LocalPlaylists.streamJson(api(pl, action), in -> parseVod(in, isMovie, 20000, fresh));
                // Two first requests for the same key may both fetch. The later put wins.
                synchronized (recent) { recent.put(key, fresh); }
                all = fresh;
            }
            if (sort != null && !sort.isEmpty()) {
                // Sorting works on a copy, so the cached list keeps the provider's order for other
                // requests and for the "added" reversal.
                all = new ArrayList<>(all);
                if ("year".equals(sort))
                    all.sort((x, y) -> yearOf(y) - yearOf(x));
                else if ("rating".equals(sort))
                    all.sort((x, y) -> Double.compare(y.optDouble("rating", 0), x.optDouble("rating", 0)));
                else if ("az".equals(sort))
                    all.sort((x, y) -> x.optString("title").compareToIgnoreCase(y.optString("title")));
                else if ("added".equals(sort)) Collections.reverse(all);
            }
            JSONArray page = new JSONArray();
            // The page size is clamped to 1..120, and a negative offset starts at 0. For example,
            // offset 100 with limit 500 gives end = min(size, 220).
            int end = Math.min(all.size(), offset + Math.max(1, Math.min(limit, 120)));
            for (int i = Math.max(0, offset); i < end; i++) page.put(all.get(i));
            return new JSONObject().put("items", page)
                    .put("more", end < all.size()).put("total", all.size()).toString();
        } catch (Exception e) {
            try { return new JSONObject().put("items", new JSONArray())
                    .put("error", LocalPlaylists.friendlyError(e)).toString(); }
            catch (Exception ignored) { return "{\"items\":[]}"; }
        }
    }

    /**
     * Streams the title list, keeping only the fields used here and skipping
     * the rest unread, and stops once cap titles are collected.
     */
    private static void parseVod(InputStream in, boolean isMovie, int cap, List<JSONObject> into) throws Exception {
        JsonReader r = new JsonReader(new InputStreamReader(in, "UTF-8"));
        r.setLenient(true);
        // A reply that is not an array, such as an error object, yields no titles.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return; }
        r.beginArray();
        while (r.hasNext()) {
            // This stops at cap titles without reading the rest of the stream.
            if (into.size() >= cap) break;
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
            r.beginObject();
            String id = "", title = "", cover = "", ext = "", rating = "", tmdb = "", year = "", cat = "";
            while (r.hasNext()) {
                String k = r.nextName();
                switch (k) {
                    case "stream_id":
                    case "series_id": id = LocalPlaylists.jsonString(r); break;
                    case "name":
                    // The first of name or title wins. Later ones are skipped.
                    case "title": if (title.isEmpty()) title = LocalPlaylists.jsonString(r); else r.skipValue(); break;
                    case "stream_icon":
                    case "cover": cover = LocalPlaylists.jsonString(r); break;
                    case "container_extension": ext = LocalPlaylists.jsonString(r); break;
                    case "rating": rating = LocalPlaylists.jsonString(r); break;
                    case "year":
                    case "release_date":
                    case "releaseDate": if (year.isEmpty()) year = LocalPlaylists.jsonString(r); else r.skipValue(); break;
                    case "tmdb":
                    case "tmdb_id": if (tmdb.isEmpty()) tmdb = LocalPlaylists.jsonString(r); else r.skipValue(); break;
                    case "category_id": cat = LocalPlaylists.jsonString(r); break;
                    default: r.skipValue();
                }
            }
            r.endObject();
            // Entries with no stream or series id are dropped.
            if (id.isEmpty()) continue;
            // Movies without a container extension default to mp4.
            JSONObject o = new JSONObject().put("id", id)
                    .put("title", title.trim()).put("poster", cover)
                    .put("ext", ext.isEmpty() && isMovie ? "mp4" : ext);
            // A rating that is non-numeric, zero or negative is left out.
            try { double rv = Double.parseDouble(rating); if (rv > 0) o.put("rating", rv); } catch (Exception ignored) {}
            // A TMDB id of "0" is treated as none.
            if (!tmdb.isEmpty() && !tmdb.equals("0")) o.put("tmdb", tmdb);
            if (!cat.isEmpty()) o.put("cat", cat);       // category id, named later when searching
            // Only the first four characters are kept. For example, "2019-05-01" becomes "2019".
            if (year.length() >= 4) o.put("year", year.substring(0, 4));
            into.add(o);
        }
    }

    /** Every title of one kind in a playlist, cached in memory and on disk. */
    private List<JSONObject> catalogueOf(JSONObject pl, String kind) throws Exception {
        String key = pl.optString("id") + "|" + kind;
        synchronized (catalogue) {
            Object[] e = catalogue.get(key);
            // In memory, an entry stays fresh for 30 minutes.
            if (e != null && System.currentTimeMillis() - (Long) e[0] < 30 * 60_000L)
                return (List<JSONObject>) e[1];
        }
        boolean isMovie = "movie".equals(kind);
        // Kept on disk for a day; written out whole or not at all.
        File f = catFile(key);
        if (f != null && f.isFile() && System.currentTimeMillis() - f.lastModified() < 24 * 3600_000L) {
            try {
                List<JSONObject> cached = readCat(f);
                // An empty or unreadable disk copy falls through to a fresh fetch.
                if (cached != null && !cached.isEmpty()) {
                    synchronized (catalogue) { catalogue.put(key, new Object[]{System.currentTimeMillis(), cached}); }
                    return cached;
                }
            } catch (Exception ignored) {}
        }
        final List<JSONObject> fresh = new ArrayList<>();
        LocalPlaylists.streamJson(api(pl, isMovie ? "&action=get_vod_streams" : "&action=get_series"),
                in -> parseVod(in, isMovie, 20000, fresh));
        // An empty result is still held in memory for 30 minutes but is never written to disk.
        synchronized (catalogue) { catalogue.put(key, new Object[]{System.currentTimeMillis(), fresh}); }
        if (f != null && !fresh.isEmpty()) writeCat(f, fresh);
        return fresh;
    }

    /** Old-format catalogue files are removed once per run. */
    private static volatile boolean oldCatsGone = false;

    private static File catFile(String key) {
        File d = cacheDir;
        if (d == null) return null;
        // The flag is set before deleting, so later calls skip the scan. The current "cat2_" files
        // are not removed, since their names do not start with "cat_".
        if (!oldCatsGone) {
            oldCatsGone = true;
            File[] old = d.listFiles();
            if (old != null) for (File x : old) if (x.getName().startsWith("cat_")) x.delete();
        }
        // A '|' becomes '_' and every other character outside A-Z, a-z, 0-9 and '_' is dropped.
        // For example, "a-b|movie" becomes "cat2_ab_movie.json".
        return new File(d, "cat2_" + key.replace('|', '_').replaceAll("[^A-Za-z0-9_]", "") + ".json");
    }

    private static List<JSONObject> readCat(File f) throws Exception {
        // The file is read whole into memory. The loop ends early if the file ends first.
        byte[] b = new byte[(int) f.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            int read = 0, n;
            while (read < b.length && (n = in.read(b, read, b.length - read)) > 0) read += n;
        }
        JSONArray a = new JSONArray(new String(b, "UTF-8"));
        List<JSONObject> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    private static void writeCat(File f, List<JSONObject> items) {
        try {
            JSONArray a = new JSONArray();
            for (JSONObject o : items) a.put(o);
            // The temporary name carries the thread id, so two threads writing the same catalogue
            // never share one file. The rename then replaces the old file whole.
            File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(a.toString().getBytes("UTF-8"));
            }
            // If the rename fails, the earlier file is left as it was.
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Exception ignored) {}
    }

    private final Map<String, Object[]> catNames = new HashMap<>();

    /** Category id to name, cached for half an hour. */
    private Map<String, String> namesOf(JSONObject pl, String kind) {
        String key = pl.optString("id") + "|" + kind;
        synchronized (catNames) {
            Object[] e = catNames.get(key);
            if (e != null && System.currentTimeMillis() - (Long) e[0] < 30 * 60_000L)
                return (Map<String, String>) e[1];
        }
        Map<String, String> out = new HashMap<>();
        boolean ok = false;
        try {
            byte[] raw = LocalPlaylists.fetchSmall(api(pl,
                    "movie".equals(kind) ? "&action=get_vod_categories" : "&action=get_series_categories"),
                    4 * 1024 * 1024);
            JSONArray cats = new JSONArray(new String(raw, "UTF-8"));
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                if (c != null) out.put(c.optString("category_id"), c.optString("category_name").trim());
            }
            ok = true;
        } catch (Exception ignored) {}
        // A failed read is retried after a minute instead of half an hour.
        synchronized (catNames) { catNames.put(key, new Object[]{ok ? System.currentTimeMillis() : System.currentTimeMillis() - 29 * 60_000L, out}); }
        return out;
    }

    /**
     * Finds titles across all playlists by TMDB id or normalised name, at most
     * forty. No name and no id returns an empty list.
     */
    String find(String kind, String name, String tmdb) {
        try {
            String wanted = norm(name);
            String id = tmdb != null && !tmdb.isEmpty() && !tmdb.equals("0") ? tmdb : "";
            if (wanted.isEmpty() && id.isEmpty()) return "{\"items\":[]}";
            String side = "series".equals(kind) ? "series" : "movie";
            JSONArray out = new JSONArray();
            boolean anyReachable = false;
            for (JSONObject pl : lists.xtreamDefs()) {
                // The cap of forty is checked both here and inside the item loop, so the result
                // never exceeds forty across all playlists.
                if (out.length() >= 40) break;
                try {
                    // One playlist that cannot be read costs that playlist only - never the search.
                    List<JSONObject> all = catalogueOf(pl, side);
                    // This is set only once a catalogue loads. A playlist that fails does not
                    // count as reachable.
                    anyReachable = true;
                    Map<String, String> names = null;
                    for (JSONObject it : all) {
                        boolean hit = (!id.isEmpty() && id.equals(it.optString("tmdb")))
                                || (!wanted.isEmpty() && norm(it.optString("title")).contains(wanted));
                        if (!hit) continue;
                        // Category names are fetched only for playlists that have at least one
                        // hit.
                        if (names == null) names = namesOf(pl, side);
                        // The hit is copied first, so adding pid and playlist leaves the cached
                        // catalogue entry untouched.
                        JSONObject o = new JSONObject(it.toString())
                                .put("pid", pl.optString("id")).put("playlist", pl.optString("name"));
                        // Prefer the category's name; a bare numeric id is not shown.
                        String cat = it.optString("cat");
                        String nm = names.get(cat);
                        // With no category name known, the raw id is shown only when it is not all
                        // digits.
                        if (nm == null || nm.isEmpty()) nm = cat.isEmpty() || cat.matches("\\d+") ? null : cat;
                        if (nm != null && !nm.isEmpty()) o.put("category", nm);
                        out.put(o);
                        if (out.length() >= 40) break;
                    }
                } catch (Exception e) { continue; }
            }
            JSONObject resp = new JSONObject().put("items", out);
            // Nothing answering is not the same as nothing in store.
            if (!anyReachable) resp.put("error", "Could not reach your playlist just now");
            return resp.toString();
        } catch (Exception e) {
            try { return new JSONObject().put("items", new JSONArray())
                    .put("error", LocalPlaylists.friendlyError(e)).toString(); }
            catch (Exception ignored) { return "{\"items\":[]}"; }
        }
    }

    /** A title stripped of group prefix, quality tags, year mark and punctuation. */
    private static String norm(String s) {
        if (s == null) return "";
        return s.toLowerCase()
                .replaceAll("^[^-|]{1,14}\\s*(\\||-\\s)\\s*", "")     // group prefix: FR - , HD | , 96 - (not Spider-Man)
                .replaceAll("\\(\\d{4}\\)|\\b(4k|8k|uhd|fhd|hd|sd|hevc|multi|sub|dub)\\b", "")
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Seasons and episodes of one series, fetched from the provider. */
    String series(String host, String id) {
        try {
            JSONObject pl = lists.definition(host);
            if (pl == null) throw new IOException("Playlist not found");
            return seasonsOf(new JSONObject(new String(LocalPlaylists.fetchSmall(
                    api(pl, "&action=get_series_info&series_id=" + URLEncoder.encode(id, "UTF-8")),
                    16 * 1024 * 1024), "UTF-8")));
        } catch (Exception e) {
            try { return new JSONObject().put("seasons", new JSONArray())
                    .put("error", LocalPlaylists.friendlyError(e)).toString(); }
            catch (Exception ignored) { return "{\"seasons\":[]}"; }
        }
    }

    /**
     * The same info fetched from a full player_api address; only addresses
     * asking for get_series_info are accepted.
     */
    String seriesAt(String url) {
        try {
            if (url == null || !url.matches("(?i)https?://[^\\s]+/player_api\\.php\\?[^\\s]*action=get_series_info[^\\s]*"))
                throw new IOException("Unexpected address");
            return seasonsOf(new JSONObject(new String(LocalPlaylists.fetchSmall(url, 16 * 1024 * 1024), "UTF-8")));
        } catch (Exception e) {
            try { return new JSONObject().put("seasons", new JSONArray())
                    .put("error", LocalPlaylists.friendlyError(e)).toString(); }
            catch (Exception ignored) { return "{\"seasons\":[]}"; }
        }
    }

    private static String seasonsOf(JSONObject root) throws Exception {
        JSONObject eps = root.optJSONObject("episodes");
        JSONArray seasons = new JSONArray();
        JSONArray flat = root.optJSONArray("episodes");
        /* Some providers send episodes as a flat list rather than grouped by season.
         * Group them here or those titles appear to have no episodes at all.      */
        if (eps == null && flat != null) {
            eps = new JSONObject();
            for (int fi = 0; fi < flat.length(); fi++) {
                JSONObject e = flat.optJSONObject(fi);
                if (e == null) continue;
                String key = e.optString("season", "1");
                if (key.isEmpty()) key = "1";
                JSONArray bucket = eps.optJSONArray(key);
                if (bucket == null) { bucket = new JSONArray(); eps.put(key, bucket); }
                bucket.put(e);
            }
        }
        if (eps != null) {
            List<String> keys = new ArrayList<>();
            Iterator<String> it = eps.keys();
            while (it.hasNext()) keys.add(it.next());
            // Numeric seasons sort by value, so "2" comes before "10". Any key that does not parse
            // is compared as text.
            keys.sort((a, b) -> { try { return Integer.parseInt(a) - Integer.parseInt(b); }
                catch (Exception e) { return a.compareTo(b); } });
            for (String season : keys) {
                JSONArray list = eps.optJSONArray(season);
                if (list == null) continue;
                JSONArray out = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.optJSONObject(i);
                    if (e == null) continue;
                    out.put(new JSONObject().put("id", e.optString("id"))
                            .put("title", e.optString("title"))
                            .put("number", e.optString("episode_num"))
                            .put("ext", e.optString("container_extension", "mp4")));
                }
                seasons.put(new JSONObject().put("season", season).put("episodes", out));
            }
        }
        JSONObject info = root.optJSONObject("info");
        return new JSONObject().put("plot", info != null ? info.optString("plot", "") : "")
                .put("seasons", seasons).toString();
    }

    /** The stream address of one title, or null if it cannot be built. */
    String address(String host, String kind, String id, String ext) {
        try {
            JSONObject pl = lists.definition(host);
            // Only ids of 1 to 12 digits are accepted. An extension that is not 1 to 6 letters or
            // digits becomes "mp4".
            if (pl == null || !id.matches("[0-9]{1,12}")) return null;
            if (ext == null || !ext.matches("[A-Za-z0-9]{1,6}")) ext = "mp4";
            return pl.getString("server")
                    + ("movie".equals(kind) ? "/movie/" : "/series/")
                    + URLEncoder.encode(pl.getString("user"), "UTF-8") + "/"
                    + URLEncoder.encode(pl.getString("pass"), "UTF-8") + "/"
                    + id + "." + ext;
        } catch (Exception e) { return null; }
    }

    private static String hash(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder b = new StringBuilder();
            // The file name is the 40-character hex SHA-1 of the address. If SHA-1 is unavailable,
            // the hex of hashCode is used instead.
            for (byte c : md.digest(in.getBytes("UTF-8"))) b.append(String.format("%02x", c));
            return b.toString();
        } catch (Exception e) { return Integer.toHexString(in.hashCode()); }
    }

    /* ---------- poster load statistics ---------- */

    static final AtomicLong imgHits = new AtomicLong();     // came off the disk
    static final AtomicLong imgMiss = new AtomicLong();     // fetched from the net
    static final AtomicLong imgNetMs = new AtomicLong();    // total net wait across misses
    static final AtomicLong imgBytes = new AtomicLong();    // bytes downloaded
    static final AtomicLong imgFail = new AtomicLong();

    static String imgReport() {
        long h = imgHits.get(), m = imgMiss.get(), f = imgFail.get();
        if (h + m + f == 0) return "Posters: none loaded yet";
        StringBuilder out = new StringBuilder("Posters: ")
                .append(h + m).append(" asked \u00b7 ")
                .append(h).append(" from disk (").append(h * 100 / (h + m == 0 ? 1 : h + m)).append("%) \u00b7 ")
                .append(m).append(" fetched");
        // The average and the megabyte figure both use integer division, so they round down.
        if (m > 0) out.append(" (avg ").append(imgNetMs.get() / m).append(" ms each, ")
                .append(imgBytes.get() / (1024 * 1024)).append(" MB total)");
        if (f > 0) out.append(" \u00b7 ").append(f).append(" failed");
        return out.toString();
    }

    /** At most three poster downloads hold a slot at once; the rest wait their turn. */
    private static final java.util.concurrent.Semaphore IMG_GATE = new java.util.concurrent.Semaphore(3, true);

    /** The cached poster bytes, or null; a hit is touched so trimming removes unused ones first. */
    private static byte[] readCached(File f) {
        // A zero-length file counts as not cached.
        if (f == null || !f.isFile() || f.length() <= 0) return null;
        try {
            byte[] b = new byte[(int) f.length()];
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                int read = 0, n;
                while (read < b.length && (n = in.read(b, read, b.length - read)) > 0) read += n;
            }
            f.setLastModified(System.currentTimeMillis()); // so the trim below wears out the unused first
            return b;
        } catch (Exception e) { return null; }
    }

    static byte[] image(String url) {
        File cached = cacheDir != null && url != null ? new File(cacheDir, hash(url) + ".jpg") : null;
        byte[] hit = readCached(cached);
        if (hit != null) { imgHits.incrementAndGet(); return hit; }
        boolean held = false;
        try {
            // Wait at most 12 seconds for a slot, then go ahead anyway.
            held = IMG_GATE.tryAcquire(12, TimeUnit.SECONDS);
            // Another thread may have fetched this very picture meanwhile - reuse its work.
            hit = readCached(cached);
            if (hit != null) { imgHits.incrementAndGet(); return hit; }
            long t0 = System.currentTimeMillis();
            byte[] raw = fetchImage(url);
            // A failed download counts as a failure, not a miss.
            if (raw == null) { imgFail.incrementAndGet(); return null; }
            int rawLen = raw.length;
            byte[] small = shrink(raw);
            byte[] out = small != null ? small : raw;
            // The miss count, time and bytes are recorded only for successful downloads. Bytes are
            // the provider's size, not the shrunk copy, and the time includes shrinking.
            imgMiss.incrementAndGet(); imgNetMs.addAndGet(System.currentTimeMillis() - t0); imgBytes.addAndGet(rawLen);
            if (cached != null) {
                try {
                    File tmp = new File(cached.getPath() + ".tmp");
                    try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(out); }
                    tmp.renameTo(cached);
                    // Trimming is attempted after every poster written.
                    trim();
                } catch (Exception ignored) {}
            }
            return out;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (held) IMG_GATE.release();
        }
    }

    // Target widths for kept posters (portrait and landscape) and their JPEG quality.
    private static final int SMALL_PORTRAIT = 360, SMALL_LANDSCAPE = 720, SMALL_JPEG = 82;

    /** The shrunk picture as JPEG, or null when the bytes cannot be decoded. */
    private static byte[] shrink(byte[] raw) {
        try {
            android.graphics.BitmapFactory.Options ob = new android.graphics.BitmapFactory.Options();
            ob.inJustDecodeBounds = true;
            // This first decode reads only the dimensions. No pixels are allocated.
            android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, ob);
            if (ob.outWidth <= 0) return null;

            // A square picture counts as portrait.
            boolean landscape = ob.outHeight > 0 && ob.outWidth > ob.outHeight;
            int cap = landscape ? SMALL_LANDSCAPE : SMALL_PORTRAIT;
            int sample = 1;
            while (ob.outWidth / (sample * 2) >= cap) sample *= 2;          // power-of-two decode first, never below the target
            android.graphics.BitmapFactory.Options op = new android.graphics.BitmapFactory.Options();
            op.inSampleSize = sample;
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, op);
            if (bm == null) return null;

            // Anything within 60 px of the target is kept as decoded, so a 400 px result is not
            // scaled a second time.
            if (bm.getWidth() > cap + 60) {                                 // still bigger than it needs to be
                // The height keeps the aspect ratio. For example, 500x750 becomes 360x540. It is
                // at least 1 px.
                int h = Math.max(1, Math.round(bm.getHeight() * ((float) cap / bm.getWidth())));
                android.graphics.Bitmap fit = android.graphics.Bitmap.createScaledBitmap(bm, cap, h, true);
                bm.recycle();
                bm = fit;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, SMALL_JPEG, out);
            bm.recycle();
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }

    // Poster cache limits: trimming starts above CAP bytes or NCAP files
    // and stops once at or below KEEP bytes and NKEEP files.
    private static final long CAP = 160L * 1024 * 1024, KEEP = 130L * 1024 * 1024;
    private static final int NCAP = 6000, NKEEP = 5000;
    private static long lastTrim;

    /** The least recently used posters make room, at most once every ten minutes. */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void trim() {
        // Trimming runs at most once every ten minutes, however many posters are written.
        if (System.currentTimeMillis() - lastTrim < 10 * 60_000L) return;
        lastTrim = System.currentTimeMillis();
        try {
            File[] files = cacheDir.listFiles();
            if (files == null) return;
            long total = 0;
            int count = 0;
            // Only .jpg posters count toward the limits. Catalogue files are never trimmed here.
            for (File f : files) if (f.isFile() && f.getName().endsWith(".jpg")) { total += f.length(); count++; }
            // Trimming starts when either the size or the file count reaches its cap.
            if (total < CAP && count < NCAP) return;            // still room enough
            // Oldest first. Reads touch the modified time, so this removes the least recently used
            // posters first.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                // Deleting stops only once both the size and the count are at or below their keep
                // levels.
                if (total <= KEEP && count <= NKEEP) break;
                if (!f.isFile() || !f.getName().endsWith(".jpg")) continue;
                long len = f.length();
                if (f.delete()) { total -= len; count--; }
            }
        } catch (Exception ignored) {}
    }

    private static byte[] fetchImage(String url) {
        HttpURLConnection c = null;
        try {
            // Only http and https addresses are fetched.
            if (!url.matches("(?i)https?://.+")) return null;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", LocalPlaylists.providerUA());
            if (c.getResponseCode() != 200) return null;
            // Only image content, or content of no stated type, is accepted.
            String ct = c.getContentType();
            if (ct == null || ct.toLowerCase().startsWith("image/")) {} else return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // A body over 3 MB is abandoned entirely rather than cut short.
                    if (out.size() + n > 3 * 1024 * 1024) return null;
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception e) { return null; }
        finally { if (c != null) try { c.disconnect(); } catch (Exception ignored) {} }
    }
}
