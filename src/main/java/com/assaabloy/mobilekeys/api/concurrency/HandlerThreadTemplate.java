/*
 * Wraps an Android Handler so tasks can be posted, delayed, put at the front or removed on one
 * looper thread. Each operation reports success as a boolean instead of throwing. Subclasses must
 * assign threadHandler before any call. quit sets a one-way killed flag, after which every post
 * and removal returns false. The replace variants pair removeCallbacks with a fresh post, so
 * earlier pending copies of a runnable are dropped before it is queued again.
 */
package com.assaabloy.mobilekeys.api.concurrency;

import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class HandlerThreadTemplate implements WorkThread {

    /**
     * Only quit sets this flag and nothing clears it, so an instance cannot be reused after it has
     * quit.
     */
    private boolean killed = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(LooperThread.class);
    /**
     * Assigned by the subclass. While it is null, each post call throws inside its try block and
     * returns false.
     */
    protected Handler threadHandler;

    @Override
    public boolean post(Runnable runnable) {
        boolean retVal = false;
        try {
            if (!killed) {
                threadHandler.post(runnable);
                retVal = true;
            } else {
                LOGGER.warn("Error thread has killed unable to post new events");
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to post runnable", e);
        }
        return retVal;
    }

    @Override
    public boolean postDelayed(Runnable runnable, long millis) {
        boolean retVal = false;
        try {
            if (!killed) {
                threadHandler.postDelayed(runnable, millis);
                retVal = true;
            } else {
                LOGGER.warn("Error thread has killed unable to post new events");
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to post runnable", e);
        }
        return retVal;
    }

    @Override
    public boolean postAtFrontOfQueue(Runnable runnable) {
        boolean retVal = false;
        try {
            if (!killed) {
                // On the looper thread itself, the task runs inline, which puts it ahead of
                // everything already queued without waiting for a later turn.
                if (isCurrentThread()) {
                    runnable.run();
                } else {
                    threadHandler.postAtFrontOfQueue(runnable);
                }
                retVal = true;
            } else {
                LOGGER.warn("Error thread has killed unable to post new events");
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to post runnable", e);
        }
        return retVal;
    }

    @Override
    public boolean replace(Runnable runnable, long delay)  {
        // The single & evaluates both sides, so the new post happens even when the removal reports
        // false. The result is true only if both calls succeeded.
        return (this.removeCallbacks(runnable) & this.postDelayed(runnable, delay));
    }

    @Override
    public boolean replace(Runnable runnable) {
        return (this.removeCallbacks(runnable) & this.postAtFrontOfQueue(runnable));
    }

    @Override
    public boolean replaceInFrontOfQueue(Runnable runnable) {
        return (this.removeCallbacks(runnable) & this.postAtFrontOfQueue(runnable));
    }

    @Override
    public boolean removeCallbacks(Runnable runnable) {
        boolean retVal = false;
        try {
            if (!killed) {
                threadHandler.removeCallbacks(runnable);
                retVal = true;
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to removeCallbacks", e);
        }
        return retVal;
    }

    @Override
    public boolean quit() {
        return  quit(null);
    }

    @Override
    public boolean quit(Runnable task) {
        boolean retVal = false;
        try {
            if (!killed) {
                killed = true;
                // A null token clears every pending runnable and message. After that, the optional
                // task is queued first and anything onQuited posts comes after it.
                threadHandler.removeCallbacksAndMessages(null);
                if (task != null) {
                    threadHandler.post(task);
                }
                onQuited();
                retVal = true;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to quit", e);
        }
        return retVal;
    }

    @Override
    public boolean isKilled() {
        return killed;
    }

    @Override
    public boolean isCurrentThread() {
        return Thread.currentThread().equals(threadHandler.getLooper().getThread());
    }

    /**
     * Hook called once, from the first quit that succeeds. It does nothing by default.
     */
    protected void onQuited() { }

}
