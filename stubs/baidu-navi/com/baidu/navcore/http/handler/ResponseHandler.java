/* Stand-in for Baidu Navi SDK's com.baidu.navcore.http.handler.ResponseHandler (not served): receives a request's answer. */
package com.baidu.navcore.http.handler;

public abstract class ResponseHandler {
    private boolean syncMode;

    /** Whether the answer is handed over on the calling thread. */
    public void setSyncMode(boolean sync) {
        syncMode = sync;
    }

    public boolean isSyncMode() {
        return syncMode;
    }

    public abstract void onSuccess(int statusCode, byte[] body);

    public abstract void onFailure(int statusCode, byte[] body, Throwable error);
}
