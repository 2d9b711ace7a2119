/*
 * Lets RecordBase.read take records directly from a ByteBuffer; reading advances the buffer's
 * position.
 */
package com.ibm.jsse2;

import com.ibm.compat.ByteBufferInputStream;

import java.nio.ByteBuffer;

/**
 * The stream a record is read from, out of a buffer whose position it advances.
 */
final class RecordSource extends ByteBufferInputStream {

    RecordSource(ByteBuffer buffer) {
        super(buffer);
    }
}
