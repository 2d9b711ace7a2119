/*
 * Declares, over Connection, every engine operation as abstract: client mode and client
 * authentication settings, supported and enabled suites and protocols, handshake start, delegated
 * tasks, peer address, closing each direction, session creation and buffer sizes. Traffic goes
 * through wrap and unwrap, on single buffers or arrays of them, each returning a
 * ProtoSSLEngineResult that carries the status together with byte counts.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * An SSL engine driven by wrap and unwrap, whose results carry the handshake status.
 */
abstract class ProtoSSLEngine extends Connection {

    public abstract void setUseClientMode(boolean clientMode);

    public abstract boolean getUseClientMode();

    public abstract boolean isHandshaking();

    public abstract SSLSession getSession();

    public abstract void setNeedClientAuth(boolean need);

    public abstract boolean getNeedClientAuth();

    public abstract void setWantClientAuth(boolean want);

    public abstract boolean getWantClientAuth();

    public abstract String[] getSupportedCipherSuites();

    public abstract void setEnabledCipherSuites(String[] suites);

    public abstract String[] getEnabledCipherSuites();

    public abstract String[] getSupportedProtocols();

    public abstract void setEnabledProtocols(String[] protocols);

    public abstract String[] getEnabledProtocols();

    public abstract void beginHandshake();

    /**
     * The result's bytesConsumed and bytesProduced count what the call took from the sources and
     * put into the destinations.
     */
    public abstract ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException;

    public abstract Runnable getDelegatedTask();

    public abstract String getPeerHost();

    public abstract int getPeerPort();

    public abstract boolean isInboundDone();

    public abstract boolean isOutboundDone();

    public abstract void closeOutbound();

    public abstract void closeInbound();

    public abstract void setEnableSessionCreation(boolean enable);

    public abstract boolean getEnableSessionCreation();

    public abstract int getPacketBufferSize();

    public abstract int getApplicationBufferSize();
}
