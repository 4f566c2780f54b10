// Stand-in of the host API (kd.bos): thread pools and one-off tasks.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize, String appName) {
        // at most maxSize tasks run at once; the others wait in the queue
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, poolName);
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    /** Runs the task at once, in the calling thread. */
    public static void executeOnce(String taskName, Runnable task) {
        task.run();
    }

    public static void executeOnce(String taskName, Runnable task, String appName) {
        task.run();
    }
}
