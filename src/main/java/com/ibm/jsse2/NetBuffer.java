/*
 * Accumulates outgoing bytes in the ByteArrayOutputStream array and hands them to destination
 * buffers, keeping whatever does not fit at the front for the next drain. queueData appends a
 * buffer's remaining bytes and moves its position to its limit; drain fills the destinations in
 * array order and compacts the rest.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * The bytes an engine has ready for the network, drained by wrap.
 */
final class NetBuffer extends ByteArrayOutputStream {

    NetBuffer(int size) {
        super(size);
    }

    boolean isEmpty() {
        return count == 0;
    }

    void queueData(ByteBuffer data) {
        while (data.hasRemaining()) {
            write(data.get());
        }
    }

    int drain(ByteBuffer dst) throws IOException {
        return drain(new ByteBuffer[] { dst });
    }

    /*
     * Copies out what fits; each buffer is left with its position where it
     * was and its limit after what was written to it.
     */
    synchronized int drain(ByteBuffer[] dsts) throws IOException {
        int space = 0;
        for (ByteBuffer dst : dsts) {
            space += dst.remaining();
        }
        // With no room at all nothing is copied, and the overflow surfaces as an IOException whose
        // cause is BufferOverflowException.
        if (space == 0) {
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }
        int copied = 0;
        for (ByteBuffer dst : dsts) {
            int start = dst.position();
            // Example: 10 bytes queued and buffers with 4 and 8 bytes free get 4 then 6; with only
            // 4 free in total, 6 stay queued.
            int n = Math.min(dst.remaining(), count - copied);
            dst.put(buf, copied, n);
            copied += n;
            dst.limit(dst.position());
            dst.position(start);
        }
        System.arraycopy(buf, copied, buf, 0, count - copied);
        count -= copied;
        return copied;
    }
}
