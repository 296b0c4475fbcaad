package com.netease.unisdk.ngvideo.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's background tasks and posts work to the UI thread. Tasks are handed straight to a
 * thread (no queue), and past the pool's maximum each gets a thread of its own, so a task that
 * waits on another task never starves it. It starts itself when used before init or after
 * shutdown.
 */
public class TaskExecutor {
    private static ThreadPoolExecutor sPool;

    public static synchronized void init(int coreSize, int maxSize, int keepAliveSeconds) {
        if (sPool != null) {
            sPool.shutdown();
        }
        sPool = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), keepAliveSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        new Thread(r).start();
                    }
                });
    }

    public static synchronized void shutdown() {
        if (sPool != null) {
            sPool.shutdown();
            sPool = null;
        }
    }

    public static void executeTask(Runnable task) {
        ThreadPoolExecutor pool;
        synchronized (TaskExecutor.class) {
            if (sPool == null) {
                init(2, 5, 0);
            }
            pool = sPool;
        }
        pool.execute(task);
    }

    public static void runTaskOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
