/*
 * Holds shared executors: a cached pool that adds threads as downloads need them, and one
 * single-threaded queue.
 */
package com.netease.utils.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor {

    // for download
    static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newCachedThreadPool();

    // for HttpDns
    static final ExecutorService HTTP_DNS_EXECUTOR = Executors.newSingleThreadExecutor();

}
