/*
 * Lets handshake bytes be collected apart from the record they travel in.
 */
package com.ibm.jsse2;

/**
 * Receives the handshake bytes an OutputRecord sends.
 */
interface RecordSink {

    void update(byte[] b, int off, int len);

    /* Forgets all that was received. */
    void reset();
}
