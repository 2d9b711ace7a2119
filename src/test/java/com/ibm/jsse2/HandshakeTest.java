/*
 * Runs complete handshakes followed by one line of data each way between our engine and peers of
 * each kind. The peers are another of our engines, the JDK engine in each role, and the openssl
 * command in each role over a loopback socket. The file also checks the session two of our engines
 * agree on, and checks that a client trusting the wrong keystore refuses the server. The openssl
 * test needs an openssl binary on the path, and it pairs each socket with Peers.remote, which
 * carries records between the socket and our engine.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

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
        // Both sides hold the same 32-byte session ID.
        assertEquals(32, clientEngine.getSession().getId().length);
        assertArrayEquals(clientEngine.getSession().getId(), serverEngine.getSession().getId());
        assertEquals(Peers.store("server").getCertificate("server"), clientEngine.getSession().getPeerCertificates()[0]);
        // The peer host is the name Peers.engine gave the client engine.
        assertEquals("server.test", clientEngine.getSession().getPeerHost());
        // open, with nothing to send, until the first data
        assertFalse(clientEngine.isClosed());
        ByteBuffer net = ByteBuffer.allocate(clientEngine.getPacketBufferSize());
        // After the handshake, a wrap with a null source and one with an empty source array both
        // succeed with nothing to send.
        assertEquals(ProtoSSLEngineResult.Status.OK, clientEngine.wrap((ByteBuffer) null, net).getStatus());
        assertEquals(ProtoSSLEngineResult.Status.OK, serverEngine.wrap(new ByteBuffer[0], new ByteBuffer[] { net }).getStatus());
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

    /*
     * The openssl command on 127.0.0.1: s_client at its defaults (a ClientHello in a TLS 1.0 record,
     * secure renegotiation required) against our server; s_server -tls1_2 (a signature algorithm
     * required of the ClientHello) against our client.
     */
    @Test
    public void oursAgainstOpenssl() throws Exception {
        // Port 0 takes any free loopback port, and the 10-second timeout keeps accept from hanging
        // if s_client never connects.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10000);
            Process openssl = openssl("s_client", "-connect", "127.0.0.1:" + listener.getLocalPort());
            try (Socket socket = listener.accept()) {
                Peers server = Peers.ours(Peers.engine(false, "server", "client"));
                // Our server is the near side, so remote sends what the server writes and fetches
                // openssl's records for it.
                exchange(Peers.remote(socket, openssl, server), server);
            } finally {
                openssl.destroy();
            }
        }
        // s_server needs the certificate and key as PEM; -nodes leaves the key unencrypted, and
        // waitFor makes sure the file is written before it is used.
        String pem = File.createTempFile("server", ".pem").getPath();
        new ProcessBuilder("openssl", "pkcs12", "-in", Peers.class.getResource("/server.p12").getPath(), "-nodes",
                "-passin", "pass:changeit", "-out", pem).start().waitFor();
        int port;
        // Binding and then releasing a port finds one free for s_server to take.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Process openssl = openssl("s_server", "-tls1_2", "-accept", "127.0.0.1:" + port, "-cert", pem);
        try (Socket socket = connect(port)) {
            Peers client = Peers.ours(Peers.engine(true, null, "server"));
            // Here our client is the near side.
            exchange(client, Peers.remote(socket, openssl, client));
        } finally {
            openssl.destroy();
        }
    }

    private static Process openssl(String command, String... args) throws Exception {
        List<String> line = new ArrayList<>(List.of("openssl", command, "-quiet"));
        line.addAll(List.of(args));
        // Standard error is discarded, so the process never blocks on an unread pipe.
        return new ProcessBuilder(line).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /* s_server listens once it has started. */
    private static Socket connect(int port) throws Exception {
        // Makes up to 101 attempts, 100 ms apart, about 10 seconds in all, before the last
        // ConnectException is thrown.
        for (int i = 0;; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void untrustedServerIsRefusedWithAnAlert() throws Exception {
        // The client trusts only the client keystore, so the server's certificate fails its check
        // and the client is the side that throws.
        Peers client = Peers.ours(Peers.engine(true, null, "client"));
        Peers.refused(client, Peers.ours(Peers.engine(false, "server", "client")));
        assertTrue(client.failed);
    }
}
