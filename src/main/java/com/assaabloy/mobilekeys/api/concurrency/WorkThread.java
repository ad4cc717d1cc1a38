package com.assaabloy.mobilekeys.api.concurrency;

/**
 *
 * This class has a similar construction like android.os.Handler and
 * can be used to perform tasks in a sequential asynchronous manner.
 * A work thread can post tasks to itself or to another work thread.
 *
 * The execution is unspecified in a sense that we do not know where
 * the tasks will be executed, in our case that is an android looper thread.
 *
 */
public interface WorkThread {

    /**
     *
     * Post a runnable to the work thread.
     */
    boolean post(Runnable task);

    /**
     *
     * Post a runnable to the work thread scheduled after a delay in milliseconds.
     */
    boolean postDelayed(Runnable task, long millis);

    /**
     *
     * Post the runnable in the front of the queue, so that it runs before
     * the other posted tasks. When called from the work thread itself the
     * task is run immediately.
     *
     */
    boolean postAtFrontOfQueue(Runnable task);

    /**
     *
     * Replace the runnable.
     *
     * Perform a 'removeCallbacks' and a 'postDelayed'.
     *
     * Use this method when you only want one instance of your task running
     * at a time.
     *
     */
    boolean replace(Runnable task, long millis);

    /**
     *
     * Replace the runnable.
     *
     * Perform a 'removeCallbacks' and a 'postAtFrontOfQueue'.
     *
     * Use this method when you only want one instance of your task running
     * at a time.
     *
     */
    boolean replace(Runnable task);

    /**
     *
     * Replace the runnable.
     *
     * Perform a 'removeCallbacks' and a 'postAtFrontOfQueue'.
     *
     * Use this method when you only want one instance of your task running
     * at a time.
     *
     */
    boolean replaceInFrontOfQueue(Runnable task);

    /**
     *
     * Remove any pending posts of Runnable task that are in the message queue.
     */
    boolean removeCallbacks(Runnable task);

    /**
     *
     * Schedules that the 'Work Thread' shall quit.
     *
     */
    boolean quit();

    /**
     *
     * Schedules that the 'Work Thread' shall quit.
     *
     * Also when the 'Work Thread' is quit - the <Code>Runnable</Code> task will be posted.
     *
     */
    boolean quit(Runnable task);

    /**
     *
     * Returns true if killed
     */
    boolean isKilled();

    /**
     *
     * Returns true if the currently executing thread is the work thread
     * for this instance.
     */
    boolean isCurrentThread();
}
