/* Stand-in for Baidu Navi SDK's com.baidu.navcore.http.ResponseBuffer (not served): a growing byte buffer. */
package com.baidu.navcore.http;

import java.util.Arrays;

public class ResponseBuffer {
    private byte[] data;
    private int size;

    public ResponseBuffer(int capacity) {
        data = new byte[Math.max(16, capacity)];
    }

    public void append(byte[] b, int off, int len) {
        if (size + len > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
        System.arraycopy(b, off, data, size, len);
        size += len;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }
}
