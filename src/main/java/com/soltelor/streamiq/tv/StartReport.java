/*
 * Records how long one startup step took as a line tagged "start" in MaqLog.
 */
package com.soltelor.streamiq.tv;

/** How long the steps of starting the app took, written to the log that Settings → About shows. */
final class StartReport {
    private StartReport() {}

    /**
     * For example, note("load", 42) adds "load took 42 ms", with ms written unchanged.
     */
    static void note(String step, long ms) {
        MaqLog.add("start", step + " took " + ms + " ms");
    }
}
