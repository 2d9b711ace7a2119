/*
 * Runs the server side as a state machine whose expected field names the handshake type that must
 * come next: 1 first, then 11 or 16 by clientAuth, then 15 or 20 by whether the client sent
 * certificates. processClientHello chooses version, suite and RSA key and sends the whole server
 * flight; later messages fill peerCerts, derive keys and check the client's Finished before the
 * server sends its own. privateKey, set by the ClientHello, is needed by ClientKeyExchange.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * The server's side of the handshake: ClientHello; then ServerHello,
 * Certificate, [CertificateRequest], ServerHelloDone; [Certificate],
 * ClientKeyExchange, [CertificateVerify], ChangeCipherSpec, Finished from
 * the client; then ChangeCipherSpec and Finished.
 */
final class ServerHandshaker extends Handshaker {

    private byte clientAuth;
    private PrivateKey privateKey;

    ServerHandshaker(Connection conn, ConnectionContext context, ProtocolList protocols, byte clientAuth) {
        super(conn, context, protocols);
        this.clientAuth = clientAuth;
        // A new handshaker takes only a ClientHello first.
        expected = 1;
    }

    /**
     * Affects only steps not yet run: processClientHello and the Certificate branch read
     * clientAuth when they execute.
     */
    void setClientAuth(byte clientAuth) {
        this.clientAuth = clientAuth;
    }

    /* A server begins a new handshake by asking the client for one: HelloRequest. */
    @Override
    void start() throws IOException {
        super.start();
        send(0, new byte[0]);
        flight = false;
    }

    @Override
    void process(int type, ByteBuffer body, int mark) throws IOException, GeneralSecurityException {
        expect(type, expected);
        switch (type) {
            case 1:
                processClientHello(body);
                break;
            case 11:
                peerCerts = peerCertificates(body);
                // An empty chain leaves peerCerts null, which later skips CertificateVerify; with
                // NEED it is fatal, otherwise the handshake moves on to ClientKeyExchange.
                if (peerCerts.length == 0) {
                    peerCerts = null;
                    if (clientAuth == JsseSSLEngine.CLIENT_AUTH_NEED) {
                        conn.fatalWithMessage((byte) 40, "Client sent no certificate");
                    }
                }
                expected = 16;
                break;
            case 16:
                // The exchanged vector is decrypted with the private key chosen in
                // processClientHello, and the result feeds computeKeys.
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                computeKeys(rsa.doFinal(vector(body, 2)));
                expected = peerCerts != null ? 15 : 20;
                break;
            case 15:
                byte[] algorithm = bytes(body, 2);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(peerCerts[0].getPublicKey());
                // Verifies transcript(mark) against the client's first certificate; only the
                // algorithm pair 4,1 is accepted, the one the CertificateRequest offers.
                signature.update(transcript(mark));
                if (algorithm[0] != 4 || algorithm[1] != 1 || !signature.verify(vector(body, 2))) {
                    conn.fatalWithMessage((byte) 51, "CertificateVerify does not verify");
                }
                expected = 20;
                break;
            default:
                // Every type other than 1, 11, 16 and 15 lands here as Finished: after checking
                // the client's, the server switches cipher state, sends its own and marks the
                // handshake done.
                checkFinished("client finished", body, mark);
                changeCipherSpec();
                sendFinished("server finished");
                done = true;
        }
    }

    private void processClientHello(ByteBuffer body) throws IOException, GeneralSecurityException {
        ProtocolVersion version = ProtocolVersion.valueOf(body.get(), body.get());
        // Only TLS12 is negotiated: a client at 3.1 (769, below 771) or a protocol list without
        // TLSv1.2 is refused.
        if (version.value < ProtocolVersion.TLS12.value || !protocols.contains(ProtocolVersion.TLS12)) {
            conn.fatalWithMessage((byte) 70, "Client version " + version);
        }
        clientRandom = bytes(body, 32);
        vector(body, 1);
        ByteBuffer offered = ByteBuffer.wrap(vector(body, 2));
        boolean scsv = false;
        while (offered.hasRemaining()) {
            int id = offered.getShort() & 0xFFFF;
            String name = CipherSuiteList.name(id);
            // Appearing anywhere in the list, id 0x00FF sets scsv for checkRenegotiation.
            scsv |= id == 0x00FF;
            // The first offered suite that has a name and is enabled wins; later ones leave it
            // unchanged, so the client's order decides.
            suite = suite == null && name != null && enabledSuites.contains(name) ? name : suite;
        }
        if (suite == null) {
            conn.fatalWithMessage((byte) 40, "No cipher suite in common");
        }
        vector(body, 1);
        checkRenegotiation(extension(body, 0xFF01), scsv);
        if (!sessionCreation) {
            conn.fatalWithMessage((byte) 40, "No session to resume and session creation is disabled");
        }
        // The key comes from the alias chosen for "RSA"; a missing key manager counts as no alias.
        String alias = context.keyManager == null ? null : context.keyManager.chooseServerAlias("RSA", null, null);
        if (alias == null) {
            conn.fatalWithMessage((byte) 40, "No RSA key");
        }
        privateKey = context.keyManager.getPrivateKey(alias);
        localCerts = context.keyManager.getCertificateChain(alias);
        serverRandom = new RandomBytes(context.random).bytes;
        sessionId = new ByteArray(true, context.random);
        ProtocolVersion v = ProtocolVersion.TLS12;
        // ServerHello: version 3.3, server random, a fresh session id, the suite's 2-byte id, one
        // zero byte, and renegotiation info only when secure renegotiation is on.
        send(2, concat(new byte[] { v.major, v.minor }, serverRandom, vector(1, sessionId.copyBytes()),
                length(2, CipherSuiteList.id(suite)), new byte[1],
                conn.secureRenegotiation ? vector(2, renegotiationInfo(renegotiatedConnection(true))) : new byte[0]));
        send(11, certificates(localCerts));
        // Any clientAuth but NONE asks for a certificate: type list {1}, algorithm pair {4,1}, and
        // each trusted issuer's encoded subject as a 2-byte vector.
        if (clientAuth != JsseSSLEngine.CLIENT_AUTH_NONE) {
            byte[] names = new byte[0];
            for (X509Certificate issuer : context.trustManager.getAcceptedIssuers()) {
                names = concat(names, vector(2, issuer.getSubjectX500Principal().getEncoded()));
            }
            send(13, concat(vector(1, new byte[] { 1 }), vector(2, new byte[] { 4, 1 }), vector(2, names)));
        }
        send(14, new byte[0]);
        // The flight goes out in one flush, after ServerHelloDone.
        output.flush();
        conn.setProtocolVersion(ProtocolVersion.TLS12);
        expected = clientAuth != JsseSSLEngine.CLIENT_AUTH_NONE ? 11 : 16;
    }
}
