/*
 * Tests engine options against our engine and the JDK's. It covers client authentication under
 * need and want, and the cipher suite, protocol and buffer settings. It also covers refusals when
 * suites or session creation rule out a handshake, renegotiation asked by either side and refused,
 * secure renegotiation against the JDK, and an SSLv2-format hello. Every handshake is driven
 * through Peers, which steps both sides until they are done or until one throws and marks itself
 * failed.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;

public class FeatureTest {

    /**
     * These are the two suites the tests switch between; the JDK engines from Peers enable only
     * the SHA256 one.
     */
    private static final String[] SHA256 = { "TLS_RSA_WITH_AES_128_CBC_SHA256" };
    private static final String[] SHA = { "TLS_RSA_WITH_AES_128_CBC_SHA" };

    @Test
    public void clientAuthentication() throws Exception {
        JsseSSLEngine server = Peers.engine(false, "server", "client");
        server.setNeedClientAuth(true);
        Peers.handshake(Peers.ours(Peers.engine(true, "client", "server")), Peers.ours(server));
        // The server's peer certificate is the one held under alias client in the client keystore.
        assertEquals(Peers.store("client").getCertificate("client"), server.getSession().getPeerCertificates()[0]);

        // a client with no key: refused under need, accepted with no peer certificate under want
        JsseSSLEngine needs = Peers.engine(false, "server", "client");
        needs.setNeedClientAuth(true);
        // A client built with no keys has no certificate to send, so the server that needs one
        // refuses.
        Peers.refused(Peers.ours(Peers.engine(true, null, "server")), Peers.ours(needs));
        JsseSSLEngine wants = Peers.engine(false, "server", "client");
        wants.setWantClientAuth(true);
        Peers.handshake(Peers.ours(Peers.engine(true, null, "server")), Peers.ours(wants));
        // Under want the handshake completes, but there is no peer certificate, so the getter
        // throws.
        assertThrows(SSLPeerUnverifiedException.class, () -> wants.getSession().getPeerCertificates());

        // Our client also authenticates to a JDK server that needs a certificate.
        SSLEngine jdk = Peers.jdkEngine(false, "server", "client");
        jdk.setNeedClientAuth(true);
        Peers client = Peers.ours(Peers.engine(true, "client", "server"));
        Peers jdkServer = Peers.jdk(jdk);
        Peers.handshake(client, jdkServer);
        Peers.exchange(client, jdkServer);
    }

    @Test
    public void configuration() throws Exception {
        JsseSSLEngine engine = Peers.engine(true, null, "server");
        // Both supported suites are enabled by default.
        assertEquals(2, engine.getSupportedCipherSuites().length);
        assertArrayEquals(engine.getSupportedCipherSuites(), engine.getEnabledCipherSuites());
        engine.setEnabledCipherSuites(SHA);
        assertArrayEquals(SHA, engine.getEnabledCipherSuites());
        assertThrows(IllegalArgumentException.class, () -> engine.setEnabledCipherSuites(new String[] { "TLS_NONE" }));
        assertEquals(2, engine.getSupportedProtocols().length);
        // Two protocols are supported, but only TLSv1.2 is enabled by default, and TLSv1.3 is not
        // accepted.
        assertArrayEquals(new String[] { "TLSv1.2" }, engine.getEnabledProtocols());
        assertThrows(IllegalArgumentException.class, () -> engine.setEnabledProtocols(new String[] { "TLSv1.3" }));
        // 18432 is the 16384-byte application buffer plus 2048 bytes of room for record overhead.
        assertEquals(18432, engine.getPacketBufferSize());
        assertEquals(16384, engine.getApplicationBufferSize());
        assertNull(engine.getDelegatedTask());
        // Setting an application protocol is declined with false.
        assertFalse(engine.setApplicationProtocol("h2"));
        Peers client = Peers.ours(engine);
        // The first wrap starts the handshake and queues the client's hello in client.toPeer;
        // after that the mode can no longer change.
        client.wrap(null);
        assertThrows(IllegalArgumentException.class, () -> engine.setUseClientMode(false));

        // no suite in common
        JsseSSLEngine server = Peers.engine(false, "server", "client");
        // The client's queued hello still offers only SHA, set above, so this server, limited to
        // SHA256, has no suite in common with it.
        server.setEnabledCipherSuites(SHA256);
        Peers.refused(client, Peers.ours(server));
        // no session creation, and no session to resume
        JsseSSLEngine noSessions = Peers.engine(false, "server", "client");
        // With creation off, and a new client that has no session to resume, the server has no
        // session it can give.
        noSessions.setEnableSessionCreation(false);
        Peers.refused(Peers.ours(Peers.engine(true, null, "server")), Peers.ours(noSessions));
    }

    @Test
    public void renegotiation() throws Exception {
        JsseSSLEngine clientEngine = Peers.engine(true, null, "server");
        JsseSSLEngine serverEngine = Peers.engine(false, "server", "client");
        Peers client = Peers.ours(clientEngine);
        Peers server = Peers.ours(serverEngine);
        Peers.handshake(client, server);
        // right after the handshake, before any data, each side asks once; then the client after data
        Peers[] asking = { client, server, client };
        // The third round exchanges data first, so renegotiation is tried both before and after
        // application data.
        for (int i = 0; i < asking.length; i++) {
            if (i == 2) {
                Peers.exchange(client, server);
            }
            // Each renegotiation must give the client a new session ID that the server shares.
            byte[] before = clientEngine.getSession().getId();
            Peers.renegotiate(asking[i], asking[i] == client ? server : client);
            assertNotEquals(new ByteArray(before), new ByteArray(clientEngine.getSession().getId()));
            assertArrayEquals(clientEngine.getSession().getId(), serverEngine.getSession().getId());
        }
        Peers.exchange(client, server);

        // a peer that refuses with the warning no_renegotiation: the renegotiation ends in handshake_failure
        clientEngine.beginHandshake();
        // The client's hello for the new handshake goes out and the server reads it.
        client.wrap(null);
        server.receive(client);
        // The server answers with a warning instead of continuing the handshake, and wrap(null)
        // sends it.
        serverEngine.sendWarning((byte) 100);
        server.wrap(null);
        // The client reads one record without failing; the next read throws.
        client.receive(server);
        SSLException e = assertThrows(SSLException.class, () -> client.receive(server));
        // The message is passed as the assertion text, so a mismatch shows it.
        assertTrue(e.getMessage(), e.getMessage().contains("handshake_failure: Renegotiation refused"));
    }

    @Test
    public void secureRenegotiationWithJdk() throws Exception {
        // each side asks once: our client of the JDK's server, the JDK's client of our server
        for (boolean oursAsks : new boolean[] { true, false }) {
            // When ours asks, our client faces a JDK server; otherwise our server faces a JDK
            // client.
            JsseSSLEngine engine = oursAsks ? Peers.engine(true, null, "server") : Peers.engine(false, "server", "client");
            Peers ours = Peers.ours(engine);
            Peers jdk = Peers.jdk(oursAsks ? Peers.jdkEngine(false, "server", "client") : Peers.jdkEngine(true, null, "server"));
            Peers.handshake(ours, jdk);
            byte[] first = engine.getSession().getId();
            Peers.renegotiate(oursAsks ? ours : jdk, oursAsks ? jdk : ours);
            assertNotEquals(new ByteArray(first), new ByteArray(engine.getSession().getId()));
            Peers.exchange(ours, jdk);
            if (!oursAsks) {
                // a renegotiation_info that does not match what our server keeps
                engine.clientVerifyData = new byte[12];
                // Overwriting clientVerifyData with a 12-byte array makes the check fail, and ours
                // is the side that throws, so step marks it failed.
                assertThrows(SSLException.class, () -> Peers.renegotiate(jdk, ours));
                assertTrue(ours.failed);
            }
        }
    }

    @Test
    public void sslv2Hello() throws Exception {
        String[] v2 = { "TLSv1.2", "SSLv2Hello" };
        for (boolean jdk : new boolean[] { false, true }) {
            JsseSSLEngine engine = Peers.engine(true, null, "server");
            // Enabling SSLv2Hello alongside TLSv1.2 makes our client send its first hello in the
            // SSLv2 record format.
            engine.setEnabledProtocols(v2);
            Peers client = Peers.ours(engine);
            Peers server;
            if (jdk) {
                SSLEngine jdkEngine = Peers.jdkEngine(false, "server", "client");
                jdkEngine.setEnabledProtocols(v2);
                server = Peers.jdk(jdkEngine);
            } else {
                server = Peers.ours(Peers.engine(false, "server", "client"));
            }
            client.wrap(null);
            // A set top bit in the first byte marks a two-byte SSLv2 record header; a TLS record
            // starts with a content type, which never has that bit.
            assertTrue((client.toPeer.get(0) & 0x80) != 0);
            // Both our server and the JDK's accept that hello and finish the handshake.
            Peers.handshake(client, server);
            Peers.exchange(client, server);
        }
    }
}
