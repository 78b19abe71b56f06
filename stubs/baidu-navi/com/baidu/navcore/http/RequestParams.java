/* Stand-in for Baidu Navi SDK's com.baidu.navcore.http.RequestParams (not served): the string and file parameters of a request. */
package com.baidu.navcore.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    public static class FileEntry {
        public final File file;

        public FileEntry(File file) {
            this.file = file;
        }
    }

    private final Map<String, String> strings = new LinkedHashMap<>();
    private Map<String, FileEntry> files;

    public void put(String key, String value) {
        strings.put(key, value);
    }

    public void put(String key, File file) {
        if (files == null) files = new LinkedHashMap<>();
        files.put(key, new FileEntry(file));
    }

    public Map<String, String> getStringParams() {
        return strings;
    }

    /** The file parameters; null when there are none. */
    public Map<String, FileEntry> getFileParams() {
        return files;
    }

    /** The string parameters URL-encoded as k=v&k=v. */
    public String getParamString() {
        StringBuilder b = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : strings.entrySet()) {
                if (b.length() > 0) b.append('&');
                b.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return b.toString();
    }
}
