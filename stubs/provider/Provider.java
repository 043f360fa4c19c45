// Stand-in for the user's IPTV provider: Xtream player_api.php, get.php (M3U), xmltv.php, live
// .ts/.m3u8, film and episode files, posters and a Stalker portal, all from catalogue.json.
// Run: java Provider.java <this folder> (the start script does it); listens on 127.0.0.1:8780.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Xtream and Stalker requests are routed to handlers here, but the catalogue-driven answers differ
 * from a real provider's in several places. These differences are noted at the lines below.
 */
@SuppressWarnings("unchecked")
final class Provider {
    static Obj data;
    static byte[] live, film;
    static final List<byte[]> segs = new ArrayList<>();
    static final List<String> segDur = new ArrayList<>();
    static final int[] segCc = new int[8192]; // payload packets per PID in one loop of the segments
    static long loop90k, segLoop90k, epoch = System.currentTimeMillis() - 60_000;
    static final Set<String> files = new HashSet<>();
    static final Map<String, String> slugs = new HashMap<>(), plays = new ConcurrentHashMap<>();
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    static final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    static final long HALF = 1_800_000, MASK = (1L << 33) - 1;
    static final Pattern LIVE = Pattern.compile("/live/([^/]+)/([^/]+)/(\\d+)\\.(ts|m3u8)"),
            SEG = Pattern.compile("/hls/([^/]+)/([^/]+)/(\\d+)/(\\d+)\\.ts"),
            VOD = Pattern.compile("/(movie|series)/([^/]+)/([^/]+)/(\\d+\\.\\w+)"),
            IMG = Pattern.compile("/images/([a-z0-9-]+)\\.jpg");

