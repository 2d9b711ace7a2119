/*
 * Builds engines from the PKCS12 test keystores and drives handshakes and data between two sides;
 * each side is our JsseSSLEngine, the JDK's SSLEngine or an openssl process over a socket. Each
 * side keeps a next step and a toPeer buffer of bytes its peer has not read. handshake calls step
 * on both sides in turn: a side either wraps into its own toPeer or, when it is waiting and its
 * peer has bytes pending, receives one record from the peer's buffer. Every wrap and unwrap
 * updates next from the engine's status, so the loop ends when both sides reach DONE or one throws
 * and marks itself failed.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: keys from the test keystores, and one driver for our engine and the JDK's.
 */
abstract class Peers {

    /**
     * Tells the driver what to do next for a side; DONE means the side neither wraps nor reads
     * during a handshake.
     */
    enum Next { WRAP, UNWRAP, DONE }

    /**
     * Every keystore is read from the classpath as /name.p12 with the password changeit.
     */
    static KeyStore store(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Peers.class.getResourceAsStream("/" + name + ".p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /* Keys from one keystore (null: none), trust in the certificates of another. */
    static Object[] managers(String keys, String trusted) throws Exception {
        // Returns key managers and trust managers as an array of two; the key managers are null
        // when keys is null, so that side has no certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        kmf.init(keys == null ? null : store(keys), "changeit".toCharArray());
        tmf.init(store(trusted));
        return new Object[] { keys == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers() };
    }

    static JsseSSLEngine engine(boolean client, String keys, String trusted) throws Exception {
        Object[] m = managers(keys, trusted);
        JsseSSLEngine engine = new JsseSSLEngine(new ConnectionContext((javax.net.ssl.KeyManager[]) m[0],
                (javax.net.ssl.TrustManager[]) m[1], new SecureRandom()), client ? "server.test" : "client.test", 4433);
        engine.setUseClientMode(client);
        return engine;
    }

    static SSLEngine jdkEngine(boolean client, String keys, String trusted) throws Exception {
        Object[] m = managers(keys, trusted);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init((javax.net.ssl.KeyManager[]) m[0], (javax.net.ssl.TrustManager[]) m[1], new SecureRandom());
        SSLEngine engine = ctx.createSSLEngine();
        engine.setUseClientMode(client);
        // The JDK engine is limited to one suite, so JDK sides always agree with ours on it.
        engine.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA256" });
        return engine;
    }

    /* What this side sends, not yet read by the peer (write mode). */
    final ByteBuffer toPeer = ByteBuffer.allocate(1 << 17);
    /**
     * Set at creation and updated after every wrap and unwrap; the driver reads it to choose the
     * next step.
     */
    Next next;
    /**
     * Set by step when this side throws during a handshake.
     */
    boolean failed;

    abstract void wrap(ByteBuffer src) throws IOException;

    /* Asks for a new handshake. */
    abstract void begin() throws SSLException;

    /* Unwraps one record from the peer's bytes; returns the plaintext it gave. */
    abstract String unwrap(ByteBuffer fromPeer) throws IOException;

    /* Whether this side has sent bytes its peer has not read (the remote side first fetches a record). */
    boolean pending() throws IOException {
        // By default a side has bytes pending when anything sits in its write-mode buffer.
        return toPeer.position() > 0;
    }

    String receive(Peers from) throws IOException {
        // Called for its side effect: a remote side fetches a record into its buffer here.
        from.pending();
        // The buffer is flipped to read and compacted in finally, so unread bytes are kept in
        // write mode even when unwrap throws.
        from.toPeer.flip();
        try {
            return unwrap(from.toPeer);
        } finally {
            from.toPeer.compact();
        }
    }

    void send(Peers to, String text) throws IOException {
        // The text is wrapped into this side's own toPeer, and the peer reads it later with
        // receive.
        wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    static Peers ours(JsseSSLEngine engine) {
        return new Peers() {
            {
                // A client speaks first, and a server waits for the hello.
                next = engine.getUseClientMode() ? Next.WRAP : Next.UNWRAP;
            }

            @Override
            void begin() {
                engine.beginHandshake();
                next = Next.WRAP;
            }

            @Override
            void wrap(ByteBuffer src) throws SSLException {
                ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
                track(engine.wrap(src, net));
                // The engine leaves net flipped, so put copies exactly the bytes it produced.
                toPeer.put(net);
            }

            @Override
            String unwrap(ByteBuffer fromPeer) throws SSLException {
                ByteBuffer app = ByteBuffer.allocate(engine.getApplicationBufferSize());
                ProtoSSLEngineResult r = engine.unwrap(fromPeer, app);
                track(r);
                // Handshake and close statuses yield an empty string rather than text.
                return r.getStatus() == ProtoSSLEngineResult.Status.OK ? StandardCharsets.UTF_8.decode(app).toString() : "";
            }

            private void track(ProtoSSLEngineResult r) {
                // BUFFER_UNDERFLOW means waiting for more bytes; OK and CLOSED leave next as it
                // was.
                switch (r.getStatus()) {
                    case HS_NEED_WRAP: next = Next.WRAP; break;
                    case HS_NEED_UNWRAP: case BUFFER_UNDERFLOW: next = Next.UNWRAP; break;
                    case HS_FINISHED: next = Next.DONE; break;
                    default: break;
                }
            }
        };
    }

    static Peers jdk(SSLEngine engine) throws SSLException {
        // The JDK engine starts its handshake here, and the initializer reads the status that
        // results.
        engine.beginHandshake();
        return new Peers() {
            {
                track();
            }

            @Override
            void begin() throws SSLException {
                engine.beginHandshake();
                track();
            }

            @Override
            void wrap(ByteBuffer src) throws SSLException {
                // Null becomes an empty buffer, and the output goes straight into toPeer.
                engine.wrap(src == null ? ByteBuffer.allocate(0) : src, toPeer);
                track();
            }

            @Override
            String unwrap(ByteBuffer fromPeer) throws SSLException {
                ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
                engine.unwrap(fromPeer, app);
                track();
                // The JDK engine leaves app in write mode, so it is flipped before decoding.
                return StandardCharsets.UTF_8.decode(app.flip()).toString();
            }

            private void track() {
                Runnable task;
                // Delegated tasks run inline, so the handshake status read next reflects them.
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
                // Any status other than needing a wrap or an unwrap counts as done.
                next = hs == SSLEngineResult.HandshakeStatus.NEED_WRAP ? Next.WRAP
                        : hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP ? Next.UNWRAP : Next.DONE;
            }
        };
    }

    /*
     * The openssl command at the far end of a socket, paired with our near side: what the near side
     * wrote goes out, and one record of the command's is read whenever the near side waits for one.
     * Its data comes and goes through the command's standard input and output.
     */
    static Peers remote(Socket socket, Process openssl, Peers near) throws IOException {
        socket.setSoTimeout(10000);
        return new Peers() {
            {
                // Openssl handshakes on its own, so the handshake loop never drives this side.
                next = Next.DONE;
            }

            @Override
            void begin() {
            }

            @Override
            void wrap(ByteBuffer src) throws IOException {
                // Plaintext to send goes to openssl's standard input; src must have a backing
                // array.
                openssl.getOutputStream().write(src.array(), src.position(), src.remaining());
                openssl.getOutputStream().flush();
            }

            @Override
            String unwrap(ByteBuffer fromPeer) throws IOException {
                // The near side's bytes go out on the socket and are marked as read.
                socket.getOutputStream().write(fromPeer.array(), fromPeer.position(), fromPeer.remaining());
                fromPeer.position(fromPeer.limit());
                byte[] text = new byte[256];
                // A single read of up to 256 bytes from openssl's standard output is returned as
                // the received text.
                return new String(text, 0, openssl.getInputStream().read(text), StandardCharsets.UTF_8);
            }

            @Override
            boolean pending() throws IOException {
                // Everything the near side has written is flushed onto the socket before anything
                // is read.
                near.toPeer.flip();
                socket.getOutputStream().write(near.toPeer.array(), 0, near.toPeer.limit());
                near.toPeer.clear();
                // Only when no record is buffered already, a 5-byte record header is read, then as
                // many body bytes as its last two bytes give big-endian; for example, 0x01 0x40
                // means 320.
                if (toPeer.position() == 0) {
                    byte[] header = socket.getInputStream().readNBytes(5);
                    toPeer.put(header).put(socket.getInputStream().readNBytes((header[3] & 0xFF) << 8 | header[4] & 0xFF));
                }
                // Always true, since a record has just been fetched or is already buffered.
                return true;
            }
        };
    }

    /* One line each way. */
    static void exchange(Peers client, Peers server) throws IOException {
        client.send(server, "up");
        assertEquals("up", server.receive(client));
        server.send(client, "down");
        assertEquals("down", client.receive(server));
    }

    /* Drives both sides by their statuses until both are done. */
    static void handshake(Peers client, Peers server) throws IOException {
        // Runs at most 100 rounds, with the client stepping before the server in each.
        for (int i = 0; i < 100 && (client.next != Next.DONE || server.next != Next.DONE); i++) {
            step(client, server);
            step(server, client);
        }
        assertTrue("handshake did not finish", client.next == Next.DONE && server.next == Next.DONE);
    }

    /* The asking side begins a new handshake, which both then complete. */
    static void renegotiate(Peers asking, Peers peer) throws IOException {
        asking.begin();
        // The peer waits for the asking side's first message.
        peer.next = Next.UNWRAP;
        handshake(asking, peer);
    }

    private static void step(Peers side, Peers peer) throws IOException {
        try {
            // A side at DONE, or one waiting with nothing pending from its peer, does nothing in
            // this step.
            if (side.next == Next.WRAP) {
                side.wrap(null);
            } else if (side.next == Next.UNWRAP && peer.pending()) {
                side.receive(peer);
            }
        } catch (SSLException e) {
            // Records which side threw, then rethrows so the caller sees the exception.
            side.failed = true;
            throw e;
        }
    }

    /* The handshake fails on one side; the alert that side then sends fails the other. */
    static void refused(Peers client, Peers server) {
        assertThrows(SSLException.class, () -> handshake(client, server));
        // The side marked failed sends its alert, which the other side then fails to read.
        Peers failed = client.failed ? client : server;
        Peers other = client.failed ? server : client;
        assertThrows(SSLException.class, () -> {
            failed.wrap(null);
            other.receive(failed);
        });
    }
}
