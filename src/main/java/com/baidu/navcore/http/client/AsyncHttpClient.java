/*
 * Runs HTTP GET or POST requests on a worker thread and reports the outcome to a ResponseHandler.
 * getAsync and postAsync wrap request in a WorkerTask submitted to the shared WorkerCenter, so the
 * caller returns at once and the handler is called from the worker. request opens an
 * HttpURLConnection and either appends the parameters to the URL through buildUrl for GET or
 * writes them as the body for POST. A status below 300 is read into a ResponseBuffer and its bytes
 * go to onSuccess; other statuses go to onFailure with the code, and an IOException goes to
 * onFailure with -1.
 */
package com.baidu.navcore.http.client;

import com.baidu.navcore.http.RequestParams;
import com.baidu.navcore.http.ResponseBuffer;
import com.baidu.navcore.http.handler.ResponseHandler;
import com.baidu.navisdk.util.worker.WorkerCenter;
import com.baidu.navisdk.util.worker.WorkerConfig;
import com.baidu.navisdk.util.worker.WorkerTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {

    /**
     * The task's execute returns null, so nothing travels back through the worker; the handler is
     * the only output channel.
     */
    public void getAsync(final String url, final RequestParams params, final ResponseHandler handler) {
        WorkerTask<String, String> task = new WorkerTask<String, String>("NavAsyncHttpClient", null) {

            @Override
            protected String execute() {
                request(url, "GET", params, handler);
                return null;
            }
        };
        WorkerCenter.getInstance().submitTask(task, new WorkerConfig(203, 0));
    }

    public void postAsync(final String url, final RequestParams params, final ResponseHandler handler) {
        WorkerTask<String, String> task = new WorkerTask<String, String>("NavAsyncHttpClient", null) {

            @Override
            protected String execute() {
                request(url, "POST", params, handler);
                return null;
            }
        };
        WorkerCenter.getInstance().submitTask(task, new WorkerConfig(203, 0));
    }

    /**
     * Blocks the calling thread, and being public it can also be called directly without the
     * worker. Methods other than GET use the URL as given, and only POST gets a body.
     */
    public void request(String url, String method, RequestParams params, ResponseHandler handler) {
        final String getUrlMethod = "GET";
        final String postUrlMethod = "POST";

        try {
            URL connectUrl = null;
            if (getUrlMethod.equals(method)) {
                url = buildUrl(url, params);
                connectUrl = new URL(url);
            } else {
                connectUrl = new URL(url);
            }

            HttpURLConnection con = (HttpURLConnection) connectUrl.openConnection();

            con.setRequestMethod(method);
            con.setConnectTimeout(10000);

            // Output must be enabled before connect, because HttpURLConnection rejects setDoOutput
            // once connected.
            if (postUrlMethod.equals(method)) {
                con.setDoOutput(true);
            }

            con.connect();

            if (postUrlMethod.equals(method)) {
                // With null params a POST throws NullPointerException here, which is not an
                // IOException and so propagates instead of reaching onFailure.
                con.getOutputStream().write(params.getParamString().trim().getBytes());
            }

            int statusCode = con.getResponseCode();
            // Any status under 300 counts as success; e.g. 404 calls onFailure(404, null, null)
            // with no body or exception.
            if (statusCode < 300) {
                //正确返回
                InputStream is = con.getInputStream();
                // This length is only the ResponseBuffer's construction argument; the loop below
                // still appends every byte read.
                int length = con.getContent().toString().length();
                ResponseBuffer cacheBuffer = new ResponseBuffer(length);
                byte[] tempbytes = new byte[4 * 1024];
                int readcount = 0;
                // Reads 4 KB chunks until read returns -1 at end of stream, appending only the
                // readcount bytes actually filled.
                while ((readcount = is.read(tempbytes)) != -1) {
                    cacheBuffer.append(tempbytes, 0, readcount);
                }
                handler.onSuccess(statusCode, cacheBuffer.toByteArray());
                is.close();
            } else {
                //错误返回
                handler.onFailure(statusCode, null, null);
            }
            con.disconnect();
        } catch (IOException e) {
            // Connection, timeout and read failures all arrive here as status -1.
            handler.onFailure(-1, null, e);
        }

    }

    private String buildUrl(String url, RequestParams params) {
        if (url == null) {
            return null;
        }

        String paramsStr = null;
        if (params != null) {
            paramsStr = params.getParamString().trim();
            if (!"".equals(paramsStr) && !"?".equals(paramsStr)) {
                if (url.contains("?")) {
                    url += "&";
                } else {
                    url += "?";
                }
                url += paramsStr;
            }
        }
        return url;
    }

}
