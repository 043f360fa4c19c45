/*
 * Checks SteadyRelay's rule engines without a network. LineController, fed invented times in
 * milliseconds, decides which line to dial, when to dial it and what to report after failures,
 * data, running dry and player errors. TsClock rewrites MPEG-TS clock values so the output stays
 * continuous across reconnects. The controller is driven in the order plan, attempt, then failure
 * or data: plan returns {line index, time to dial}, and attempt returns a session number that
 * later reports must quote. packet, write, stamp and pcr build and read transport stream packets
 * by hand.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The relay's rules: which line to dial when (LineController) and the continuous clock (TsClock). */
public class RelayRulesTest {
    /**
     * The invented clock that fail carries from round to round; JUnit makes a fresh instance per
     * test, so it starts at 0.
     */
    private long t;

    /**
     * Addresses on port 9 of localhost; nothing dials them here. The messages show the lines
     * labelled "main line", "backup 1" and so on, by position.
     */
    private static SteadyRelay.LineController lines(int n) {
        List<String> a = new ArrayList<>();
        for (int i = 0; i < n; i++) a.add("http://127.0.0.1:9/live/u/p/" + i + ".ts");
        return new SteadyRelay.LineController(SteadyRelay.buildLines(a));
    }

    /** Dials what the controller plans and has it fail a second later, n times: the pause planned after each. */
    private List<Long> fail(SteadyRelay.LineController c, int n) {
        // Each round plans, attempts at the planned time, fails a second later, then records how
        // long the next plan would wait from that failure.
        List<Long> waits = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long[] p = c.plan(t);
            int s = c.attempt(p[1], (int) p[0]);
            t = p[1] + 1000;
            c.failure(s, t, 0, "stream ended");
            waits.add(c.plan(t)[1] - t);
        }
        return waits;
    }

    @Test
    public void aFailedLineHandsOnAtOnceAndARefusedOneSitsOutSixtySeconds() {
        SteadyRelay.LineController c = lines(3);
        assertArrayEquals(new long[]{0, 0}, c.plan(0));
        int s = c.attempt(0, 0);
        assertEquals("main line did not start (stream ended) \u2192 backup 1", c.failure(s, 1000, 0, "stream ended"));
        assertNull(c.failure(s, 1000, 0, "again"));           // one report per attempt
        // A failure that is not a refusal hands on to the next line at that same instant.
        assertArrayEquals(new long[]{1, 1000}, c.plan(1000));
        s = c.attempt(1000, 1);
        // A 403 counts as a refusal, and the line sits out 60 s.
        assertEquals("backup 1 refused (403) - skipped 60 s \u2192 backup 2", c.failure(s, 2000, 403, null));
        s = c.attempt(2000, 2);
        c.failure(s, 3000, 401, null);
        assertArrayEquals(new long[]{0, 3000}, c.plan(3000)); // backup 1 is still sitting out
        s = c.attempt(3000, 0);
        c.failure(s, 4000, 404, null);
        // Every line refused: the first refusal to lift (backup 1's, at 2 s) decides.
        assertArrayEquals(new long[]{1, 62_000}, c.plan(4000));
    }

    @Test
    public void pausesGrowOnlyWhileEveryLineFailsAndFifteenSteadySecondsResetThem() {
        SteadyRelay.LineController c = lines(2);
        // With two lines, the first three failures hand on with no pause; after that the waits
        // climb 2, 4, 8 and 15 s, then hold at 30 s.
        assertEquals(Arrays.asList(0L, 0L, 0L, 2000L, 4000L, 8000L, 15_000L, 30_000L, 30_000L), fail(c, 9));

        long[] p = c.plan(t);
        int s = c.attempt(p[1], (int) p[0]);
        String label = c.lines.get((int) p[0]).label;
        // The first data for the session marks it connected, with no message.
        assertNull(c.data(s, p[1] + 100));                    // connected
        assertNull(c.data(s, p[1] + 15_099));
        // First data at +100, so +15,099 is 14,999 ms in and +15,100 reaches exactly 15 s.
        assertEquals(label + " steady for 15 s - pauses reset", c.data(s, p[1] + 15_100));
        // Fifteen steady seconds clear every line's fail count, not just this one's.
        for (SteadyRelay.Line l : c.lines) assertEquals(0, l.fails);

        t = p[1] + 20_000;
        // A drop after steady play earns one retry of the same line, half a second later.
        assertEquals(label + " dropped (stream ended) \u2192 one quick retry", c.failure(s, t, 0, "stream ended"));
        assertArrayEquals(new long[]{p[0], t + 500}, c.plan(t));
        assertTrue(c.quickPlanned());
        // The retry fails too: on to the other line, and pauses start again from 2 s.
        assertEquals(Arrays.asList(0L, 0L, 0L, 2000L), fail(c, 4));
    }

    @Test
    public void runningDryMovesToAnotherLineAtMostOncePerFifteenSeconds() {
        SteadyRelay.LineController one = lines(1);
        one.attempt(0, 0);
        // With one line, running dry has nowhere to go and returns null.
        assertNull(one.starving(20_000));                     // nowhere to go

        SteadyRelay.LineController c = lines(2);
        int s = c.attempt(0, 0);
        // Running dry moves on even 1 s in, and ends the session, so isAttempt(s) turns false.
        assertEquals("main line kept running dry \u2192 backup 1", c.starving(1000));
        assertFalse(c.isAttempt(s));
        assertEquals(1, c.plan(1000)[0]);
        c.attempt(1500, 1);
        // The last move was at 1000, so the next is allowed at 16,000 and not at 15,999.
        assertNull(c.starving(15_999));
        assertEquals("backup 1 kept running dry \u2192 main line", c.starving(16_000));
    }

    @Test
    public void decodeErrorsSkipALineForGoodUntilNoneIsLeft() {
        SteadyRelay.LineController c = lines(6);
        for (int code : new int[]{4001, 4004, 4005}) {        // the codec itself: at once
            // The planned line is 0, then 1, then 2, as each is skipped.
            int line = (int) c.plan(1000)[0];
            c.attempt(1000, line);
            assertEquals(c.lines.get(line).label + " cannot be shown on this TV (code " + code + ") \u2192 backup " + (line + 1),
                    c.playerError(1000, code));
            assertTrue(c.lines.get(line).skipped);
        }
        assertEquals(3, c.plan(1000)[0]);
        c.attempt(1000, 3);
        assertNull(c.playerError(1000, 4002));                // other 4xxx: on the second
        assertEquals("backup 3 cannot be shown on this TV (code 4002) \u2192 backup 4", c.playerError(1000, 4002));

        int s = c.attempt(1000, 4);                           // 3xxx: on the third
        assertNull(c.playerError(1000, 3001));
        assertNull(c.playerError(1000, 3001));
        // Data at 1000 marks the session connected; data at 16,000 makes it steady.
        c.data(s, 1000);
        c.data(s, 16_000);                                    // steady 15 s: the count starts over
        assertNull(c.playerError(16_000, 3001));
        assertNull(c.playerError(16_000, 3001));
        // Code 3001 is reported as "unreadable stream".
        assertEquals("backup 4 cannot be shown on this TV (unreadable stream) \u2192 backup 5", c.playerError(16_000, 3001));

        c.attempt(17_000, 5);
        // cannotDecode skips the line at once; with every line skipped, plan gives null and
        // stillTrying is false.
        assertEquals("backup 5 cannot be shown on this TV (no decoder) \u2192 no line left", c.cannotDecode(17_000, "no decoder"));
        assertTrue(c.allSkipped());
        assertNull(c.plan(17_000));
        assertFalse(c.stillTrying(17_000));
    }

    /* ---- TsClock ---- */

    /** A 188-byte packet of PID 0x100: with a PCR when pcr >= 0, opening a PES with this PTS (and DTS) when pts >= 0. */
    private static byte[] packet(long pcr, long pts, long dts) {
        byte[] p = new byte[188];
        // 0xFF fills whatever the fields below leave unset.
        Arrays.fill(p, (byte) 0xFF);
        // 0x47 is the transport stream sync byte.
        p[0] = 0x47;
        // 0x40 sets payload-unit-start when a PES opens here; together with byte 2 the low bits
        // give PID 0x100.
        p[1] = (byte) (pts >= 0 ? 0x41 : 0x01);
        p[2] = 0;
        // 0x30 means adaptation field plus payload and 0x10 payload only; the continuity counter
        // stays 0.
        p[3] = (byte) (pcr >= 0 ? 0x30 : 0x10);
        int at = 4;
        if (pcr >= 0) {
            // Adaptation length 7 with the PCR flag 0x10; the 33-bit PCR base fills bytes 6 to 10,
            // highest bit first, and the extension stays 0.
            p[4] = 7; p[5] = 0x10;
            p[6] = (byte) (pcr >> 25); p[7] = (byte) (pcr >> 17); p[8] = (byte) (pcr >> 9); p[9] = (byte) (pcr >> 1);
            p[10] = (byte) ((pcr & 1) << 7 | 0x7E); p[11] = 0;
            at = 12;
        }
        if (pts >= 0) {
            // PES start code, stream id 0xE0 and a zero length, then flags 0xC0 (PTS and DTS) or
            // 0x80 (PTS only) and a header length of 10 or 5.
            byte[] h = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) (dts >= 0 ? 0xC0 : 0x80), (byte) (dts >= 0 ? 10 : 5)};
            System.arraycopy(h, 0, p, at, h.length);
            // The PTS takes prefix 3 when a DTS follows and 2 when it stands alone; the DTS, with
            // prefix 1, comes five bytes later.
            write(p, at + 9, dts >= 0 ? 3 : 2, pts);
            if (dts >= 0) write(p, at + 14, 1, dts);
        }
        return p;
    }

    private static void write(byte[] p, int at, int marker, long v) {
        // The five-byte timestamp layout: a 4-bit prefix with bits 32 to 30, then two groups of 15
        // bits, each byte group closed by a marker bit of 1.
        p[at] = (byte) (marker << 4 | (v >> 30 & 7) << 1 | 1);
        p[at + 1] = (byte) (v >> 22);
        p[at + 2] = (byte) ((v >> 15 & 0x7F) << 1 | 1);
        p[at + 3] = (byte) (v >> 7);
        p[at + 4] = (byte) ((v & 0x7F) << 1 | 1);
    }

    /** Field 9 (the PTS) or 14 (the DTS) of the n-th packet, which opens a PES. */
    private static long stamp(byte[] p, int n, int field) {
        // Skips the 4-byte header, then 8 adaptation bytes when flag 0x20 is set (always length 7
        // plus its length byte here), then 9 or 14 bytes into the PES header.
        int at = n * 188 + 4 + ((p[n * 188 + 3] & 0x20) != 0 ? 8 : 0) + field;
        // Reverses write, dropping the marker bits.
        return (long) (p[at] >> 1 & 7) << 30 | (p[at + 1] & 0xFFL) << 22 | (long) (p[at + 2] >> 1 & 0x7F) << 15
                | (p[at + 3] & 0xFFL) << 7 | (p[at + 4] >> 1 & 0x7F);
    }

    private static long pcr(byte[] p, int n) {
        // The PCR begins 6 bytes in: 4 header bytes, the adaptation length and the flags. It is
        // only valid for packets built with a PCR.
        int o = n * 188 + 6;
        return (p[o] & 0xFFL) << 25 | (p[o + 1] & 0xFFL) << 17 | (p[o + 2] & 0xFFL) << 9 | (p[o + 3] & 0xFFL) << 1 | (p[o + 4] & 0xFF) >> 7;
    }

    private static byte[] join(byte[]... packets) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : packets) b.writeBytes(p);
        return b.toByteArray();
    }

    private static byte[] feed(SteadyRelay.TsClock clock, byte[]... packets) {
        byte[] in = join(packets);
        // feed returns how many bytes of clock.out are valid, and the copy keeps only those.
        return Arrays.copyOf(clock.out, clock.feed(in, in.length));
    }

    @Test
    public void afterAReconnectTheClockContinuesAndPacketsBeforeTheFirstPtsAreDropped() {
        SteadyRelay.TsClock clock = new SteadyRelay.TsClock();
        // Split mid-packet: the partial one waits for the rest.
        byte[] before = join(packet(850_000, 900_000, -1), packet(-1, 903_003, -1), packet(-1, 901_000, -1));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // 564 bytes is three packets; the first chunk ends 24 bytes into the third.
        for (int[] part : new int[][]{{0, 400}, {400, 564}}) {
            byte[] chunk = Arrays.copyOfRange(before, part[0], part[1]);
            sent.write(clock.out, 0, clock.feed(chunk, chunk.length));
        }
        assertArrayEquals(before, sent.toByteArray());        // nothing to shift yet

        // Marks that the next bytes come from a new connection and must be shifted.
        clock.reconnecting();
        byte[] after = feed(clock, packet(500_000, -1, -1), packet(-1, -1, -1),
                packet(600_000, 700_000, 690_000), packet(610_000, -1, -1), packet(-1, 703_003, -1));
        // The first two new packets come before any PTS and are dropped, leaving three of the
        // five.
        assertEquals(3 * 188, after.length);
        long shift = 903_003 + 3003 - 700_000;                // from the highest PTS sent, not the last
        // The shift is 906,006 − 700,000 = 206,006, so the new first PTS lands one 3003 step after
        // 903,003.
        assertEquals(903_003 + 3003, stamp(after, 0, 9));
        // The DTS and both PCRs move by the same shift.
        assertEquals(690_000 + shift, stamp(after, 0, 14));
        assertEquals(600_000 + shift, pcr(after, 0));
        assertEquals(610_000 + shift, pcr(after, 1));
        assertEquals(703_003 + shift, stamp(after, 2, 9));
    }

    @Test
    public void theShiftedClockWrapsAt33Bits() {
        SteadyRelay.TsClock clock = new SteadyRelay.TsClock();
        // 2^33 − 100.
        long top = (1L << 33) - 100;
        byte[] filler = packet(-1, -1, -1);
        feed(clock, packet(-1, top, -1), filler, filler);
        clock.reconnecting();
        byte[] after = feed(clock, packet(8000, 5000, -1), filler, filler);
        assertEquals(2903, stamp(after, 0, 9));               // top + 3003 past 2^33
        // top + 3003 wraps to 2903, so the shift is 2903 − 5000 = −2097, and the PCR of 8000
        // becomes 5903.
        assertEquals(5903, pcr(after, 0));
        clock.reconnecting();
        // The next reconnect continues from the highest PTS sent, 2903, so a PTS of 0 becomes
        // 5906.
        assertEquals(2903 + 3003, stamp(feed(clock, packet(-1, 0, -1), filler, filler), 0, 9));
    }
}
