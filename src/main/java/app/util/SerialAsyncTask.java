/*
 * Lets AsyncTask subclasses run through executeSerially, which queues them on a shared serial
 * executor that hands one task at a time to a cached thread pool. Each wrapped task starts the
 * next one when it finishes or throws, so serially executed tasks of every subclass run in
 * submission order and never overlap.
 */
package app.util;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask with its own thread pool and a serial executor that runs queued tasks one at a time
 */
public abstract class SerialAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final int cpuCount;
    private static final int corePoolSize;
    private static final int maximumPoolSize;

    public static final Executor threadPoolExecutor;

    private static final ThreadFactory threadFactory;
    private static final BlockingQueue<Runnable> poolWorkQueue;
    public static final Executor serialExecutor;

    /**
     * Uses serialExecutor rather than AsyncTask's default, so this task waits behind every earlier
     * serially executed task.
     */
    public final AsyncTask<Params, Progress, Result> executeSerially(Params... params) {
        return super.executeOnExecutor(serialExecutor, params);
    }

    static {
        cpuCount = Runtime.getRuntime().availableProcessors();
        corePoolSize = cpuCount + 1;
        maximumPoolSize = cpuCount * 3 + 1;
        threadFactory = new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);

            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "MyAsyncTask #" + this.threadCount.getAndIncrement());
            }
        };
        poolWorkQueue = new LinkedBlockingQueue<>(512);
        serialExecutor = new SerialAsyncTask.SerialExecutor();
        // With no core threads and a SynchronousQueue, each execute reuses an idle thread or
        // creates a new one, and idle threads exit after 5 seconds.
        threadPoolExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks;
        Runnable active;

        private SerialExecutor() {
            this.tasks = new ArrayDeque<>();
        }

        /**
         * Synchronized with execute so that the queue and active change together; an empty queue
         * leaves active null, which tells the next execute to start work itself.
         */
        protected synchronized void scheduleNext() {
            if ((this.active = this.tasks.poll()) != null) {
                SerialAsyncTask.threadPoolExecutor.execute(this.active);
            }

        }

        public synchronized void execute(final Runnable command) {
            this.tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        // Runs in finally so that a task that throws still hands over to the next
                        // one.
                        SerialExecutor.this.scheduleNext();
                    }

                }
            });
            if (this.active == null) {
                this.scheduleNext();
            }

        }
    }
}
