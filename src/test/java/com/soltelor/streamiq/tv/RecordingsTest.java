/*
 * Tests recording end to end: Remote drives the screens while Recorder's stored jobs are read back
 * for status and file name, and the tests wait in real time for files to grow and statuses to
 * change. Every test starts with the North xtream playlist saved before the app launches. The
 * schedule test sleeps to the alarm's trigger time and fires the alarm by hand. The race test
 * holds two begin calls together through Recorder.beforeStart.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Recordings: now from the player, or a programme of the schedule started by the alarm. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private Remote tv;

    @Before
    public void north() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"));
        tv = Remote.start();
    }

    /**
     * Always the first job; each test creates only one.
     */
    private JSONObject job() throws Exception { return Recorder.jobs(tv.activity).getJSONObject(0); }

    /**
     * The job stores a file name relative to Recorder.folder.
     */
    private File file() throws Exception { return new File(Recorder.folder(tv.activity), job().getString("file")); }

    /**
     * Any failure to read the job, such as no job yet, counts as not in that status, so until
     * keeps polling.
     */
    private boolean status(String wanted) {
        try { return wanted.equals(job().getString("status")); } catch (Exception e) { return false; }
    }

    @Test
    public void recordingNowFromThePlayerWritesAFileThatPlaysAndStopAndDeleteWork() throws Exception {
        tv.press("Channels");
        tv.press("Kids Planet");
        tv.press("Watch");
        assertTrue(tv.until(tv::playing, 30_000));
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.press("● Record");
        tv.notice("Recording Kids Planet");
        NativePlayback player = Remote.field(tv.activity, "player");
        assertFalse(player.visible());                      // it let go of the line first
        // The recording runs in RecService, as the next started service intent shows.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecService.class.getName(), service.getComponent().getClassName());
        // More than 300 KiB on disk within 30 s shows the stream is being written.
        assertTrue(tv.until(() -> { try { return file().length() > 300 * 1024; } catch (Exception e) { return false; } }, 30_000));

        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Recordings");
        // The row reads channel, title and status; the rest varies, so only this prefix is
        // matched.
        tv.see("Kids Planet  ·  Kids Planet  ·  recording  ·  ");
        tv.press("Stop");
        // Stop returns at once; the status turns to done later.
        assertTrue(tv.until(() -> status("done"), 20_000));
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Recordings");
        tv.see("Kids Planet  ·  Kids Planet  ·  done  ·  ");
        tv.press("Play");
        assertTrue(tv.until(tv::playing, 30_000));
        tv.key(KeyEvent.KEYCODE_BACK);
        // The File is built before Delete, since afterwards job() has no first row to read.
        File recorded = file();
        tv.press("Delete");
        tv.see("Nothing recorded yet.");
        assertFalse(recorded.exists());
    }

    @Test
    public void aProgrammeRecordedFromTheScheduleWaitsIsStartedByTheAlarmAndEndsDone() throws Exception {
        tv.press("TV guide");
        tv.press("Both, mine first");
        tv.press("Load now");
        tv.see("ready · 7 channels", 60_000);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Channels");
        tv.press("Quick Clips");
        tv.press("Schedule");
        // The first 20-second clip that starts more than a minute from now: it has to wait.
        LocalGuide guide = Remote.field(tv.activity, "guide");
        LocalPlaylists lists = Remote.field(tv.activity, "lists");
        String key = null;
        for (JSONObject c : lists.channels()) if (c.getString("name").equals("Quick Clips")) key = c.getString("key");
        // Each row holds a start and an end time in milliseconds, at indexes 0 and 1.
        JSONArray rows = new JSONArray(guide.schedule(key, 24));
        long now = System.currentTimeMillis();
        int button = 0;
        JSONArray clip = null;
        // Rows already ended are skipped; each later row starting within 65 s still has its own
        // Record button ahead of the wanted one, so button counts them. For example, a current
        // clip plus one upcoming within 65 s gives button 2.
        for (int i = 0; i < rows.length() && clip == null; i++) {
            JSONArray r = rows.getJSONArray(i);
            if (r.getLong(1) <= now) continue;
            if (r.getLong(0) > now + 65_000) clip = r; else button++;
        }
        tv.press("Record", button);
        assertEquals("scheduled", job().getString("status"));
        AlarmManager alarms = (AlarmManager) tv.activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is set one minute before the programme starts.
        assertEquals(clip.getLong(0) - 60_000, alarm.triggerAtTime);

        // The alarm is fired only after real time reaches its trigger time, as on a TV.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        alarm.operation.send();                               // the alarm goes off
        assertTrue(tv.until(() -> status("recording"), 20_000));
        long end = clip.getLong(1);
        // Allows until the clip's end plus 30 s for the job to finish.
        assertTrue(tv.until(() -> status("done"), end - System.currentTimeMillis() + 30_000));
        assertTrue(file().length() > 256 * 1024);
    }

    @Test
    public void twoBeginsOfTheSameJobAtOnceStartOneRecording() throws Exception {
        LocalPlaylists lists = Remote.field(tv.activity, "lists");
        String key = null;
        for (JSONObject c : lists.channels()) if (c.getString("name").equals("Kids Planet")) key = c.getString("key");
        // A job an hour ahead, so only the two begin calls below start it.
        long start = System.currentTimeMillis() + 3_600_000;
        String id = Recorder.add(tv.activity, key, "Kids Planet", "Kids Planet", start, start + 3_600_000);
        // Both begins are past the check for a running job before either registers it.
        CyclicBarrier both = new CyclicBarrier(2);
        // beforeStart runs inside each begin; the two-party barrier releases neither call until
        // both have reached it.
        Recorder.beforeStart = () -> {
            try { both.await(10, TimeUnit.SECONDS); } catch (Exception e) { throw new AssertionError(e); }
        };
        Thread alarm = new Thread(() -> Recorder.begin(tv.activity, id));
        alarm.start();
        Recorder.begin(tv.activity, id);
        alarm.join();
        List<Thread> workers = new ArrayList<>();
        // Workers are collected by the thread name maq-rec-<id> before stop, since only live
        // threads are listed.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("maq-rec-" + id)) workers.add(t);
        Recorder.stop(tv.activity, id);
        // Waits for the workers to end so none outlives the test.
        for (Thread t : workers) t.join(20_000);
        assertEquals(1, workers.size());
    }
}
