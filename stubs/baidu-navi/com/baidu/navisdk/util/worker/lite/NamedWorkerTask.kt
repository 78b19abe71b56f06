// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.worker.lite.NamedWorkerTask (not served): a named job run on the main thread.
package com.baidu.navisdk.util.worker.lite

abstract class NamedWorkerTask(val name: String) : Runnable
