/*
 * Runs execute on whichever thread runs this task, then hands the same object through a static
 * handler bound to the main looper, which calls postExecute on the main thread.
 */
package com.assaabloy.mobilekeys.api.concurrency;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MainThreadCallbackRunnable implements Runnable {

    private static final InternalHandler sHandler = new InternalHandler();


    protected abstract void execute();

    protected abstract void postExecute();

    @Override
    public final void run() {
        execute();
        // The message carries this object. handleMessage casts it back and calls postExecute only
        // after execute has returned.
        sHandler.sendMessage(sHandler.obtainMessage(InternalHandler.MESSAGE_POST_RESULT, this));
    }

    private static class InternalHandler extends Handler {

        private static final int MESSAGE_POST_RESULT = 0;

        public InternalHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof MainThreadCallbackRunnable) {
                MainThreadCallbackRunnable result = (MainThreadCallbackRunnable) msg.obj;
                switch (msg.what) {
                    case MESSAGE_POST_RESULT:
                        result.postExecute();
                        break;
                }
            }
        }
    }


}
