/*
 * Lets a handshaker reach its connection: flushing records, raising fatal alerts, switching the
 * write cipher and the version, and reading the peer's host and port. Handshakers also keep the
 * Finished verify_data and the secure renegotiation flag here, so they outlast one handshake.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * What a connection offers its handshakers and records.
 */
abstract class Connection {

    /* Where the record layer queues bytes for the peer. */
    NetBuffer writer;

    /* The verify_data of the last Finished each way, and whether both sides do secure renegotiation (RFC 5746). */
    byte[] clientVerifyData;
    byte[] serverVerifyData;
    boolean secureRenegotiation;

    public abstract void flushRecord(OutputRecord record) throws IOException;

    public abstract void fatal(byte description, String message, Throwable throwable) throws SSLException;

    public abstract void fatalWithMessage(byte description, String message) throws SSLException;

    public abstract void setWriteCipher() throws SSLException;

    public abstract void setProtocolVersion(ProtocolVersion version);

    public abstract String getHostName();

    public abstract int getPortNumber();
}
