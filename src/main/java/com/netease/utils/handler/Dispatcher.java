package com.netease.utils.handler;

import android.content.Context;

import com.netease.utils.downloader.DownloadParams;
import com.netease.utils.downloader.DownloadProxy;
import com.netease.utils.task.TaskManager;

/**
 * Routes the downloader's calls to the task layer. Tasks are started, stopped and finished from
 * several threads, so the task table is touched under one lock.
 */
public class Dispatcher {

    private static final Dispatcher INSTANCE = new Dispatcher();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context pContext, DownloadParams pParams) {
        TaskManager.startNewTask(pContext, pParams);
    }

    public synchronized void startPart(Context pContext, DownloadParams[] pParams) {
        for (DownloadParams p : pParams) {
            TaskManager.startNewTask(pContext, p);
        }
    }

    /**
     * Stops the running tasks of the given params; null params are skipped.
     */
    public synchronized void stop(DownloadParams... pParams) {
        if (pParams != null) {
            for (DownloadParams p : pParams) {
                if (p != null) {
                    TaskManager.stopTask(p.hashCode());
                }
            }
        }
    }

    /**
     * Frees the task's key so the same params can run again; a whole download also leaves
     * DownloadProxy, which keeps it as paused when the network was lost (-3).
     */
    public void finish(int pErrorCode, int pHashCode, boolean pIsPart) {
        synchronized (this) {
            TaskManager.removeTask(pHashCode);
        }
        if (!pIsPart) {
            DownloadProxy.finishDownload(pErrorCode, pHashCode);
        }
    }

    public void restartPaused(boolean pNowIsMobile) {
        DownloadProxy.restartAllPausedTasks(pNowIsMobile);
    }
}
