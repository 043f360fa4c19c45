/*
 * Drives the app through Remote, which presses labelled controls, types into fields and checks
 * visible text. The key test saves a refused key and then a good one, and checks the stored
 * preference against Vault. It then starts the app again and expects the stored key to pass its
 * test untyped. The About test hands an exception straight to the installed default handler,
 * without throwing, and expects its thread name, message and log lines on screen.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: the subtitle sites' keys, sealed and tested, and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void aSavedSubdlKeyTestsAsWorkingAndOpensAgainInALaterStart() {
        Remote tv = Remote.start();
        tv.press("Settings");
        tv.press("Subtitles");
        tv.type("SubDL API key", "not-a-key");
        tv.press("Save");
        tv.press("Test subdl");
        tv.see("SubDL did not accept the key: Invalid API key");
        tv.type("SubDL API key", "subdl-key-123");
        tv.press("Save");
        SharedPreferences subs = tv.activity.getSharedPreferences("subs", 0);
        // The stored value must differ from the typed key, yet Vault.open under "maq-subs" must
        // give the key back.
        assertNotEquals("subdl-key-123", subs.getString("subdl.key", ""));
        assertEquals("subdl-key-123", Vault.open("maq-subs", subs.getString("subdl.key", "")));
        tv.close();

        Remote later = Remote.start();
        later.press("Settings");
        later.press("Subtitles");
        later.press("Test subdl");
        later.see("✓ SubDL key works.");
    }

    @Test
    public void aboutShowsTheLastCrashAndTheLog() {
        Remote tv = Remote.start();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"),
                new IllegalStateException("the decoder went away"));
        tv.press("Settings");
        tv.press("About");
        tv.see("Last crash: ");
        tv.see("worker");
        tv.see("the decoder went away");
        tv.see("Posters: none loaded yet");
        tv.see("read TV guide took");
    }
}
