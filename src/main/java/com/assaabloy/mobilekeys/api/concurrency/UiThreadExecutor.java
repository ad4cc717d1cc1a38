/*
 * Posts each command to a Handler on the main looper, so execute returns at once and commands run
 * later in the order they were posted.
 */
package com.assaabloy.mobilekeys.api.concurrency;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each command on the main thread.
 */
public class UiThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
