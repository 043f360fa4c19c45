package com.soltelor.streamiq.tv;

import android.os.SystemClock;
import android.util.Base64;

import io.nayuki.fastqrcodegen.QrCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pairs a phone with the TV: the phone submits a source encrypted to a key generated here, and
 * the TV picks it up and decrypts it. The private key never leaves the device.
 *
 * Everything network-facing returns a JSON string so the view layer stays dumb.
 */
final class PhoneAdd {
    static final String BASE = "https://tvlink.example";
    private static final byte[] INFO = "maqzi-add-v1".getBytes(StandardCharsets.UTF_8);

    /**
     * One share window at a time. start() overwrites the key pair, so envelopes sealed to an
     * earlier key no longer open.
     */
    private static KeyPair keyPair;
    private static String sid = "";
    private static String tok = "";
    private static long until = 0;
    private static boolean pending = false;
    private static int misses = 0;

    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private PhoneAdd() {}

    /** Open a share window. Returns {code, ttl, qr} or {error}. */
    static synchronized String start(String tv) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = kpg.generateKeyPair();
            pending = false;
            misses = 0;

            String name = tv == null ? "" : tv.trim();
            if (name.isEmpty()) name = "your TV";
            // Null or blank becomes "your TV", and longer names are cut to 40 characters.
            if (name.length() > 40) name = name.substring(0, 40);

            JSONObject resp = call("POST", "/api/add/session",
                    new JSONObject().put("pub", b64(raw((ECPublicKey) keyPair.getPublic()))).put("tv", name));
            // A busy server gets its own message rather than "Could not reach".
            if (resp != null && resp.optInt("status") == 503) {
                stop();
                return err("tvlink.example is busy right now. Please try again in a minute.");
            }
            if (resp != null && "busy".equals(resp.optString("error"))) {
                stop();
                return err("Too many tries from this connection. Wait a minute and try again.");
            }
            if (resp == null || !resp.has("sid")) {
                stop();
                return err("Could not reach tvlink.example. Check the internet and try again.");
            }

            sid = resp.getString("sid");
            tok = resp.getString("tok");
            // ttl is in seconds, and 600 becomes 600,000 ms. elapsedRealtime is monotonic, so
            // changing the wall clock cannot extend or shorten the window.
            until = SystemClock.elapsedRealtime() + resp.optLong("ttl", 600) * 1000L;

