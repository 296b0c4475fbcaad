/*
 * Starts, interrupts, cancels and forcibly finishes downloads, tracking each one as a background
 * task in a single static map keyed by its parameters' hash code. startNewTask creates a task,
 * runs it on the shared download pool and records it. stopTask and forceTaskFinish reach the
 * task's download core, while removeTask cancels the task and drops its entry. Entries leave the
 * map only through removeTask, so a finished task still holds its key until it is removed.
 */
package com.netease.utils.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.netease.utils.Code;
import com.netease.utils.downloader.DownloadCore;
import com.netease.utils.downloader.DownloadParams;

import java.io.IOException;

public class TaskManager {

    private static final String TAG = "TaskManager";

    /**
     * Keyed by DownloadParams.hashCode(); stopTask and removeTask expect that same value as their
     * code.
     */
    private static SparseArray<DownloadTask> sTasks = new SparseArray<>();

    public static void startNewTask(Context pContext, DownloadParams pParams) {
        final int CODE = pParams.hashCode();
        DownloadTask task = get(CODE);

        // Params with equal hash codes map to the same key, even when they are distinct objects,
        // and are refused while that entry remains.
        if (task == null) {
            task = new DownloadTask(pContext);
            task.executeOnExecutor(TaskExecutor.DOWNLOAD_EXECUTOR, pParams);
            append(task, CODE);
            Log.d(TAG, "start task-" + CODE);
        } else {
            Log.e(TAG, "already exist task-" + CODE);
        }
    }

    public static void stopTask(int pCode) {
        DownloadTask task = get(pCode);
        if (task == null) {
            Log.e(TAG, "not exist task-" + pCode);
        } else {
            // Interrupts only the download core; the entry stays, so the same params cannot be
            // started again until removeTask runs.
            task.getCachedCore().interrupt();
            Log.d(TAG, "interrupt task-" + pCode);
        }
    }

    public static void removeTask(int pCode) {
        DownloadTask task = get(pCode);
        if (task == null) {
            Log.e(TAG, "not exist task-" + pCode);
        } else {
            // Passing true lets AsyncTask interrupt the worker thread if it is running; the entry
            // is removed either way.
            task.cancel(true);
            remove(pCode);
            Log.d(TAG, "remove task-" + pCode);
        }
    }

    private static DownloadTask get(int pCode) {
        Log.d(TAG, "task-" + pCode + " get");
        return sTasks.get(pCode);
    }

    private static void append(DownloadTask pTask, int pCode) {
        Log.d(TAG, "task-" + pCode + " append");
        sTasks.put(pCode, pTask);
    }

    private static void remove(int pCode) {
        Log.d(TAG, "task-" + pCode + " remove");
        sTasks.remove(pCode);
    }

    private static class DownloadTask extends AsyncTask<DownloadParams, Integer, Integer> {

        private static final String TAG = "DownloadTask";

        private DownloadCore mCore;

        DownloadTask(Context pContext) {
            mCore = DownloadCore.newInstance(pContext);
        }

        DownloadCore getCachedCore() {
            return mCore;
        }

        @Override
        protected Integer doInBackground(DownloadParams... params) {
            try {
                DownloadParams inst = params[0];
                // Parted params go through downloadPart, all others through download; the core's
                // result code becomes the task result.
                if (inst.isParted()) {
                    return mCore.downloadPart(inst);
                } else {
                    return mCore.download(inst);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e + "");
            }

            return Code.UnknownError;
        }

    }

    public static void forceTaskFinish() {
        Log.d(TAG, "forceTaskFinish, sTasks=" + sTasks);
        for(int i=0; i!=sTasks.size(); ++i) {
            Log.d(TAG, "forceTaskFinish- " + i);
            sTasks.valueAt(i).getCachedCore().forceFinish();
        }
    }
}
