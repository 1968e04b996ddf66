package com.privenex.taflib.helpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncHelper {
    public static String TAG = AsyncHelper.class.getSimpleName();

    /**
     * Timeouts in milliseconds, from the shortest to the longest.
     */
    public static final long TIMEOUT_SLOW = 5000;
    public static final long TIMEOUT_VERY_SLOW = 10000;
    public static final long TIMEOUT_SLOWEST = 20000;

    /**
     * A task with a time limit. run() starts timeoutRun() on its own thread and waits up to the
     * timeout for terminate(). When terminate() has not been called by then, onTimedOut() is
     * called, once, on the thread that called run(). timeoutRun() may block until its result
     * arrives; onTimedOut() is where it is told to give up.
     * Each instance runs once.
     */
    public abstract static class TimeoutRunnable implements Runnable {
        private long mTimeout = TIMEOUT_SLOW;
        private final CountDownLatch mTerminated = new CountDownLatch(1);

        public void setTimeout(long timeout) {
            mTimeout = timeout;
        }

        public abstract void timeoutRun();

        protected abstract void onTimedOut();

        /**
         * Ends the wait in run(); the task calls it once it has finished.
         */
        public void terminate() {
            mTerminated.countDown();
        }

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    timeoutRun();
                }
            }).start();

            boolean terminated = false;
            try {
                terminated = mTerminated.await(mTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogHelper.logx(TAG, "run", e);
            }

            if (!terminated) {
                onTimedOut();
            }
        }
    }
}