    public static void main(String[] a) throws Exception {
        Path media = Path.of(a[0], "media");
        data = (Obj) new Json(Files.readString(Path.of(a[0], "catalogue.json"))).read();
        live = Files.readAllBytes(media.resolve("live.ts"));
        film = Files.readAllBytes(media.resolve("film.mp4"));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String l : Files.readAllLines(media.resolve("hls/index.m3u8")))
            if (l.startsWith("#EXTINF:")) segDur.add(l.substring(8, l.indexOf(',')));
            else if (!l.startsWith("#") && !l.isBlank()) segs.add(Files.readAllBytes(media.resolve("hls/" + l.trim())));
        for (byte[] s : segs) all.writeBytes(s);
        byte[] cat = all.toByteArray();
        for (int o = 0; o < cat.length; o += 188) if ((cat[o + 3] & 0x10) != 0) segCc[pid(cat, o)]++;
        loop90k = loopLength(live);
        segLoop90k = loopLength(cat);
        for (Obj acc : list(data, "accounts")) {
            for (String k : new String[]{"live", "films", "series"})
                for (Obj e : list(acc, k)) slugs.put(slug(str(e, "name")), str(e, "name"));
            for (Obj f : list(acc, "films"))
                if (!Boolean.TRUE.equals(f.get("gone"))) files.add(acc.get("user") + "/movie/" + f.get("id") + "." + ext(f));
            for (Obj s : list(acc, "series"))
                for (Object season : (List<Object>) s.get("seasons"))
                    for (Object e : (List<Object>) season) files.add(acc.get("user") + "/series/" + ((Obj) e).get("id") + ".mp4");
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8780), 64);
        s.createContext("/", Provider::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("provider on 127.0.0.1:8780, loop " + loop90k / 90 + " ms, " + segs.size() + " segments");
    }

    static void handle(HttpExchange x) {
        System.out.println(Instant.now() + " " + x.getRequestMethod() + " " + x.getRequestURI());
        try { route(x); }
        catch (IOException e) { System.out.println("  ended: " + e); }
        catch (Exception e) { e.printStackTrace(System.out); }
        finally { x.close(); }
    }

    static void route(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:8780" : host);
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&"))
            if (kv.indexOf('=') > 0) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
        Obj acc = account(q.get("username"), q.get("password"));
        Matcher m;
        if (p.equals("/player_api.php")) {
            if (acc == null) send(x, 401, "application/json", "{\"user_info\":{\"auth\":0}}");
            else send(x, 200, "application/json", json(playerApi(acc, q, base)));
        } else if (p.equals("/get.php") || p.equals("/xmltv.php")) {
            if (acc == null) say(x, 401, "Unauthorized");
            else if (p.equals("/get.php")) send(x, 200, "audio/x-mpegurl; charset=utf-8", m3u(acc, base, q));
            else send(x, 200, "application/xml; charset=utf-8", xmltv(acc, base));
        } else if ((m = LIVE.matcher(p)).matches()) {
            Obj ch = channel(x, m);
            if (ch != null && m.group(4).equals("ts")) stream(x, num(ch, "drop_after") * 1000);
            else if (ch != null) send(x, 200, "application/vnd.apple.mpegurl", hlsPlaylist(base + "/hls/" + m.group(1) + "/" + m.group(2) + "/" + m.group(3) + "/"));
        } else if ((m = SEG.matcher(p)).matches()) {
            if (channel(x, m) == null) return;
            long seq = Long.parseLong(m.group(4)), k = seq / segs.size();
            byte[] b = segs.get((int) (seq % segs.size())).clone();
            for (int o = 0; o < b.length; o += 188) {
                fix(b, o, k * segLoop90k, null);
                b[o + 3] = (byte) (b[o + 3] & 0xF0 | (b[o + 3] + k * segCc[pid(b, o)]) & 15);
            }
            file(x, b, "video/mp2t");
        } else if ((m = VOD.matcher(p)).matches()) {
            // Every film and episode gets the same film bytes here, sent as video/mp4 whatever
            // extension the path names. A real provider serves each title's own file.
            if ((acc = account(m.group(2), m.group(3))) == null) say(x, 401, "Unauthorized");
            else if (!files.contains(m.group(2) + "/" + m.group(1) + "/" + m.group(4))) say(x, 404, "Not found");
            else file(x, film, "video/mp4");
        } else if ((m = IMG.matcher(p)).matches() && slugs.containsKey(m.group(1)))
            file(x, images.computeIfAbsent(m.group(1), Provider::poster), "image/jpeg");
        else if (p.startsWith("/stalker_portal/c")) send(x, 200, "text/html", "<html><body>Portal</body></html>");
        else if (p.equals("/stalker_portal/server/load.php")) portal(x, q, base);
        else if (p.equals("/play/live.php") && (q.get("mac") + "|" + q.get("stream")).equalsIgnoreCase(plays.get(q.get("play_token"))))
            stream(x, 0);
        else if (p.equals("/play/live.php")) say(x, 401, "Authorization failed");
        else say(x, 404, "Not found");
    }

    /* ---------- Xtream ---------- */

    static Object playerApi(Obj acc, Map<String, String> q, String base) {
        String action = q.getOrDefault("action", ""), cat = q.get("category_id");
        List<Object> rows = new ArrayList<>();
        if (action.isEmpty()) {
            String[] hp = base.substring(7).split(":");
            // The account block here is fixed: status is always Active, exp_date is one constant,
            // and only these fields are sent. A real Xtream panel reports the account's own expiry
            // and adds fields such as max_connections, active_cons and allowed_output_formats. Its
            // server_info also carries https_port, rtmp_port and timezone.
            return obj("user_info", obj("username", acc.get("user"), "password", acc.get("pass"), "auth", 1, "status", "Active",
                            "exp_date", "1893456000"),
                    "server_info", obj("url", hp[0], "port", hp.length > 1 ? hp[1] : "80", "server_protocol", "http",
                            "timestamp_now", System.currentTimeMillis() / 1000));
        }
        if (action.matches("get_(live|vod|series)_categories")) {
            for (Map.Entry<String, Object> e : ((Obj) acc.get(action.split("_")[1] + "_categories")).entrySet())
                rows.add(obj("category_id", e.getKey(), "category_name", e.getValue(), "parent_id", 0));
        } else if (action.matches("get_live_streams|get_vod_streams|get_series")) {
            String kind = action.equals("get_live_streams") ? "live" : action.equals("get_series") ? "series" : "films";
            for (Obj e : list(acc, kind)) {
                if (cat != null && !cat.equals(str(e, "cat"))) continue;
                String icon = icon(base, e);
                Obj r = obj("num", rows.size() + 1, "name", e.get("name"));
                // Live rows here carry only these fields, while a real Xtream panel's
                // get_live_streams rows also include fields such as added and tv_archive.
                if (kind.equals("live")) r.putAll(obj("stream_type", "live", "stream_id", e.get("id"), "stream_icon", icon,
                        "epg_channel_id", e.get("epg"), "category_id", e.get("cat")));
                else if (kind.equals("films")) r.putAll(obj("stream_type", "movie", "stream_id", e.get("id"), "stream_icon", icon,
                        "rating", str(e, "rating"), "added", str(e, "added"), "category_id", e.get("cat"),
                        "container_extension", ext(e), "year", str(e, "year"), "tmdb", e.get("tmdb")));
                else r.putAll(obj("series_id", e.get("id"), "cover", icon, "plot", e.get("plot"), "rating", str(e, "rating"),
                        "releaseDate", e.get("released"), "category_id", e.get("cat"), "tmdb", e.get("tmdb")));
                rows.add(r);
            }
        } else if (action.equals("get_series_info")) {
            for (Obj s : list(acc, "series")) {
                if (!str(s, "id").equals(q.get("series_id"))) continue;
                Obj eps = new Obj();
                for (Object season : (List<Object>) s.get("seasons")) {
                    int n = eps.size() + 1;
                    List<Object> l = new ArrayList<>();
                    for (Object o : (List<Object>) season)
                        l.add(obj("id", str((Obj) o, "id"), "episode_num", l.size() + 1, "title", ((Obj) o).get("title"),
                                "container_extension", "mp4", "season", n));
                    eps.put(String.valueOf(n), l);
                }
                return obj("info", obj("name", s.get("name"), "plot", s.get("plot"),
                        "cover", icon(base, s), "releaseDate", s.get("released"),
                        "rating", str(s, "rating"), "category_id", s.get("cat")), "episodes", eps);
            }
            return obj("info", rows, "episodes", rows);
        }
        return rows;
    }

    static String m3u(Obj acc, String base, Map<String, String> q) {
        String cred = enc(q.get("username")) + "/" + enc(q.get("password")) + "/";
        String ext = q.getOrDefault("output", "ts").matches("m3u8|hls") ? ".m3u8" : ".ts";
        boolean plus = !"m3u".equals(q.get("type"));
        StringBuilder b = new StringBuilder("#EXTM3U");
        if (plus) b.append(" url-tvg=\"" + base + "/xmltv.php?username=" + enc(q.get("username")) + "&password=" + enc(q.get("password")) + "\"");
        // Only live channels go into the playlist here, whatever type is asked for. A real Xtream
        // get.php playlist also lists films and series episodes.
        for (Obj c : list(acc, "live")) {
            b.append("\n#EXTINF:-1");
            if (plus) b.append(" tvg-id=\"" + c.get("epg") + "\" tvg-name=\"" + c.get("name") + "\" tvg-logo=\"" + icon(base, c) + "\" group-title=\"" + ((Obj) acc.get("live_categories")).get(str(c, "cat")) + "\"");
            b.append("," + c.get("name") + "\n" + base + "/live/" + cred + c.get("id") + ext);
        }
        return b.append('\n').toString();
    }

    /** The account's guide: 30-minute slots from 12 h back to 48 h on, short clips around now where asked. */
    static String xmltv(Obj acc, String base) {
        // The guide here is made up on each request by cycling the catalogue's title list through
        // computed slots, and each programme carries only a title. A real provider's xmltv.php
        // serves its scheduled programmes with their own times and descriptions.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider stand-in\">\n");
        Set<String> ids = new LinkedHashSet<>();
        for (Obj c : list(acc, "live"))
            if (ids.add(str(c, "epg")))
                b.append("<channel id=\"" + xml(str(c, "epg")) + "\"><display-name>" + xml(str(c, "name")) + "</display-name><icon src=\"" + icon(base, c) + "\"/></channel>\n");
        long now = System.currentTimeMillis(), from = (now - 12 * 3_600_000L) / HALF * HALF, to = now + 48 * 3_600_000L;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);
        for (String id : ids) {
            Obj g = (Obj) ((Obj) data.get("guide")).get(id);
            if (g == null) continue;
            List<Object> titles = (List<Object>) g.get("titles");
            long clip = num(g, "clip_seconds") * 1000, a = clip > 0 ? (now - 600_000) / clip * clip : 0, z = clip > 0 ? (now + 1_800_000) / clip * clip + clip : 0;
            TreeSet<Long> marks = new TreeSet<>();
            for (long t = a; t <= z && clip > 0; t += clip) marks.add(t);
            for (long t = from; t <= to + HALF; t += HALF) if (t < a || t > z) marks.add(t);
            for (long t = marks.first(), u; (u = marks.higher(t) == null ? 0 : marks.higher(t)) > 0; t = u) {
                long unit = u - t < HALF && clip > 0 ? clip : HALF;
                b.append("<programme start=\"" + f.format(Instant.ofEpochMilli(t)) + "\" stop=\"" + f.format(Instant.ofEpochMilli(u))
                        + "\" channel=\"" + xml(id) + "\"><title lang=\"en\">" + xml(String.valueOf(titles.get((int) (t / unit % titles.size()))))
                        + "</title></programme>\n");
            }
        }
        return b.append("</tv>\n").toString();
    }

    /* ---------- Stalker portal ---------- */

    static void portal(HttpExchange x, Map<String, String> q, String base) throws IOException {
        // Only handshake, get_profile, get_genres, get_all_channels and create_link are answered
        // here; any other action after a valid token gets a null js. get_profile returns just id,
        // name, mac and status, far fewer fields than a real Stalker portal's profile.
        String mac = "", act = q.get("type") + "/" + q.get("action"), auth = x.getRequestHeaders().getFirst("Authorization");
        for (String c : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";"))
            if (c.trim().startsWith("mac=")) mac = URLDecoder.decode(c.trim().substring(4), UTF_8).toUpperCase();
        Obj box = null;
        for (Obj b : list(data, "portals")) if (str(b, "mac").equalsIgnoreCase(mac)) box = b;
        Set<String> mine = box == null ? Set.of() : tokens.computeIfAbsent(mac, k -> ConcurrentHashMap.newKeySet());
        Object js = null;
        List<Object> rows = new ArrayList<>();
        if (box != null && act.equals("stb/handshake")) {
            String t = token();
            mine.add(t);
            js = obj("token", t);
        } else if (box == null || auth == null || !auth.startsWith("Bearer ") || !mine.contains(auth.substring(7).trim())) {
            say(x, 401, "Authorization failed");
            return;
        } else if (act.equals("stb/get_profile")) js = obj("id", "1", "name", box.get("profile"), "mac", mac, "status", 0);
        else if (act.equals("itv/get_genres")) {
            for (Map.Entry<String, Object> e : ((Obj) box.get("genres")).entrySet()) rows.add(obj("id", e.getKey(), "title", e.getValue()));
            js = rows;
        } else if (act.equals("itv/get_all_channels")) {
            for (Obj c : list(box, "channels"))
                rows.add(obj("id", str(c, "id"), "name", c.get("name"), "number", String.valueOf(rows.size() + 1),
                        "cmd", "ffmpeg http://localhost/ch/" + c.get("id") + "_", "tv_genre_id", c.get("genre"), "xmltv_id", c.get("epg"), "logo", ""));
            js = obj("total_items", rows.size(), "max_page_items", rows.size(), "data", rows);
        } else if (act.equals("itv/create_link")) {
            Matcher m = Pattern.compile("/ch/(\\d+)").matcher(q.getOrDefault("cmd", ""));
            String id = m.find() ? m.group(1) : "";
            if (list(box, "channels").stream().noneMatch(c -> str(c, "id").equals(id))) {
                send(x, 404, "application/json", "{\"js\":{\"error\":\"nothing_to_play\"}}");
                return;
            }
            String t = token();
            plays.put(t, mac + "|" + id);
            js = obj("id", id, "cmd", "ffmpeg " + base + "/play/live.php?mac=" + mac + "&stream=" + id + "&extension=ts&play_token=" + t);
        }
        send(x, 200, "application/json", json(obj("js", js)));
    }

    static String token() { return UUID.randomUUID().toString().replace("-", "").toUpperCase(); }

    /* ---------- media ---------- */

    /** The live channel of /live/U/P/ID or /hls/U/P/ID/..., or null once the refusal (401, 404 or 403) is sent. */
    static Obj channel(HttpExchange x, Matcher m) throws IOException {
        Obj acc = account(m.group(1), m.group(2));
        if (acc == null) { say(x, 401, "Unauthorized"); return null; }
        for (Obj c : list(acc, "live"))
            if (str(c, "id").equals(m.group(3))) {
                if (!Boolean.TRUE.equals(c.get("refuse"))) return c;
                say(x, 403, "Forbidden");
                return null;
            }
        say(x, 404, "Not found");
        return null;
    }

    /** The live source looped without end at its own rate (2 s sent at once), timestamps moved on each loop. */
    static void stream(HttpExchange x, long limitMs) throws Exception {
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        x.sendResponseHeaders(200, 0);
        OutputStream o = x.getResponseBody();
        double perMs = live.length / (loop90k / 90.0);
        long t0 = System.currentTimeMillis(), sent = -(long) (perMs * 2000);
        int[] cc = new int[8192];
        Arrays.fill(cc, -1);
        byte[] buf = new byte[188 * 14];
        for (long k = 0; ; k++)
            for (int pos = 0; pos < live.length; pos += buf.length) {
                int n = Math.min(buf.length, live.length - pos);
                System.arraycopy(live, pos, buf, 0, n);
                for (int i = 0; i < n; i += 188) fix(buf, i, k * loop90k, cc);
                long wait = t0 + (long) (sent / perMs) - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                if (limitMs > 0 && System.currentTimeMillis() - t0 >= limitMs) return;
                o.write(buf, 0, n);
                o.flush();
                sent += n;
            }
    }

    /** Live media playlist: the last three whole segments of the looping source, counted from the epoch. */
    static String hlsPlaylist(String prefix) {
        long cycle = segLoop90k / 90, t = System.currentTimeMillis() - epoch, seq = t / cycle * segs.size(), end = 0;
        for (String d : segDur) if ((end += (long) (Double.parseDouble(d) * 1000)) <= t % cycle) seq++; else break;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + (seq - 3) + "\n");
        for (long s = seq - 3; s < seq; s++) b.append("#EXTINF:" + segDur.get((int) (s % segs.size())) + ",\n" + prefix + s + ".ts\n");
        return b.toString();
    }

    static int pid(byte[] p, int o) { return (p[o + 1] & 0x1F) << 8 | p[o + 2] & 0xFF; }

    /** Moves one TS packet's PCR, PTS and DTS on by off (90 kHz); renumbers continuity counters when cc is given. */
    static void fix(byte[] p, int o, long off, int[] cc) {
        int pid = pid(p, o), afc = p[o + 3] >> 4 & 3, pay = o + 4;
        if (pid == 0x1FFF) return;
        if (cc != null && ((afc & 1) != 0 || cc[pid] >= 0)) {
            if ((afc & 1) != 0) cc[pid] = cc[pid] < 0 ? p[o + 3] & 15 : (cc[pid] + 1) & 15;
            p[o + 3] = (byte) (p[o + 3] & 0xF0 | cc[pid]);
        }
        if ((afc & 2) != 0) {
            if ((p[o + 4] & 0xFF) > 0 && (p[o + 5] & 0x10) != 0) {
                long v = ((long) (p[o + 6] & 0xFF) << 25 | (p[o + 7] & 0xFF) << 17 | (p[o + 8] & 0xFF) << 9 | (p[o + 9] & 0xFF) << 1 | (p[o + 10] & 0xFF) >> 7) + off;
                for (int i = 0; i < 4; i++) p[o + 6 + i] = (byte) (v >> (25 - 8 * i));
                p[o + 10] = (byte) ((v & 1) << 7 | p[o + 10] & 0x7F);
            }
            pay += 1 + (p[o + 4] & 0xFF);
        }
        int sid = pay + 14 <= o + 188 ? p[pay + 3] & 0xFF : 0;
        if ((p[o + 1] & 0x40) == 0 || (afc & 1) == 0 || sid < 0xBD || p[pay] != 0 || p[pay + 1] != 0 || p[pay + 2] != 1) return;
        int flags = p[pay + 7] >> 6 & 3;
        if ((flags & 2) != 0) put(p, pay + 9, pts(p, pay + 9) + off);
        if (flags == 3) put(p, pay + 14, pts(p, pay + 14) + off);
    }

    static long pts(byte[] p, int i) {
        return (long) (p[i] & 0x0E) << 29 | (p[i + 1] & 0xFF) << 22 | (p[i + 2] & 0xFE) << 14 | (p[i + 3] & 0xFF) << 7 | (p[i + 4] & 0xFE) >> 1;
    }

    static void put(byte[] p, int i, long v) {
        v &= MASK;
        p[i] = (byte) (p[i] & 0xF0 | (v >> 29) & 0x0E | 1);
        p[i + 1] = (byte) (v >> 22);
        p[i + 2] = (byte) ((v >> 14) & 0xFE | 1);
        p[i + 3] = (byte) (v >> 7);
        p[i + 4] = (byte) ((v << 1) & 0xFE | 1);
    }

    /** Playing length of a TS in 90 kHz ticks: video PTS span plus one frame. */
    static long loopLength(byte[] ts) {
        long first = -1, prev = 0, last = 0;
        for (int o = 0; o + 188 <= ts.length; o += 188) {
            int pay = o + 4 + ((ts[o + 3] & 0x20) != 0 ? 1 + (ts[o + 4] & 0xFF) : 0);
            if ((ts[o + 1] & 0x40) == 0 || pay + 14 > o + 188 || (ts[pay + 3] & 0xF0) != 0xE0 || (ts[pay + 7] & 0x80) == 0) continue;
            prev = last;
            last = pts(ts, pay + 9);
            if (first < 0) first = last;
        }
        return last - first + (last - prev);
    }

    /** Whole bytes or one HTTP Range of them. */
    static void file(HttpExchange x, byte[] b, String type) throws IOException {
        int a = 0, z = b.length - 1, code = 200;
        Headers h = x.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) a = (int) Math.max(0, b.length - Long.parseLong(m.group(2)));
            else a = (int) Math.min(Long.parseLong(m.group(1)), b.length);
            if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) z = (int) Math.min(z, Long.parseLong(m.group(2)));
            if (a > z) {
                h.set("Content-Range", "bytes */" + b.length);
                x.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + a + "-" + z + "/" + b.length);
        }
        if (x.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(z - a + 1));
            x.sendResponseHeaders(code, -1);
        } else {
            x.sendResponseHeaders(code, z - a + 1);
            x.getResponseBody().write(b, a, z - a + 1);
        }
    }

    /**
     * Posters here are plain single-colour 300 by 450 JPEGs, with the hue taken from the name's
     * hash, instead of a provider's artwork.
     */
    static byte[] poster(String slug) {
        BufferedImage img = new BufferedImage(300, 450, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((slugs.get(slug).hashCode() & 0xFFFF) / 65536f, 0.55f, 0.75f));
        g.fillRect(0, 0, 300, 450);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /* ---------- small helpers ---------- */

    static Obj account(String u, String pw) {
        for (Obj a : list(data, "accounts")) if (str(a, "user").equals(u) && str(a, "pass").equals(pw)) return a;
        return null;
    }

    static void say(HttpExchange x, int code, String text) throws IOException { send(x, code, "text/plain", text); }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }

    static List<Obj> list(Obj m, String k) { return (List<Obj>) m.getOrDefault(k, List.of()); }

    static String str(Obj m, String k) { return m.get(k) == null ? "" : String.valueOf(m.get(k)); }

    static long num(Obj m, String k) { return m.get(k) instanceof Number ? ((Number) m.get(k)).longValue() : 0; }

    static String ext(Obj f) { return f.containsKey("ext") ? str(f, "ext") : "mp4"; }

    static String icon(String base, Obj e) { return base + "/images/" + slug(str(e, "name")) + ".jpg"; }

    static String slug(String name) { return name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static Obj obj(Object... kv) {
        Obj m = new Obj();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringJoiner j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
        if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
        else if (o instanceof List) for (Object v : (List<?>) o) j.add(json(v));
        else if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        } else return String.valueOf(o);
        return j.toString();
    }

    static final class Obj extends LinkedHashMap<String, Object> {}

    /** Reads the catalogue: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object read() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                Obj m = new Obj();
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '[') l.add(read());
                    else {
                        String k = (String) read();
                        ws();
                        i++;
                        m.put(k, read());
                    }
                    ws();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char d; (d = s.charAt(++i)) != '"'; b.append(d))
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (d == 'n') d = '\n';
                    }
                i++;
                return b.toString();
            }
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
