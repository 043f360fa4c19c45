/*
 * Handles an alarm broadcast by initialising logging and then re-arming the recorder schedule on a
 * background thread, holding the broadcast open until that work ends.
 */
package com.soltelor.streamiq.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm receiver that re-arms the Recorder's schedule off the main thread.
 */
public final class RecAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and finish runs in the
        // finally block even if arming throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                MaqLog.init(ctx.getApplicationContext());
                Recorder.arm(ctx.getApplicationContext());
            } finally {
                pending.finish();
            }
        }).start();
    }
}