            // The sid goes in the URL fragment. The matrix is returned as one string of '0'/'1'
            // per row y, indexed by column x, so the view can draw it without the QR library.
            QrCode qr = QrCode.encodeText(BASE + "/add/#" + sid, QrCode.Ecc.MEDIUM);
            JSONArray m = new JSONArray();
            for (int y = 0; y < qr.size; y++) {
                StringBuilder row = new StringBuilder(qr.size);
                for (int x = 0; x < qr.size; x++) row.append(qr.getModule(x, y) ? '1' : '0');
                m.put(row.toString());
            }
            return new JSONObject()
                    .put("code", resp.getString("code"))
                    .put("ttl", resp.optLong("ttl", 600))
                    .put("qr", m)
                    .toString();
        } catch (Exception e) {
            stop();
            return err("Could not start. Please try again.");
        }
    }

    /** Poll for a share. Returns {items:[…]} or {expired:true}. */
    static synchronized String poll() {
        try {
            // A missing key or sid means no window is open, for example after ack() or stop().
            if (keyPair == null || sid.isEmpty()) return "{\"expired\":true}";
            if (SystemClock.elapsedRealtime() > until) { stop(); return "{\"expired\":true}"; }
            // A share is in front of the user; don't go looking for another.
            if (pending) return "{\"items\":[]}";

            JSONObject resp = call("POST", "/api/add/pickup", new JSONObject().put("sid", sid).put("tok", tok));
            // The server or our connection may be briefly down; one miss must not tear down
            // the key and window while the share QR sits on screen. Give up after 10
            // consecutive misses instead.
            if (resp == null) {
                if (++misses >= 10) { stop(); return "{\"expired\":true}"; }
                return "{\"items\":[]}";
            }
            // misses counts only consecutive failures; any response at all resets it.
            misses = 0;
            // Don't tear the pairing down on a transient rate limit; just say nothing this round
            // and keep polling.
            if ("busy".equals(resp.optString("error"))) return "{\"items\":[]}";
            // Any error other than a rate limit ends the window and closes the session.
            if (resp.has("error")) { stop(); return "{\"expired\":true}"; }

            JSONArray enc = resp.optJSONArray("items");
            JSONArray items = new JSONArray();
            int droppedItems = 0;
            if (enc != null) {
                for (int i = 0; i < enc.length(); i++) {
                    try { items.put(open(enc.getJSONObject(i))); }
                    // A corrupt item must not take down the rest of the share.
                    catch (Exception e) { droppedItems++; }
                }
            }
            // pending stops further pickups until ack() or stop() clears it.
            if (items.length() > 0) pending = true;
            else {
                // Every item failed to open: ask the server to keep the share.
                if (droppedItems > 0) {
                    call("POST", "/api/add/ack", new JSONObject().put("sid", sid).put("tok", tok)
                            .put("keep", true));
                }
            }
            return new JSONObject().put("items", items).toString();
        } catch (Exception e) {
            // An unexpected failure reports nothing this round and leaves the window open.
            return "{\"items\":[]}";
        }
    }

    /**
     * Confirm a pickup so the server drops the share, then forget the session. Does nothing
     * while no pickup is pending.
     */
    static synchronized void ack() {
        try {
            // Without a pending pickup this returns early and leaves the session and key
            // untouched.
            if (!pending || sid.isEmpty()) return;
            JSONObject resp = call("POST", "/api/add/ack", new JSONObject().put("sid", sid).put("tok", tok));
            if (resp == null || resp.has("error")) {
                // The ack did not go through; close the session so the server drops the stored share.
                call("POST", "/api/add/close", new JSONObject().put("sid", sid).put("tok", tok));
            }
        } catch (Exception ignored) {
        }
        // Local state is cleared whether or not the ack or close went through, so no further
        // envelopes can be opened.
        pending = false;
        keyPair = null;
        sid = "";
        tok = "";
        until = 0;
    }

    static synchronized void stop() {
        pending = false;
        // sid and tok are copied before clearing so the close request can still name the session;
        // local state is already empty if that request fails.
        String s = sid, t = tok;
        keyPair = null;
        sid = "";
        tok = "";
        until = 0;
        if (!s.isEmpty()) {
            try { call("POST", "/api/add/close", new JSONObject().put("sid", s).put("tok", t)); } catch (Exception ignored) {}
        }
    }

    /** Decrypt one envelope to a source JSON. Throws on a wrong key or any corruption. */
    private static JSONObject open(JSONObject it) throws Exception {
        // keyPair must be set; poll() checks it before calling this.
        ECPublicKey ours = (ECPublicKey) keyPair.getPublic();
        byte[] epk = unb64(it.getString("epk"));
        // The peer key must be an uncompressed P-256 point: 1 prefix byte 0x04, a 32-byte X and a
        // 32-byte Y, 65 bytes in all. Curve parameters come from our own key.
        if (epk.length != 65 || epk[0] != 4) throw new IllegalArgumentException("bad key");

        ECPoint pt = new ECPoint(new BigInteger(1, Arrays.copyOfRange(epk, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(epk, 33, 65)));
        PublicKey eph = KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(pt, ours.getParams()));

        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(keyPair.getPrivate());
        ka.doPhase(eph, true);
        byte[] key = hkdf(ka.generateSecret());

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, unb64(it.getString("iv"))));
        JSONObject src = new JSONObject(new String(c.doFinal(unb64(it.getString("ct"))), StandardCharsets.UTF_8));

        String type = src.optString("type");
        // Only these three source types are accepted; anything else counts as a dropped item in
        // poll().
        if (!type.equals("m3u") && !type.equals("xtream") && !type.equals("stalker")) {
            throw new IllegalArgumentException("type");
        }
        return src;
    }

    /**
     * RFC 5869 HKDF-SHA-256, one block. Salt is 32 zero bytes.
     */
    private static byte[] hkdf(byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(INFO);
        // This is T(1) = HMAC(PRK, info || 0x01). One SHA-256 block is 32 bytes, exactly an
        // AES-256 key, so copyOf keeps all of it.
        mac.update((byte) 1);
        byte[] okm = mac.doFinal();
        return Arrays.copyOf(okm, 32);
    }

    /** Uncompressed P-256 point: 0x04 || X || Y. */
    private static byte[] raw(ECPublicKey k) {
        byte[] out = new byte[65];
        out[0] = 4;
        put(k.getW().getAffineX(), out, 1);
        put(k.getW().getAffineY(), out, 33);
        return out;
    }

    private static void put(BigInteger v, byte[] out, int off) {
        // toByteArray is signed big-endian. A coordinate with its top bit set gains a leading 0x00
        // (33 bytes), and the last 32 are kept. A shorter value is right-aligned, e.g. 31 bytes
        // land at off+1, leaving a zero byte first.
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }

    private static String b64(byte[] b) {
        // The same flags are used in both directions, so raw() output and open() input share one
        // alphabet.
        return Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static byte[] unb64(String s) {
        return Base64.decode(s, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static String err(String m) {
        try { return new JSONObject().put("error", m).toString(); } catch (Exception e) { return "{\"error\":\"failed\"}"; }
    }

    /**
     * One request to the server. Returns null on transport failure.
     *
     * A 429 returns {error:"busy"} so callers can tell a rate limit apart from a torn-down share.
     * Any other error status returns the body with "error" (if missing) and "status" set.
     */
    private static JSONObject call(String method, String path, JSONObject body) {
        HttpsURLConnection c = null;
        try {
            c = (HttpsURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "MAQzi-TV");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            }
            int code = c.getResponseCode();
            // A rate-limit body is not read, so callers see only error "busy".
            if (code == 429) return new JSONObject().put("error", "busy");
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) {
                // A success with no body returns null, which callers treat like a transport
                // failure.
                return code >= 400 ? new JSONObject().put("error", code) : null;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Bound the read: the body is always small JSON, so never buffer more than this.
            try (InputStream in = is) {
                while ((n = in.read(buf)) > 0 && bo.size() < 262144) bo.write(buf, 0, n);
            }
            JSONObject out = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            if (code >= 400 && code != 429 && !out.has("error")) out.put("error", code);
            // Carry the transport status out so callers can recognise a 503.
            if (code >= 400) out.put("status", code);
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
