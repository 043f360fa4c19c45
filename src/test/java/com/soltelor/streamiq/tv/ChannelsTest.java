/*
 * Robolectric tests that drive the app through Remote with two Xtream playlists and check channel
 * playback through SteadyRelay. They cover full-screen play, zapping with the down key, closing
 * with back, the relay moving to a backup line, the line and quality tests, and a channel refused
 * on every line. The checks read private fields through Remote.field and read the relay's journal
 * text.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channels: watching one full screen through the relay, zapping, the line and quality tests. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private Remote tv;
    private NativePlayback player;

    @Before
    public void twoPlaylistsSharingChannels() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"), Remote.xtream("South", "south", "south-pass"));
        tv = Remote.start();
        player = Remote.field(tv.activity, "player");
        tv.press("Channels");
    }

    /** Playing, with a picture, through the relay. */
    private boolean playing() {
        // Playing counts only when ExoPlayer runs, the player has recorded its first frame and
        // marked itself steady, and the decoded picture is 320 pixels wide; with no ExoPlayer, as
        // after closing, it is false.
        ExoPlayer exo = Remote.field(player, "player");
        return exo != null && exo.isPlaying() && (boolean) Remote.field(player, "firstFrame")
                && (boolean) Remote.field(player, "steady") && exo.getVideoSize().width == 320;
    }

    @Test
    public void aChannelPlaysFullScreenThroughTheRelayZapsToTheNextAndBackCloses() throws Exception {
        tv.press("UK: News One HD");
        tv.press("Watch");
        assertTrue(tv.until(this::playing, 30_000));
        assertTrue(player.isFull());
        assertTrue(SteadyRelay.journal.toString().contains("1 more line(s) ready"));
        assertTrue(SteadyRelay.journal.toString().contains("receiving (main line)"));

        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The down key moves to the next channel in the list and starts it at once.
        JSONObject watching = Remote.field(tv.activity, "watching");
        assertEquals("UK: Sport Arena FHD", watching.getString("name"));
        assertTrue(tv.until(this::playing, 30_000));

        tv.key(KeyEvent.KEYCODE_BACK);
        // Back hides the player, releases ExoPlayer so its field is null, and returns to the
        // channel page with its Line test button.
        assertFalse(player.visible());
        assertNull(Remote.field(player, "player"));
        tv.see("Line test");
    }

    @Test
    public void whenTheMainLineStopsSendingTheRelayMovesToTheBackupAndPlayingGoesOn() {
        tv.press("Flaky One  ·  North");
        tv.press("Watch");
        assertTrue(tv.until(this::playing, 30_000));
        assertTrue(tv.until(() -> SteadyRelay.journal.toString().contains("on backup 1"), 30_000));
        String journal = SteadyRelay.journal.toString();
        assertTrue(journal, journal.contains("main line cut after a short time (stream ended) → backup 1"));
        assertTrue(journal, journal.contains("back after "));
        // Playback must still be running within 5 s of the switch, not just have started once
        // before it.
        assertTrue(tv.until(() -> ((ExoPlayer) Remote.field(player, "player")).isPlaying(), 5_000));
    }

    @Test
    public void theLineTestAndTheQualityTestReportRowsAndAScore() {
        tv.press("News One  ·  South");
        tv.press("Line test");
        tv.see("Main line: starts in ");
        // The backup row can take up to 40 s, longer than the wait used for the other lines.
        tv.see("Backup 1 (same supplier): starts in ", 40_000);
        tv.press("Quality test");
        String q = tv.see("Score ").getText().toString();
        assertTrue(q, q.matches("Score \\d+ · \\d+ kbps · starts in \\d+ ms · 0 stalls"));
    }

    @Test
    public void aChannelWhoseEveryLineAnswers403EndsInThePlayersOwnMessage() {
        tv.press("Closed Door  ·  North");
        tv.press("Watch");
        tv.see("This channel is not sending a picture right now. Try another channel.", 60_000);
        assertTrue(SteadyRelay.journal.toString().contains("refused (403)"));
    }
}
