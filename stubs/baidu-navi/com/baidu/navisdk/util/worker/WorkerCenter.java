/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.worker.WorkerCenter (not served): runs submitted jobs on a small thread pool. */
package com.baidu.navisdk.util.worker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkerCenter {
    private static final WorkerCenter INSTANCE = new WorkerCenter();
    private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "navi-worker");
        t.setDaemon(true);
        return t;
    });

    public static WorkerCenter getInstance() {
        return INSTANCE;
    }

    public <K, V> Future<V> submitTask(WorkerTask<K, V> task, WorkerConfig config) {
        return pool.submit(task::execute);
    }
}
