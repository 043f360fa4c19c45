package com.soltelor.streamiq.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Holds a foreground service open for as long as a recording is running, so the process is not
 * reclaimed while nothing is on screen.
 */
public final class RecService extends Service {

    private static final int ID = 208;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "rec")
                    : new Notification.Builder(this);
            // The channel must exist before posting on O and later; creating the same id again
            // does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.createNotificationChannel(new NotificationChannel(
                        "rec", "Recording", NotificationManager.IMPORTANCE_LOW));
            }
            Notification n = b.setContentTitle("MAQzi").setContentText("Recording")
                    .setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).build();
            // From Q, startForeground takes a service type; data sync is declared here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(ID, n);
            }
        } catch (Throwable t) {
            // Going foreground can fail; give up quietly.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The service goes foreground before this check because one started with
        // startForegroundService must call startForeground promptly even if it then stops at once.
        if (Recorder.active() == 0) stopSelf();
        // Not sticky, so the system will not restart it after a kill; check() starts it again when
        // recording is active.
        return START_NOT_STICKY;
    }

    /**
     * Replace the text of the standing "Recording" notification. Reposting notification 208 swaps
     * the content and keeps the service in the foreground.
     *
     * Only posts while something is being recorded.
     */
    static void note(Context ctx, String text) {
        try {
            if (Recorder.active() == 0) return;
            String ch = "rec";
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, ch) : new Notification.Builder(ctx);
            // Posting under the same ID replaces the foreground notification instead of adding a
            // second one.
            nm.notify(ID, b.setContentTitle("MAQzi").setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).build());
        } catch (Throwable ignored) {}
    }

    /**
     * Start or stop the service to match whether anything is recording.
     */
    static void check(Context ctx) {
        try {
            Intent i = new Intent(ctx, RecService.class);
            if (Recorder.active() > 0) {
                // From O, starting a background service is restricted, so the foreground variant
                // is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                else ctx.startService(i);
            } else {
                ctx.stopService(i);
            }
        } catch (Throwable ignored) {}
    }
}
