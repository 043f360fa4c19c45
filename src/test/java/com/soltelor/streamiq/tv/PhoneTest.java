/*
 * Walks the add-from-phone flow on the emulated TV: opening the screen shows a pairing code, the
 * phone helper sends sources to that code, and the TV lists each one for the user to add. The
 * first test then reads the stored channels and checks that each source's channels resolve to
 * provider addresses built from its credentials. The second moves Robolectric's clock past the
 * code's window.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Add from phone: the pairing window, the phone's sources and the playlists they become. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private static String code(Remote tv) {
        // The code is the word framed by two spaces on each side after "enter", in the text that
        // mentions scanning.
        Matcher m = Pattern.compile("enter {2}(\\w+) {2}").matcher(tv.see("or scan the code").getText());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void oneSourceOfEachTypeArrivesIsAddedAndItsChannelsList() throws Exception {
        Remote tv = Remote.start();
        tv.press("Add from phone");
        String code = code(tv);
        // Three sources of three types go to the one code.
        Remote.phone(code, Remote.xtream("North", "north", "north-pass"));
        Remote.phone(code, new JSONObject().put("type", "m3u").put("name", "South list")
                .put("url", Remote.PROVIDER + "/get.php?username=south&password=south-pass&type=m3u_plus&output=ts"));
        Remote.phone(code, Remote.portal());
        // Each arriving source is listed with its type in brackets.
        tv.see("Portal  (stalker)");
        tv.see("South list  (m3u)");
        tv.see("North  (xtream)");
        // One Add per listed source; each press takes the first enabled button that matches.
        for (int i = 0; i < 3; i++) tv.press("Add");
        tv.see("15 channels in all");
        tv.press("Channels");
        tv.see("UK: News One HD  ·  North");
        tv.see("Music Box  ·  South list");
        tv.see("Portal Sport  ·  Portal");

        LocalPlaylists lists = Remote.field(tv.activity, "lists");
        String portal = null;
        for (JSONObject c : lists.channels()) {
            // Xtream and m3u channels resolve to the provider's /live/user/pass/id.ts path.
            String address = lists.address(c.getString("key"));
            if (c.getString("name").equals("UK: News One HD"))
                assertEquals(Remote.PROVIDER + "/live/north/north-pass/101.ts", address);
            if (c.getString("name").equals("Music Box"))
                assertEquals(Remote.PROVIDER + "/live/south/south-pass/205.ts", address);
            if (c.getString("name").equals("Portal News")) portal = address;
        }
        // Portal channels keep a "stalker:" address until stalkerAddress turns it into a playable
        // URL that carries the MAC.
        assertTrue(portal, portal.startsWith("stalker:"));
        String playable = lists.stalkerAddress(portal);
        assertTrue(playable, playable.startsWith(Remote.PROVIDER + "/play/live.php?mac=00:1A:79:00:00:01&stream=9001"));
    }

    @Test
    public void aWindowPastItsTimeReadsAsExpired() {
        Remote tv = Remote.start();
        tv.press("Add from phone");
        code(tv);
        // After eleven minutes on the emulated clock the code reads as expired, so its window is
        // shorter than that.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        tv.see("This code has expired.");
        // New code gives a fresh code that code() can read again.
        tv.press("New code");
        code(tv);
    }
}
