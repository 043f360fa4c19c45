/*
 * Starts the app and expects every main-menu entry on screen. The default uncaught-exception
 * handler must be CrashCatcher or a class nested in it, and within 10 s the log must hold the
 * TV-guide timing line.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensTheMenuWithTheCrashCatcherAndTheLog() {
        Remote tv = Remote.start();
        for (String entry : new String[]{"Channels", "Films", "Series", "Search", "Recordings", "TV guide",
                "Sports", "Add from phone", "Settings"}) tv.see(entry);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith(CrashCatcher.class.getName()));
        assertTrue(tv.until(() -> MaqLog.text().contains("read TV guide took"), 10_000));
    }
}
