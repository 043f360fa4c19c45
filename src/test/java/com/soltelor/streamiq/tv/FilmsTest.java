/*
 * Robolectric tests that drive the films, series and search screens through Remote against Xtream
 * playlists, reading screen text and private player fields. They cover category listing, sorting
 * and paging; playing a film past its leader with the on-screen controls and resuming after
 * leaving; online subtitle searches; series episodes; search across two playlists; and a playlist
 * whose login is refused. start() sets up one playlist and keeps the Remote for the helpers that
 * read from it.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Films and series: categories, sorting, pages, playing with the film controls, search. */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest {
    private Remote tv;

    private Remote start() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"));
        return tv = Remote.start();
    }

    /** The titles listed under the sort buttons. */
    private List<String> titles() {
        // Relies on "Added" being the last sort button: every line after it is a title, and with
        // no such line the loop runs past the end and throws.
        List<String> lines = Arrays.asList(tv.screen().split("\n"));
        int bar = 0;
        while (!lines.get(bar).endsWith("Added")) bar++;
        return lines.subList(bar + 1, lines.size());
    }

    @Test
    public void aCategoryListsItsTitlesInEachSortAndPagesOn() throws Exception {
        start();
        tv.press("Films");
        tv.press("Action");
        tv.see("More");
        // The first page holds 21 titles, and More brings the list to 26.
        assertEquals(21, titles().size());
        assertEquals("The Long Voyage (2021)  ★ 7.4", titles().get(0));
        tv.press("More");
        tv.see("The Final Charge (2020)");
        assertEquals(26, titles().size());
        String[][] firsts = {{"Year", "Rogue Signal (2023)"}, {"Rating", "Storm Breakers (2014)"},
                {"A–Z", "Black Orchid (2001)"}, {"Added", "The Final Charge (2020)"}};
        for (String[] sort : firsts) {
            tv.press(sort[0]);
            // The tick shows which sort is chosen, and waiting for More makes sure the list has
            // been rebuilt before its first title is read.
            tv.see("✓ " + sort[0]);
            tv.see("More");
            assertTrue(sort[0], titles().get(0).startsWith(sort[1]));
        }
    }

    @Test
    public void aFilmPlaysAfterTheLeaderIsControlledAndResumesWhereItWasLeft() throws Exception {
        start();
        tv.press("Films");
        tv.press("Drama");
        tv.press("Quiet Rooms");
        tv.press("Play");
        NativePlayback player = Remote.field(tv.activity, "player");
        // The leader view is there while the film starts and is gone once it plays.
        assertNotNull(Remote.field(player, "leaderView"));
        assertTrue(tv.until(tv::playing, 30_000));
        assertNull(Remote.field(player, "leaderView"));

        // Centre opens the film controls, where Pause and the 10 s forward button are then
        // pressed.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.press("❚❚  Pause");
        assertTrue(tv.until(() -> !tv.exo().isPlaying(), 5_000));
        long at = tv.exo().getCurrentPosition();
        tv.press("10 s  »");
        assertTrue(tv.until(() -> Math.abs(tv.exo().getCurrentPosition() - (at + 10_000)) < 500, 5_000));
        tv.key(KeyEvent.KEYCODE_BACK);                   // hides the controls
        tv.key(KeyEvent.KEYCODE_BACK);                   // leaves the film
        assertFalse(player.visible());
        long saved = tv.activity.getSharedPreferences("resume", 0).getLong(NativePlayback.resumeKey, 0);
        // Allows 500 ms less than the 10 s skip, the same tolerance as the seek check above.
        assertTrue(saved >= at + 9_500);

        tv.press("Play");
        assertTrue(tv.until(tv::playing, 30_000));
        // Playing again starts from the saved position or later, not from the beginning.
        assertTrue(tv.exo().getCurrentPosition() >= saved);

        // While an online search runs, and when it finds nothing, the menu says so above Close,
        // which still closes it.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.press("Subtitles");
        tv.press("   Search online: Podnapisi");
        // Close has to be there while the search is still running, before the no-result line
        // appears.
        assertNotNull(tv.text("Close"));
        tv.see("No subtitles found in your language on Podnapisi.");
        tv.press("Close");
        assertNull(tv.text("No subtitles found"));
    }

    @Test
    public void aSeriesListsItsSeasonsAndPlaysAnEpisode() throws Exception {
        start();
        tv.press("Series");
        tv.press("Series");
        tv.press("Harbour Lights");
        tv.see("Season 1");
        tv.see("Season 2");
        tv.press("Episode 2  Fog Bank");
        assertTrue(tv.until(tv::playing, 30_000));
        // The title names the episode and its season, and the stream address ends with the episode
        // id under the series path.
        assertEquals("Harbour Lights · Episode 2 (season 2)", NativePlayback.filmTitle);
        assertTrue(tv.exo().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/series/north/north-pass/4005.mp4"));
    }

    @Test
    public void searchFindsATitleInTwoPlaylists() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"), Remote.xtream("South", "south", "south-pass"));
        tv = Remote.start();
        tv.press("Search");
        tv.type("Title", "long voyage");
        tv.press("Find films");
        tv.see("The Long Voyage (2021)  ★ 7.4  ·  North · Action");
        // The same title appears once for each playlist, each line labelled with that playlist's
        // name, category and rating.
        tv.see("The Long Voyage (2021)  ★ 7.3  ·  South · Movies");
        // A hyphen inside the first word is part of the name, not a group prefix.
        tv.type("Title", "back-road");
        tv.press("Find films");
        tv.see("Back-Road (2012)");
        // Only the title with the whole hyphenated word is found; a title that merely shares
        // "Road" is not.
        assertNull(tv.text("Thunder Road North"));
    }

    @Test
    public void aPlaylistWhoseLoginIsRefusedShowsItsErrorBesideTheOthers() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"), Remote.xtream("Old", "north", "expired"));
        tv = Remote.start();
        tv.press("Films");
        // The refused playlist's error shows while the other playlist's categories still load.
        tv.see("Old: The provider refused access (401)");
        tv.see("Action");
        tv.see("Drama");
    }

    @Test
    public void inAPlayingFilmSubdlIsSearchedAndThePickedSubtitleLoads() throws Exception {
        start();
        tv.press("Settings");
        tv.press("Subtitles");
        tv.type("SubDL API key", "subdl-key-123");
        tv.press("Save");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Films");
        tv.press("Action");
        tv.press("The Long Voyage");
        tv.press("Play");
        assertTrue(tv.until(tv::playing, 30_000));
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.press("Subtitles");
        tv.press("   Search online: SubDL");
        tv.see("SubDL · 2 found");
        tv.press("   EN · The.Long.Voyage.2021.1080p.WEB-DL.x264");
        tv.notice("Subtitles loaded");
        assertTrue(tv.until(() -> {
            // Passes once any text track is selected in ExoPlayer, which shows the downloaded
            // subtitle took effect.
            for (Tracks.Group g : tv.exo().getCurrentTracks().getGroups())
                if (g.getType() == C.TRACK_TYPE_TEXT && g.isSelected()) return true;
            return false;
        }, 20_000));
    }
}
