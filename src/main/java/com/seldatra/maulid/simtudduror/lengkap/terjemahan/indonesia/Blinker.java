package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running, as for a blinking view.
 * The caller starts it by posting runnable on handler and setting running to true; stop() ends
 * it.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task, then posts itself again after intervalMillis while running is true.
     */
    public final Runnable runnable;

    public long intervalMillis = 500L;

    /**
     * It must be set to true when runnable is posted; otherwise the task runs once and is not
     * posted again.
     */
    public boolean running;

    private final Runnable task;

    public Blinker(Runnable task) {
        this.task = task;
        this.runnable = new Runnable() {

            @Override
            public final void run() {
                if(Blinker.this.task != null) {
                    Blinker.this.task.run();
                }
                if(running) {
                    // Each run posts the next one, so the period is the task's own time plus
                    // intervalMillis.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Ends the blinking: clears running and removes the pending run, so the task does not run
     * again until the blinker is started anew.
     */
    public void stop() {
        running = false;
        // Removing the pending post matters because clearing running alone would still let one
        // queued run execute the task.
        handler.removeCallbacks(runnable);
    }
}
