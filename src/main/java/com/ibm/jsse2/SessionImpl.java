/*
 * Holds a finished handshake's id, protocol, suite, certificates and peer, all fixed at
 * construction, plus an application value map guarded by the instance lock. Certificate arrays are
 * cloned on the way out. Creation time also serves as last access time, and invalidate only clears
 * a flag.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session a handshake agreed on. NULL_SESSION stands in until then.
 */
final class SessionImpl implements SSLSession {

    /**
     * NULL_SESSION reports protocol NONE, port -1 and no certificates; isValid is always false for
     * it.
     */
    static final SessionImpl NULL_SESSION = new SessionImpl(new ByteArray(false, null), "NONE",
            "SSL_NULL_WITH_NULL_NULL", null, null, null, -1);

    private final ByteArray id;
    private final String protocol;
    private final String cipherSuite;
    private final X509Certificate[] peerCertificates;
    private final X509Certificate[] localCertificates;
    private final String peerHost;
    private final int peerPort;
    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Starts true; only invalidate changes it.
     */
    private boolean valid = true;

    /**
     * Arrays are stored as passed, so a caller's later changes show through until a getter clones
     * them.
     */
    SessionImpl(ByteArray id, String protocol, String cipherSuite, X509Certificate[] peerCertificates,
            X509Certificate[] localCertificates, String peerHost, int peerPort) {
        this.id = id;
        this.protocol = protocol;
        this.cipherSuite = cipherSuite;
        this.peerCertificates = peerCertificates;
        this.localCertificates = localCertificates;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    @Override
    public byte[] getId() {
        return id.copyBytes();
    }

    /* Sessions are not cached, so there is no session context. */
    @Override
    public SSLSessionContext getSessionContext() {
        return null;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        // Access is not tracked, so this is always the creation time.
        return creationTime;
    }

    @Override
    public synchronized void invalidate() {
        valid = false;
    }

    @Override
    public synchronized boolean isValid() {
        // The identity check makes NULL_SESSION invalid even before invalidate is called.
        return valid && this != NULL_SESSION;
    }

    @Override
    public synchronized void putValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public synchronized void removeValue(String name) {
        values.remove(name);
    }

    @Override
    public synchronized String[] getValueNames() {
        // Returns a snapshot that later puts do not change.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // Null and empty chains both count as unauthenticated and throw; otherwise the caller gets
        // a clone.
        if (peerCertificates == null || peerCertificates.length == 0) {
            throw new SSLPeerUnverifiedException("Peer not authenticated");
        }
        return peerCertificates.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        // Unlike the peer side, no local chain yields null rather than an exception.
        return localCertificates == null || localCertificates.length == 0 ? null : localCertificates.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // getPeerCertificates throws for a null or empty chain, so index 0 always exists here.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return localCertificates == null || localCertificates.length == 0 ? null
                : localCertificates[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        return cipherSuite;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public int getPacketBufferSize() {
        // 18432 is the 16384 application size plus 2048, and also RecordBase's buffer less its
        // 5-byte header.
        return 18432;
    }

    @Override
    public int getApplicationBufferSize() {
        return 16384;
    }
}
