package com.soltelor.streamiq.tv;

import android.content.Context;

/**
 * Audio-only playback is not present in this build. The entry points are kept as no-ops so the
 * UI layer compiles unchanged.
 */
final class RadioPlayer {
    /**
     * stop() resets name so readers on other threads see no station; play() sets nothing, and
     * playing() is always false.
     */
    static volatile String name = "";
    static volatile int delay = 0;

    static void play(Context ctx, String url, String stationName, int delayMs) {}

    static void stop() { name = ""; }

    static int nudge(int delta) { return 0; }

    static boolean playing() { return false; }
}
