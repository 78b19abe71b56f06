/*
 * Performs HTTP requests on the caller's thread and delivers the result to a ResponseHandler.
 * request takes one of two paths: a non-GET call whose params carry file entries goes to
 * HttpFileUploader with the string params and a map of field name to file path, and the returned
 * text is reported as status 200. Every other call goes through HttpURLConnection, appending
 * params to the URL for GET or writing them as the body for POST. Responses under 300 are read
 * fully into onSuccess, others go to onFailure with their status, and any Throwable goes to
 * onFailure with -1.
 */
package com.baidu.navcore.http.client;

import com.baidu.navcore.http.RequestParams;
import com.baidu.navcore.http.ResponseBuffer;
import com.baidu.navcore.http.handler.ResponseHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    public void get(String url, RequestParams params, ResponseHandler handler) {
        request(url, "GET", params, handler);
    }

    public void post(String url, RequestParams params, ResponseHandler handler) {
        request(url, "POST", params, handler);
    }

    /**
     * Catches Throwable, so null params on a POST, a failed upload or a runtime error all end in
     * onFailure(-1) instead of propagating.
     */
    public void request(String url, String method, RequestParams params, ResponseHandler handler) {
        try {
            // Non-GET requests carrying files are sent through the file uploader
            if ("GET".equals(method) == false && params.getFileParams() != null) {
                Map<String, String> paramsMap = null;
                paramsMap = new HashMap<>();
                // Entries whose file is null are skipped, so that field is not uploaded.
                for (Map.Entry<String, RequestParams.FileEntry> entry : params.getFileParams().entrySet()) {
                    if (entry.getValue().file != null) {
                        paramsMap.put(entry.getKey(), entry.getValue().file.getPath());
                    }
                }
                String result = HttpFileUploader.upload(url, params.getStringParams(), paramsMap);
                handler.setSyncMode(true);
                // A null upload result throws here and the outer catch turns it into
                // onFailure(-1).
                handler.onSuccess(200, result.getBytes());
                return;
            }
            // Only GET gets the query string; POST and other methods connect to the URL exactly as
            // given.
            URL connectUrl = "GET".equals(method) ? new URL(buildUrl(url, params)) : new URL(url);
            HttpURLConnection con = (HttpURLConnection) connectUrl.openConnection();

            con.setRequestMethod(method);
            con.setConnectTimeout(10000);
            con.setDoInput(true);

            if ("POST".equals(method)) {
                con.setDoOutput(true);
            }

            con.connect();

            // The body is the trimmed parameter string in the platform default charset, flushed
            // and closed before getResponseCode completes the exchange.
            if ("POST".equals(method)) {
                OutputStream os = con.getOutputStream();
                os.write(params.getParamString().trim().getBytes());
                os.flush();
                os.close();
            }
            // Set only once the request has been sent; a failure before this point reaches
            // onFailure without this call having run.
            handler.setSyncMode(true);
            int statusCode = con.getResponseCode();
            // E.g. 200 is read and passed to onSuccess, while 500 calls onFailure(500, null,
            // null).
            if (statusCode < 300) {
                //正确返回
                InputStream is = con.getInputStream();
                int length = con.getContent().toString().length();
                ResponseBuffer cacheBuffer = new ResponseBuffer(length);
                byte[] tempbytes = new byte[4 * 1024];
                int readcount = 0;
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
        } catch (Throwable e) {
            handler.onFailure(-1, null, e);
        }

    }

    /**
     * Builds the GET URL the same way as the asynchronous client: "&" when a query already exists,
     * else "?", and nothing is added for null params, a blank string or a bare "?".
     */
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
