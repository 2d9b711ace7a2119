/*
 * Drives a client and a server engine, built from one context, against each other in memory. The
 * same keystore gives both the key and the trust, so each side trusts the other's certificate.
 * Each engine's records go into a buffer that the other engine unwraps from. step feeds each
 * engine the status its last call returned until both report the handshake finished. Then a line
 * goes each way and the client closes its outbound side.
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs a client and a server engine against each other in memory: the
 * handshake, one line each way, and close. Arguments: a PKCS12 keystore
 * holding an RSA key, and its password.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        ConnectionContext context = new ConnectionContext(kmf.getKeyManagers(), tmf.getTrustManagers(),
                new SecureRandom());

        JsseSSLEngine client = new JsseSSLEngine(context, "localhost", 8443);
        client.setUseClientMode(true);
        JsseSSLEngine server = new JsseSSLEngine(context);
        server.setUseClientMode(false);

        // bytes on their way to the server and to the client
        ByteBuffer toServer = ByteBuffer.allocate(4 * client.getPacketBufferSize());
        ByteBuffer toClient = ByteBuffer.allocate(4 * server.getPacketBufferSize());
        // The client starts by wrapping its ClientHello and the server by waiting for it.
        ProtoSSLEngineResult.Status c = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        ProtoSSLEngineResult.Status s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        // Fifty rounds cap the loop, so a handshake that never finishes ends the loop instead of
        // hanging it.
        for (int i = 0; i < 50 && (c != ProtoSSLEngineResult.Status.HS_FINISHED
                || s != ProtoSSLEngineResult.Status.HS_FINISHED); i++) {
            c = step(client, c, toServer, toClient);
            s = step(server, s, toClient, toServer);
        }
        System.out.println("protocol " + client.getSession().getProtocol() + ", cipher suite "
                + client.getSession().getCipherSuite());

        send(client, "hello from the client", toServer);
        System.out.println("server received: " + receive(server, toServer));
        send(server, "hello from the server", toClient);
        System.out.println("client received: " + receive(client, toClient));

        // After closeOutbound, the client's next wrap and the server's unwrap of it decide the two
        // done flags printed below.
        client.closeOutbound();
        send(client, "", toServer);
        receive(server, toServer);
        System.out.println("closed: " + (client.isOutboundDone() && server.isInboundDone()));
    }

    /* Does what the status asks for: wraps, or unwraps one record once there is input. */
    private static ProtoSSLEngineResult.Status step(JsseSSLEngine engine, ProtoSSLEngineResult.Status status,
            ByteBuffer out, ByteBuffer in) throws Exception {
        if (status == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
            ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
            // Handshake wraps take no application data, so the source is null.
            ProtoSSLEngineResult result = engine.wrap(null, net);
            out.put(net);
            return result.getStatus();
        }
        // With nothing buffered from the peer yet, the unwrap waits for a later round.
        if (status == ProtoSSLEngineResult.Status.HS_NEED_UNWRAP && in.position() > 0) {
            in.flip();
            ProtoSSLEngineResult result = engine.unwrap(in, ByteBuffer.allocate(engine.getApplicationBufferSize()));
            // compact keeps the unread bytes of a partial record at the front for the next round.
            in.compact();
            // Underflow means a record is not whole yet; keeping the old status retries the unwrap
            // next round.
            return result.getStatus() == ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW ? status : result.getStatus();
        }
        return status;
    }

    private static void send(JsseSSLEngine engine, String line, ByteBuffer out) throws Exception {
        ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
        engine.wrap(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)), net);
        out.put(net);
    }

    private static String receive(JsseSSLEngine engine, ByteBuffer in) throws Exception {
        ByteBuffer app = ByteBuffer.allocate(engine.getApplicationBufferSize());
        in.flip();
        engine.unwrap(in, app);
        in.compact();
        return StandardCharsets.UTF_8.decode(app).toString();
    }
}
