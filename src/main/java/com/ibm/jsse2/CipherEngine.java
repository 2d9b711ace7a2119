/*
 * Encrypts and decrypts TLS 1.2 records with AES-CBC for one direction, each record carrying a
 * fresh random IV in its first block and TLS padding at its end. The Cipher runs without padding,
 * so encrypt writes the padding itself and decrypt checks and strips it. getEncryptedSize and
 * getDecryptedSize let the caller size buffers before the in-place calls. The NULL instance has no
 * cipher, so every method returns lengths and data untouched.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of one direction of a connection: AES-CBC with TLS 1.2's
 * explicit IV before each record and its padding (RFC 5246, 6.2.3.2).
 * NULL leaves the data as it is.
 */
class CipherEngine {

    static final CipherEngine NULL = new CipherEngine();

    private static final int BLOCK = 16;

    private final Cipher cipher;
    private final SecretKeySpec key;
    private final int mode;
    private final SecureRandom random;

    private CipherEngine() {
        cipher = null;
        key = null;
        mode = 0;
        random = null;
    }

    CipherEngine(int mode, byte[] key, SecureRandom random) throws GeneralSecurityException {
        this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        this.key = new SecretKeySpec(key, "AES");
        this.mode = mode;
        this.random = random;
    }

    int getEncryptedSize(int len) {
        // Padding always adds at least one byte and can add a whole block: len 20 gives 16 + 20 +
        // 12 = 48, and len 32 gives 16 + 32 + 16 = 64.
        return cipher == null ? len : BLOCK + len + (BLOCK - len % BLOCK);
    }

    /*
     * Encrypts buf[off, off + len) in place: the IV comes first, then the
     * padded data. The array must hold getEncryptedSize(len) bytes from off.
     */
    int encrypt(byte[] buf, int off, int len) {
        if (cipher == null) {
            return len;
        }
        int padded = getEncryptedSize(len) - BLOCK;
        byte[] iv = new byte[BLOCK];
        random.nextBytes(iv);
        // The data moves up one block first, since the IV takes the front of the range.
        System.arraycopy(buf, off, buf, off + BLOCK, len);
        for (int i = off + BLOCK + len; i < off + BLOCK + padded; i++) {
            // Every padding byte, the length byte included, holds the count of padding bytes
            // before the length byte: for len 20, padded is 32 and bytes 20 to 31 all hold 11.
            buf[i] = (byte) (padded - len - 1);
        }
        System.arraycopy(iv, 0, buf, off, BLOCK);
        try {
            cipher.init(mode, key, new IvParameterSpec(iv));
            cipher.doFinal(buf, off + BLOCK, padded, buf, off + BLOCK);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return BLOCK + padded;
    }

    /*
     * The length decrypt will leave of the buffer's bytes, from the padding
     * length in the last block; decrypt refuses what this cannot read.
     */
    int getDecryptedSize(ByteBuffer bb) {
        int len = bb.limit();
        if (cipher == null || len < 2 * BLOCK || len % BLOCK != 0) {
            return len;
        }
        byte[] last = new byte[2 * BLOCK];
        // In CBC the last block decrypts with the block before it as its IV, so these 32 bytes are
        // enough to read the padding length.
        bb.get(len - 2 * BLOCK, last);
        try {
            cipher.init(mode, key, new IvParameterSpec(last, 0, BLOCK));
            // The IV, the padding and its length byte are dropped: 48 bytes with a padding length
            // of 11 leave 48 - 16 - 1 - 11 = 20.
            return len - BLOCK - 1 - (cipher.doFinal(last, BLOCK, BLOCK)[BLOCK - 1] & 0xFF);
        } catch (GeneralSecurityException e) {
            return len;
        }
    }

    /*
     * Decrypts the buffer's bytes in place: the plaintext is left from index
     * 0 to the limit.
     */
    void decrypt(ByteBuffer bb) throws BadPaddingException {
        if (cipher == null) {
            return;
        }
        int len = bb.limit();
        // Less than an IV plus one block, or a partial block, cannot be CBC output.
        if (len < 2 * BLOCK || len % BLOCK != 0) {
            throw new BadPaddingException("Bad record length " + len);
        }
        byte[] data = new byte[len];
        bb.get(0, data);
        byte[] plain;
        try {
            cipher.init(mode, key, new IvParameterSpec(data, 0, BLOCK));
            plain = cipher.doFinal(data, BLOCK, len - BLOCK);
        } catch (GeneralSecurityException e) {
            throw (BadPaddingException) new BadPaddingException(e.toString()).initCause(e);
        }
        int pad = plain[plain.length - 1] & 0xFF;
        if (pad >= plain.length) {
            throw new BadPaddingException("Bad padding length " + pad);
        }
        // The loop checks pad + 1 bytes, the length byte included: with 32 plaintext bytes and pad
        // 11, indices 20 to 31.
        for (int i = plain.length - 1 - pad; i < plain.length; i++) {
            if ((plain[i] & 0xFF) != pad) {
                throw new BadPaddingException("Bad padding");
            }
        }
        // The plaintext is written back from index 0 and the limit cut to its length, so the IV
        // and the padding no longer show.
        bb.put(0, plain, 0, plain.length - pad - 1);
        bb.limit(plain.length - pad - 1);
        bb.position(0);
    }
}
