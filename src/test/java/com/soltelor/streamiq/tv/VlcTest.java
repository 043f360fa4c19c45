/*
 * Before each test, sets up one Xtream playlist, chooses VLC under Settings → Playback and opens
 * the Drama films. One test plays a film, reaches the VlcEngine through the activity's private
 * player field, and checks the duration, pause, a 10 s seek and the audio and subtitle menus. The
 * other plays a film whose address answers 404 and expects the error message to stay on screen.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Films through the VLC engine, chosen in Settings → Playback. */
@RunWith(RobolectricTestRunner.class)
public class VlcTest {
    private Remote tv;

    @Before
    public void vlcChosen() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"));
        tv = Remote.start();
        tv.press("Settings");
        tv.press("Playback");
        tv.press("VLC");
        tv.see("✓ VLC");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Films");
        tv.press("Drama");
    }

    @Test
    public void aFilmStartsAndTheControlsPauseSeekAndListTracks() {
        tv.press("Quiet Rooms");
        tv.press("Play");
        NativePlayback player = Remote.field(tv.activity, "player");
        assertTrue(tv.until(() -> Remote.field(player, "vlc") != null
                && ((VlcEngine) Remote.field(player, "vlc")).isPlaying(), 20_000));
        VlcEngine vlc = Remote.field(player, "vlc");
        // 60 s, the length read from the film's MP4 header.
        assertEquals(60_000, vlc.duration());
        // The centre key brings up the controls, so they can be pressed.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.press("❚❚  Pause");
        assertFalse(vlc.isPlaying());
        tv.see("▶︎  Play");
        long at = vlc.position();
        tv.press("10 s  »");
        // The position grows by exactly 10,000 ms, since time does not run while paused.
        assertEquals(at + 10_000, vlc.position());
        tv.press("Audio");
        tv.see("✓ Track 1");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Subtitles");
        tv.see("✓ Off");
        tv.see("Search online: SubDL");
    }

    @Test
    public void aFilmWhoseAddressAnswers404EndsInThePlayersMessage() {
        tv.press("Paper Moons");
        tv.press("Play");
        tv.see("This title could not be played. Try again, or pick another.");
        tv.idle(2_000);                                  // the leader's countdown goes on ticking
        assertNotNull(tv.text("This title could not be played. Try again, or pick another."));
    }
}
