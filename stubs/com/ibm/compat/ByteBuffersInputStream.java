/*
 * Stand-in for the outside class com.ibm.compat.ByteBuffersInputStream, which no package registry
 * serves: an InputStream that reads on through several buffers in turn, from each one's position,
 * and advances them.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBuffersInputStream extends InputStream {

    private final ByteBuffer[] buffers;

    public ByteBuffersInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    @Override
    public int read() {
        for (ByteBuffer buffer : buffers) {
            if (buffer.hasRemaining()) {
                return buffer.get() & 0xFF;
            }
        }
        return -1;
    }

    @Override
    public int available() {
        int n = 0;
        for (ByteBuffer buffer : buffers) {
            n += buffer.remaining();
        }
        return n;
    }
}
