/*
 * Runs the client side of a TLS 1.2 handshake as a state machine: start sends the ClientHello, and
 * process checks each server message against expected and then moves expected on, until the
 * server's Finished sets done. ServerHelloDone triggers the whole client flight at once.
 * certificateRequested and issuers carry what a CertificateRequest said over to that flight.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * The client's side of the handshake: ClientHello; then ServerHello,
 * Certificate, [CertificateRequest], ServerHelloDone from the server;
 * [Certificate], ClientKeyExchange, [CertificateVerify], ChangeCipherSpec,
 * Finished; then the server's ChangeCipherSpec and Finished.
 */
final class ClientHandshaker extends Handshaker {

    private boolean certificateRequested;
    private Principal[] issuers;

    ClientHandshaker(Connection conn, ConnectionContext context, ProtocolList protocols) {
        super(conn, context, protocols);
    }

    @Override
    void start() throws IOException {
        super.start();
        // The ClientHello always offers an empty session id, so with session creation off no
        // handshake can happen and the call fails with handshake_failure.
        if (!sessionCreation) {
            conn.fatalWithMessage((byte) 40, "No session to resume and session creation is disabled");
        }
        if (!protocols.contains(ProtocolVersion.TLS12)) {
            conn.fatalWithMessage((byte) 70, "TLSv1.2 is not enabled");
        }
        clientRandom = new RandomBytes(context.random).bytes;
        byte[] suites = new byte[0];
        for (String name : enabledSuites.names()) {
            suites = concat(suites, length(2, CipherSuiteList.id(name)));
        }
        // The SCSV goes only into the first handshake, while no client Finished has been kept.
        if (conn.clientVerifyData == null) {
            suites = concat(suites, length(2, 0x00FF)); // TLS_EMPTY_RENEGOTIATION_INFO_SCSV
        }
        // signature_algorithms: rsa_pkcs1_sha256, the one our CertificateVerify uses
        byte[] extensions = concat(length(2, 13), vector(2, vector(2, new byte[] { 4, 1 })));
        if (conn.secureRenegotiation) {
            extensions = concat(extensions, renegotiationInfo(renegotiatedConnection(false)));
        }
        ProtocolVersion v = ProtocolVersion.TLS12;
        // The session id is empty and the only compression method offered is null (0).
        send(1, concat(new byte[] { v.major, v.minor }, clientRandom, vector(1), vector(2, suites),
                vector(1, new byte[1]), vector(2, extensions)));
        output.flush();
        // start has flushed already, so no wrap is owed yet; ServerHello (2) is the next message
        // wanted.
        flight = false;
        expected = 2;
    }

    @Override
    void process(int type, ByteBuffer body, int mark) throws IOException, GeneralSecurityException {
        if (type == 0) {
            // HelloRequest: a new handshake, unless one is under way
            if (clientRandom == null) {
                start();
                flight = true;
            }
            return;
        }
        // A CertificateRequest is optional, so it is taken before expect while ServerHelloDone is
        // awaited, and expected stays 14.
        if (type == 13 && expected == 14) {
            certificateRequested = true;
            // The certificate types and the signature algorithms are skipped; only the
            // distinguished names, each a 2-byte vector, are kept.
            vector(body, 1);
            vector(body, 2);
            ByteBuffer names = ByteBuffer.wrap(vector(body, 2));
            issuers = new Principal[0];
            while (names.hasRemaining()) {
                issuers = Arrays.copyOf(issuers, issuers.length + 1);
                issuers[issuers.length - 1] = new X500Principal(vector(names, 2));
            }
            return;
        }
        expect(type, expected);
        switch (type) {
            case 2:
                if (body.get() != ProtocolVersion.TLS12.major || body.get() != ProtocolVersion.TLS12.minor) {
                    conn.fatalWithMessage((byte) 70, "Server chose a version other than TLSv1.2");
                }
                serverRandom = bytes(body, 32);
                sessionId = new ByteArray(vector(body, 1));
                suite = CipherSuiteList.name(body.getShort() & 0xFFFF);
                // The compression byte must be 0, the one method the ClientHello offered.
                if (suite == null || !enabledSuites.contains(suite) || body.get() != 0) {
                    conn.fatalWithMessage((byte) 47, "Server chose a suite or compression not offered");
                }
                checkRenegotiation(extension(body, 0xFF01), false);
                conn.setProtocolVersion(ProtocolVersion.TLS12);
                expected = 11;
                break;
            case 11:
                peerCerts = peerCertificates(body);
                expected = 14;
                break;
            case 14:
                sendClientFlight();
                expected = 20;
                break;
            default:
                // Only a Finished (20) reaches this branch, since expect lets nothing else
                // through; mark keeps the server's own Finished out of the hash it is checked
                // against.
                checkFinished("server finished", body, mark);
                done = true;
        }
    }

    private void sendClientFlight() throws IOException, GeneralSecurityException {
        String alias = null;
        if (certificateRequested) {
            alias = context.keyManager == null ? null
                    : context.keyManager.chooseClientAlias(new String[] { "RSA" }, issuers, null);
            localCerts = alias == null ? new X509Certificate[0] : context.keyManager.getCertificateChain(alias);
            send(11, certificates(localCerts));
        }
        // The premaster is the offered version followed by 46 random bytes.
        byte[] premaster = new byte[48];
        context.random.nextBytes(premaster);
        premaster[0] = ProtocolVersion.TLS12.major;
        premaster[1] = ProtocolVersion.TLS12.minor;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, peerCerts[0].getPublicKey(), context.random);
        send(16, vector(2, rsa.doFinal(premaster)));
        // Keys are derived right after ClientKeyExchange, because the Finished below needs the
        // master secret.
        computeKeys(premaster);
        if (alias != null) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(context.keyManager.getPrivateKey(alias));
            // CertificateVerify signs every handshake byte so far, ClientKeyExchange included,
            // behind the rsa_pkcs1_sha256 pair.
            signature.update(transcript(-1));
            send(15, concat(new byte[] { 4, 1 }, vector(2, signature.sign())));
        }
        changeCipherSpec();
        sendFinished("client finished");
    }
}
