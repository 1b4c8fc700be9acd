package com.prisatec.missionimpossibleringtones;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set. The owner posts
 * runnable to start it and removes it to stop it.
 */
final class RepeatingTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    RepeatingTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
