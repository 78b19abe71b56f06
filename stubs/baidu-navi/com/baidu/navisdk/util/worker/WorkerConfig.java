/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.worker.WorkerConfig (not served): a job's module id and priority. */
package com.baidu.navisdk.util.worker;

public class WorkerConfig {
    public final int moduleId;
    public final int priority;

    public WorkerConfig(int moduleId, int priority) {
        this.moduleId = moduleId;
        this.priority = priority;
    }
}
