/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.worker.WorkerTask (not served): a named job with an input, run by WorkerCenter. */
package com.baidu.navisdk.util.worker;

public abstract class WorkerTask<K, V> {
    protected final String name;
    protected final K inData;

    public WorkerTask(String name, K inData) {
        this.name = name;
        this.inData = inData;
    }

    protected abstract V execute();
}
