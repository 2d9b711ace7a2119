package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HandshakeTest {

    @Test
    public void twoEnginesAgreeAndCarryData() throws Exception {
        JsseSSLEngine clientEngine = Peers.engine(true, null, "server");
        JsseSSLEngine serverEngine = Peers.engine(false, "server", "client");
        Peers client = Peers.ours(clientEngine);
        Peers server = Peers.ours(serverEngine);
        Peers.handshake(client, server);
        assertEquals("TLSv1.2", clientEngine.getSession().getProtocol());
        assertEquals(clientEngine.getSession().getCipherSuite(), serverEngine.getSession().getCipherSuite());
        assertEquals(32, clientEngine.getSession().getId().length);
        assertArrayEquals(clientEngine.getSession().getId(), serverEngine.getSession().getId());
        assertEquals(Peers.store("server").getCertificate("server"), clientEngine.getSession().getPeerCertificates()[0]);
        assertEquals("server.test", clientEngine.getSession().getPeerHost());
        Peers.exchange(client, server);
    }

    private static void exchange(Peers client, Peers server) throws Exception {
        Peers.handshake(client, server);
        Peers.exchange(client, server);
    }

    @Test
    public void oursAsClientAgainstJdkServer() throws Exception {
        exchange(Peers.ours(Peers.engine(true, null, "server")), Peers.jdk(Peers.jdkEngine(false, "server", "client")));
    }

    @Test
    public void oursAsServerAgainstJdkClient() throws Exception {
        exchange(Peers.jdk(Peers.jdkEngine(true, null, "server")), Peers.ours(Peers.engine(false, "server", "client")));
    }

    @Test
    public void untrustedServerIsRefusedWithAnAlert() throws Exception {
        Peers client = Peers.ours(Peers.engine(true, null, "client"));
        Peers.refused(client, Peers.ours(Peers.engine(false, "server", "client")));
        assertTrue(client.failed);
    }
}
