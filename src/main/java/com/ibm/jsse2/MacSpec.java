/*
 * Computes per-record HMACs for one direction with its own sequence counter, which every compute
 * call advances, so calls must follow record order. NULL has no Mac: it reports size 0, returns an
 * empty MAC and never advances the counter.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC of one direction of a connection (RFC 5246, 6.2.3.1): HMAC over
 * its own sequence number, the record type, version and length, and the
 * fragment. NULL adds no MAC.
 */
class MacSpec {

    static final MacSpec NULL = new MacSpec();

    private final Mac mac;
    private long sequence;

    private MacSpec() {
        mac = null;
    }

    /**
     * One algorithm name selects the Mac and labels the key; an unknown name or unusable key
     * throws GeneralSecurityException.
     */
    MacSpec(String algorithm, byte[] key) throws GeneralSecurityException {
        mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
    }

    int getSize() {
        return mac == null ? 0 : mac.getMacLength();
    }

    /**
     * Consumes bb up to its limit before computing.
     */
    byte[] compute(byte type, ByteBuffer bb) {
        byte[] fragment = new byte[bb.remaining()];
        bb.get(fragment);
        return compute(type, fragment, 0, fragment.length);
    }

    synchronized byte[] compute(byte type, byte[] b, int off, int len) {
        if (mac == null) {
            return new byte[0];
        }
        ProtocolVersion v = ProtocolVersion.DEFAULT;
        // The 13-byte header is 8 bytes of sequence, then type, major, minor and a 2-byte length;
        // the first record uses sequence 0. The version is always DEFAULT, not the record's own.
        mac.update(ByteBuffer.allocate(13).putLong(sequence++).put(type).put(v.major).put(v.minor)
                .putShort((short) len).array());
        mac.update(b, off, len);
        return mac.doFinal();
    }
}
