/*
 * Immutable holder for one call's status and byte counts; toString gives, for example, "OK
 * consumed 0 produced 37".
 */
package com.ibm.jsse2;

/**
 * The outcome of one wrap or unwrap: its status and the bytes it consumed and produced.
 */
final class ProtoSSLEngineResult {

    /**
     * Buffer outcomes and handshake steps share one enum, so a result carries exactly one of them
     * at a time.
     */
    enum Status {
        OK, CLOSED, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
    }

    private final Status status;
    private final int bytesConsumed;
    private final int bytesProduced;

    ProtoSSLEngineResult(Status status, int bytesConsumed, int bytesProduced) {
        this.status = status;
        this.bytesConsumed = bytesConsumed;
        this.bytesProduced = bytesProduced;
    }

    Status getStatus() {
        return status;
    }

    int bytesConsumed() {
        return bytesConsumed;
    }

    int bytesProduced() {
        return bytesProduced;
    }

    @Override
    public String toString() {
        return status + " consumed " + bytesConsumed + " produced " + bytesProduced;
    }
}
