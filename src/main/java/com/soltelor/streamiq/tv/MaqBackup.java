package com.soltelor.streamiq.tv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Backup channel list. It is switched off: refresh only clears the map and find returns
 * nothing. The chosen channel ids are kept in preferences.
 */
final class MaqBackup {
    // The backup is switched off.
    static final boolean OFF = true;

    /**
     * Only ever replaced with an empty map.
     */
    private static volatile Map<String, String> byKey = new HashMap<>(); // empty
    static volatile Function<String, String> resolver; // turns a backup id into a playable address

    /** The chosen backup channel ids. */
    static Set<String> ids(Context appContext) {
        // The set returned by getStringSet must not be modified, so it is copied into a new,
        // sorted set.
        return new TreeSet<>(appContext.getSharedPreferences("maqbackup", Context.MODE_PRIVATE)
            .getStringSet("ids", new HashSet<>()));
    }

    static void set(Context appContext, String channelId, boolean on) {
        Set<String> s = ids(appContext);
        if (on) s.add(channelId); else s.remove(channelId);
        // apply writes in the background. The next ids call still sees the new set through the
        // preferences in memory.
        appContext.getSharedPreferences("maqbackup", Context.MODE_PRIVATE).edit().putStringSet("ids", s).apply();
    }

    /**
     * The parameters are ignored, and the map is only reset.
     */
    static synchronized void refresh(Context appContext, String panelBase, boolean forceOn) {
        byKey = new HashMap<>();
    }

    private static String read(File f) throws IOException {
        byte[] b = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int got = 0;
            while (got < b.length) {
                int n = in.read(b, got, b.length - got);
                if (n <= 0) break;
                got += n;
            }
        }
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    static List<String> find(String channelName) {
        // Always a new, empty list.
        return new ArrayList<>();
    }

    /** Resolves a "maq:" id through the resolver, or returns null. */
    static String address(String given) {
        Function<String, String> p = resolver;
        // Only ids starting with "maq:" are resolved. The prefix is stripped, and anything the
        // resolver throws becomes null.
        if (p == null || given == null || !given.startsWith("maq:")) return null;
        try { return p.apply(given.substring(4)); } catch (Throwable t) { return null; }
    }
}
