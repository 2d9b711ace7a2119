/*
 * Holds the TLS 1.2 handshake machinery that client and server share: message framing, the
 * transcript, the PRF and key derivation, Finished, renegotiation checks and certificate encoding.
 * Incoming record bytes go through processHandshake, which splits them into messages, adds each to
 * the transcript and hands it to the subclass's process. Outgoing messages go through send into
 * output, which fills the handshake record, and that record feeds the same transcript through
 * update. computeKeys must run before any Finished or cipher getter, since those read masterSecret
 * and keyBlock.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS 1.2 handshake (RFC 5246) with RSA key exchange, driven by the engine:
 * the messages that come in are handed to processHandshake, the ones that
 * go out are written to output and flushed through the engine. The
 * transcript is fed by the handshake record as it goes out (this is its
 * RecordSink) and by processHandshake for what comes in.
 */
abstract class Handshaker implements RecordSink {

    /* The handshake's record, which the transcript is fed from. */
    static final class ConnectionState {
        /**
         * The constructor makes the handshaker this record's sink, so what the record is given
         * reaches the transcript.
         */
        final OutputRecord protocolState = new OutputRecord((byte) 22);
    }

    final Connection conn;
    final ConnectionContext context;
    final ConnectionState connectionState = new ConnectionState();
    boolean started;
    CipherSuiteList enabledSuites;
    ProtocolList protocols;
    boolean sessionCreation = true;

    byte[] clientRandom;
    byte[] serverRandom;
    ByteArray sessionId;
    String suite;
    X509Certificate[] peerCerts;
    X509Certificate[] localCerts;

    /* The handshake has begun. */
    private boolean active;
    /* Messages were written since the status was last asked for. */
    boolean flight;
    /* Both Finished messages have passed. */
    boolean done;
    /* The type of the message the handshake waits for. */
    int expected;

