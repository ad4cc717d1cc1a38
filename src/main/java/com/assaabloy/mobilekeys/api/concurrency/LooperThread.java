/*
 * Starts a dedicated thread that runs an Android Looper and blocks the creator until that thread
 * has built its Handler, so the returned WorkThread can accept posts at once. Quitting posts a
 * task that stops the looper after the optional quit task.
 */
package com.assaabloy.mobilekeys.api.concurrency;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This is a replacement of android.os.HandlerThread
 * LooperThread ensures that the thread reference and the handler
 * are initialized when createAndStart returns.
 *
 */
public class LooperThread extends HandlerThreadTemplate {

    private Semaphore semaphore;
    private static final Logger LOGGER = LoggerFactory.getLogger(LooperThread.class);
    private final Thread looperThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            // Built on the new thread after Looper.prepare, so it binds to this thread's looper.
            // The release that follows lets startAndWait return.
            threadHandler = new Handler();
            semaphore.release();
            Looper.loop();
        }
    };

    LooperThread() {
        semaphore = new Semaphore(0);
    }

    public static final WorkThread createAndStart() {
        return new LooperThread().startAndWait();
    }

    public boolean isAlive() {
        return looperThread.isAlive();
    }

    @Override
    protected void onQuited() {
        this.threadHandler.post(new QuitSafely());
    }

    private WorkThread startAndWait() {
        looperThread.start();
        // tryAcquire does not block, so this keeps looping until the looper thread has assigned
        // the handler.
        while (threadHandler == null) {
            semaphore.tryAcquire();
        }
        return this;
    }

    private class QuitSafely implements Runnable {
        @Override
        public void run() {
            try {
                LOGGER.debug("Quit safely");
                threadHandler.getLooper().quit();
            } catch (Exception e) {
                // ignored
            }
        }
    };
}