    /**
     * Both stay null until computeKeys runs.
     */
    private byte[] masterSecret;
    private byte[] keyBlock;
    /**
     * Every message of the current handshake in order, restarted at each ClientHello; Finished and
     * CertificateVerify hash or sign prefixes of it.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * The bytes of a message not yet whole, kept across records.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    /* Messages written here go out in the handshake record, split over records as needed. */
    final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            OutputRecord record = connectionState.protocolState;
            while (len > 0) {
                // A full record is flushed before more is written, so a message longer than one
                // record spans several records.
                if (record.remainingCapacity() == 0) {
                    conn.flushRecord(record);
                }
                int n = Math.min(len, record.remainingCapacity());
                record.write(b, off, n);
                off += n;
                len -= n;
            }
        }

        @Override
        public void flush() throws IOException {
            conn.flushRecord(connectionState.protocolState);
        }
    };

    Handshaker(Connection conn, ConnectionContext context, ProtocolList protocols) {
        this.conn = conn;
        this.context = context;
        connectionState.protocolState.setSink(this);
        setProtocols(protocols);
    }

    /* With SSLv2Hello enabled, the first ClientHello goes out in SSLv2 form. */
    void setProtocols(ProtocolList protocols) {
        this.protocols = protocols;
        connectionState.protocolState.setNegotiatedVersion(protocols.contains(ProtocolVersion.SSL20_HELLO)
                ? ProtocolVersion.SSL20_HELLO : ProtocolVersion.DEFAULT_HELLO);
    }

    void setSessionCreation(boolean sessionCreation) {
        this.sessionCreation = sessionCreation;
    }

    boolean isActive() {
        return active;
    }

    /* Begins the handshake from this side. */
    void start() throws IOException {
        active = true;
    }

    /* Handshakes run no delegated task. */
    Runnable getTask() {
        return null;
    }

    @Override
    public void update(byte[] b, int off, int len) {
        transcript.write(b, off, len);
    }

    @Override
    public void reset() {
        transcript.reset();
    }

    /**
     * A finished handshake wins. Before any message, the client must wrap its ClientHello and the
     * server must wait for one. After that, a written flight asks for one wrap and clears the
     * flag, so the next call waits for the peer.
     */
    ProtoSSLEngineResult.Status nextStatus() throws IOException {
        if (done) {
            return ProtoSSLEngineResult.Status.HS_FINISHED;
        }
        if (!active) {
            return isClient() ? ProtoSSLEngineResult.Status.HS_NEED_WRAP
                    : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        if (flight) {
            flight = false;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /* Sends what is still in the handshake record, then gives the status. */
    ProtoSSLEngineResult.Status continueStatus() throws IOException {
        output.flush();
        flight = false;
        return nextStatus();
    }

    /* A warning passes; the peer's no_renegotiation ends the handshake. */
    void processAlert(byte description) throws IOException {
        // Only no_renegotiation (100) acts, becoming handshake_failure; any other alert does
        // nothing here.
        if (description == 100) {
            conn.fatalWithMessage((byte) 40, "Renegotiation refused");
        }
    }

    /*
     * Takes the handshake bytes of a record and processes each message that
     * is whole; the rest waits for the next record.
     */
    void processHandshake(RecordBase record) throws IOException {
        byte[] data = new byte[record.available()];
        record.read(data, 0, data.length);
        // Receiving a message counts as begun, so nextStatus no longer answers by role alone.
        active = true;
        try {
            // An SSLv2 ClientHello is one whole message: the transcript restarts with its raw
            // bytes, and its body is rebuilt in TLS form for process as type 1.
            if (record.v2Hello) {
                reset();
                update(data, 0, data.length);
                process(1, v2ClientHello(data), 0);
                return;
            }
            incoming.write(data);
            byte[] in = incoming.toByteArray();
            int off = 0;
            // Each message has a 4-byte header, a type and a 3-byte length: a header of 01 00 00
            // 2A means a 42-byte ClientHello, processed only once all 46 bytes are here.
            while (in.length - off >= 4) {
                int len = (in[off + 1] & 0xFF) << 16 | (in[off + 2] & 0xFF) << 8 | (in[off + 3] & 0xFF);
                if (in.length - off - 4 < len) {
                    break;
                }
                int type = in[off];
                // A ClientHello starts a new handshake, so the transcript restarts with it.
                if (type == 1) {
                    reset();
                }
                int mark = transcript.size();
                // A HelloRequest (0) is kept out of the transcript.
                if (type != 0) {
                    update(in, off, 4 + len);
                }
                // The slice starts at the body's first byte and ends at its last, so reading past
                // the message underflows instead of running into the next one.
                process(type, ByteBuffer.wrap(in, off + 4, len).slice(), mark);
                off += 4 + len;
            }
            // What is left, a partial message or nothing, is kept for the next record.
            incoming.reset();
            incoming.write(in, off, in.length - off);
        } catch (BufferUnderflowException e) {
            conn.fatal((byte) 50, "Malformed handshake message", e);
        } catch (GeneralSecurityException e) {
            conn.fatal((byte) 40, e.toString(), e);
        }
    }

    /* The same ClientHello in TLS form: the challenge stands as the random. */
    private static ByteBuffer v2ClientHello(byte[] m) {
        // m[0], the message type, is skipped; then come the version and the lengths of the cipher
        // specs, the session id and the challenge.
        ByteBuffer in = ByteBuffer.wrap(m, 1, m.length - 1);
        byte[] version = bytes(in, 2);
        int specs = in.getShort() & 0xFFFF;
        int idLength = in.getShort() & 0xFFFF;
        int challenge = in.getShort() & 0xFFFF;
        ByteArrayOutputStream suites = new ByteArrayOutputStream();
        for (int i = 0; i < specs; i += 3) {
            byte[] spec = bytes(in, 3);
            // Specs are 3 bytes each; only those with a 0 first byte carry a TLS suite, in their
            // last two bytes.
            if (spec[0] == 0) {
                suites.write(spec, 1, 2);
            }
        }
        bytes(in, idLength);
        byte[] random = new byte[32];
        // The challenge fills the end of the random with zeros in front of it: a 16-byte challenge
        // lands in bytes 16 to 31.
        in.get(random, 32 - Math.min(challenge, 32), Math.min(challenge, 32));
        // The rebuilt body has an empty session id, one null compression method and no extensions.
        return ByteBuffer.wrap(concat(version, random, vector(1), vector(2, suites.toByteArray()), vector(1, new byte[1])));
    }

    /* Processes one message; mark is the transcript's length before it. */
    abstract void process(int type, ByteBuffer body, int mark) throws IOException, GeneralSecurityException;

    /* Checks that the message is the one the handshake waits for. */
    void expect(int type, int wanted) throws IOException {
        if (type != wanted) {
            conn.fatalWithMessage((byte) 10, "Unexpected handshake message " + type);
        }
    }

    void send(int type, byte[] body) throws IOException {
        // A 300-byte body is preceded by its type and 00 01 2C; flight records that a wrap is now
        // owed.
        output.write(concat(new byte[] { (byte) type }, length(3, body.length), body));
        flight = true;
    }

    /* Sends ChangeCipherSpec and switches the write side to the new keys. */
    void changeCipherSpec() throws IOException {
        // Pending handshake bytes go out first, so they are not sent after ChangeCipherSpec under
        // the new keys.
        output.flush();
        OutputRecord record = new OutputRecord((byte) 20);
        // The ChangeCipherSpec body is the single byte 1.
        record.write(1);
        conn.flushRecord(record);
        conn.setWriteCipher();
    }

    void sendFinished(String label) throws IOException, GeneralSecurityException {
        connectionState.protocolState.flushPending();
        // The Finished hashes the transcript as it stands, before the Finished itself is added.
        byte[] verifyData = finished(label, transcript.size());
        keep(label, verifyData);
        send(20, verifyData);
        output.flush();
    }

    void checkFinished(String label, ByteBuffer body, int mark) throws IOException, GeneralSecurityException {
        // The peer's Finished covers the transcript only up to mark, the length before its own
        // message.
        byte[] verifyData = finished(label, mark);
        // The whole body must equal the 12 computed bytes; any other length fails the comparison.
        if (!MessageDigest.isEqual(verifyData, bytes(body, body.remaining()))) {
            conn.fatalWithMessage((byte) 51, "Wrong Finished message");
        }
        keep(label, verifyData);
    }

    /* The connection keeps each Finished's verify_data for the next handshake's renegotiation_info. */
    private void keep(String label, byte[] verifyData) {
        if (label.startsWith("client")) {
            conn.clientVerifyData = verifyData;
        } else {
            conn.serverVerifyData = verifyData;
        }
    }

    /*
     * What renegotiation_info holds (RFC 5746): nothing in the first handshake, then the last
     * verify_data, the client's alone in a ClientHello and both in a ServerHello.
     */
    byte[] renegotiatedConnection(boolean serverHello) {
        return conn.clientVerifyData == null ? new byte[0]
                : serverHello ? concat(conn.clientVerifyData, conn.serverVerifyData) : conn.clientVerifyData;
    }

    static byte[] renegotiationInfo(byte[] renegotiatedConnection) {
        // The first handshake gives FF 01 00 01 00: the type, a 2-byte length, and a 1-byte vector
        // with nothing in it.
        return concat(length(2, 0xFF01), vector(2, vector(1, renegotiatedConnection)));
    }

    /*
     * Checks the renegotiation_info of the peer's hello (null: none; scsv: a ClientHello offered
     * TLS_EMPTY_RENEGOTIATION_INFO_SCSV) as RFC 5746 says. A peer that signals neither in the first
     * handshake is a legacy one, whose renegotiation goes on unchecked.
     */
    void checkRenegotiation(byte[] info, boolean scsv) throws IOException {
        // With no client Finished kept yet, this is the first handshake.
        boolean initial = conn.clientVerifyData == null;
        // Returns early for a first handshake where the peer signalled nothing, and for any
        // renegotiation of a connection that never got secure renegotiation.
        if (initial ? info == null && !scsv : !conn.secureRenegotiation) {
            return;
        }
        // In a renegotiation the peer must send the extension and must not send the SCSV, and any
        // extension sent must hold the expected verify_data in a 1-byte vector: a client expects
        // both verify_data values, a server only the client's.
        if (!initial && (scsv || info == null)
                || info != null && !Arrays.equals(info, vector(1, renegotiatedConnection(isClient())))) {
            conn.fatalWithMessage((byte) 40, "Renegotiation info does not match");
        }
        conn.secureRenegotiation = true;
    }

    /* The data of the extension of this type among those that end a hello, or null. */
    static byte[] extension(ByteBuffer hello, int type) {
        // A hello with no bytes after its fixed fields has no extension list.
        ByteBuffer list = ByteBuffer.wrap(hello.hasRemaining() ? vector(hello, 2) : new byte[0]);
        while (list.hasRemaining()) {
            int found = list.getShort() & 0xFFFF;
            // Extensions of other types are skipped whole by their 2-byte length.
            byte[] data = vector(list, 2);
            if (found == type) {
                return data;
            }
        }
        return null;
    }

    private byte[] finished(String label, int length) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // SHA-256 over the transcript prefix, then 12 bytes of PRF under the master secret and the
        // label.
        sha.update(transcript.toByteArray(), 0, length);
        return prf(masterSecret, label, sha.digest(), 12);
    }

    /* The transcript up to this length, all of it for -1: what CertificateVerify signs. */
    byte[] transcript(int length) {
        connectionState.protocolState.flushPending();
        // For -1 the whole transcript is copied; a shorter length keeps only that prefix.
        return Arrays.copyOf(transcript.toByteArray(), length < 0 ? transcript.size() : length);
    }

    /* Derives the master secret and the key block from the premaster secret. */
    void computeKeys(byte[] premaster) throws GeneralSecurityException {
        // The master secret is seeded with the client random then the server random, and the key
        // block with the server random then the client random.
        masterSecret = prf(premaster, "master secret", concat(clientRandom, serverRandom), 48);
        // SHA256 suites need 2 * (32 + 16) = 96 bytes and SHA suites 2 * (20 + 16) = 72; no IVs
        // are derived, since each record carries its own.
        keyBlock = prf(masterSecret, "key expansion", concat(serverRandom, clientRandom), 2 * (macSize() + 16));
    }

    private int macSize() {
        return suite.endsWith("SHA256") ? 32 : 20;
    }

    /* Key block: client MAC key, server MAC key, client key, server key. */
    private byte[] key(boolean client, boolean mac) {
        int m = macSize();
        // With 32-byte MAC keys: client MAC at 0-31, server MAC at 32-63, client AES key at 64-79,
        // server AES key at 80-95.
        int off = mac ? (client ? 0 : m) : 2 * m + (client ? 0 : 16);
        return Arrays.copyOfRange(keyBlock, off, off + (mac ? m : 16));
    }

    CipherEngine getReadCipher() throws GeneralSecurityException {
        // Each side reads with the peer's key and writes with its own: the client decrypts with
        // the server key.
        return new CipherEngine(Cipher.DECRYPT_MODE, key(!isClient(), false), context.random);
    }

    CipherEngine getWriteCipher() throws GeneralSecurityException {
        return new CipherEngine(Cipher.ENCRYPT_MODE, key(isClient(), false), context.random);
    }

    MacSpec getReadMac() throws GeneralSecurityException {
        return new MacSpec(suite.endsWith("SHA256") ? "HmacSHA256" : "HmacSHA1", key(!isClient(), true));
    }

    MacSpec getWriteMac() throws GeneralSecurityException {
        return new MacSpec(suite.endsWith("SHA256") ? "HmacSHA256" : "HmacSHA1", key(isClient(), true));
    }

    private boolean isClient() {
        // The role follows from the subclass alone.
        return this instanceof ClientHandshaker;
    }

    SessionImpl finish() {
        return new SessionImpl(sessionId, ProtocolVersion.TLS12.toString(), suite, peerCerts, localCerts,
                conn.getHostName(), conn.getPortNumber());
    }

    /* The TLS 1.2 PRF on HMAC-SHA256 (RFC 5246, 5). */
    static byte[] prf(byte[] secret, String label, byte[] seed, int length) throws GeneralSecurityException {
        // P_SHA256: each A(i) is the HMAC of A(i-1), starting from label plus seed, and each
        // 32-byte chunk is the HMAC of A(i) followed by label plus seed.
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        byte[] out = new byte[length];
        byte[] a = labelSeed;
        for (int off = 0; off < length; off += 32) {
            a = hmac.doFinal(a);
            // The update before doFinal makes the chunk HMAC(A(i) || labelSeed) under the same
            // key.
            hmac.update(a);
            byte[] chunk = hmac.doFinal(labelSeed);
            // The last chunk is cut short: 48 bytes take 32, then 16 bytes of the second chunk.
            System.arraycopy(chunk, 0, out, off, Math.min(32, length - off));
        }
        return out;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] length(int size, int value) {
        byte[] b = new byte[size];
        // Big-endian, keeping only the low size bytes: length(3, 300) gives 00 01 2C.
        for (int i = size - 1; i >= 0; i--, value >>= 8) {
            b[i] = (byte) value;
        }
        return b;
    }

    /* The parts behind a length field of this many bytes. */
    static byte[] vector(int size, byte[]... parts) {
        // vector(2, new byte[] { 4, 1 }) gives 00 02 04 01; with no parts it is a bare zero
        // length.
        byte[] body = concat(parts);
        return concat(length(size, body.length), body);
    }

    static byte[] bytes(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    /* The bytes behind a length field of this many bytes. */
    static byte[] vector(ByteBuffer in, int size) {
        int n = 0;
        for (int i = 0; i < size; i++) {
            // The length is read big-endian; a buffer too short throws BufferUnderflowException,
            // which processHandshake reports as decode_error.
            n = n << 8 | (in.get() & 0xFF);
        }
        return bytes(in, n);
    }

    /* The chain of a Certificate message, checked with the trust manager; a client may send none. */
    X509Certificate[] peerCertificates(ByteBuffer body) throws IOException, GeneralSecurityException {
        X509Certificate[] chain = certificates(body);
        try {
            // A client always has the server chain checked, even an empty one; a server checks a
            // client chain only when one was sent.
            if (isClient()) {
                context.trustManager.checkServerTrusted(chain, "RSA");
            } else if (chain.length > 0) {
                context.trustManager.checkClientTrusted(chain, "RSA");
            }
        } catch (CertificateException | IllegalArgumentException e) {
            conn.fatal((byte) 46, "Certificate not trusted", e);
        }
        return chain;
    }

    static byte[] certificates(X509Certificate[] chain) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null or empty chain encodes as 00 00 00, an empty list.
        for (int i = 0; chain != null && i < chain.length; i++) {
            out.writeBytes(vector(3, chain[i].getEncoded()));
        }
        return vector(3, out.toByteArray());
    }

    static X509Certificate[] certificates(ByteBuffer body) throws GeneralSecurityException {
        ByteBuffer list = ByteBuffer.wrap(vector(body, 3));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> chain = new ArrayList<>();
        while (list.hasRemaining()) {
            // Each entry is a 3-byte vector holding one encoded certificate, parsed by the X.509
            // factory.
            chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(vector(list, 3))));
        }
        return chain.toArray(new X509Certificate[0]);
    }
}
