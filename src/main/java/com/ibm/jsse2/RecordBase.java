/*
 * Keeps one inbound record in a fixed array, with pos and end bounding the content not yet read.
 * read fills the array from a stream and sets type and window; a caller then decrypts, strips and
 * checks the MAC with checkMac, and consumes content through the read overloads, in that order,
 * since checkMac shortens end and reading advances pos. The SSLv2 path is open only while
 * formatVerified is false.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * One inbound record: read whole from a stream, then decrypted, its MAC
 * checked, and its content read. Before the first TLS record a server also
 * reads a ClientHello in SSLv2 form; its message is then the content.
 */
class RecordBase {

    /**
     * read(byte[], int, int) checks this for null before its plaintext dump.
     */
    static final Debug debug = Debug.getInstance("record");

    /* An SSLv2 error message: no cipher in common. */
    private static final byte[] V2_NO_CIPHER = { (byte) 0x80, 3, 0, 0, 1 };

    /* Set once a TLS record header has been read. */
    boolean formatVerified;

    /* True when the content is an SSLv2 ClientHello message. */
    boolean v2Hello;

    /**
     * Holds the 5-byte header plus 18432 fragment bytes, 18437 in all; read rejects any record
     * whose total length is larger.
     */
    private final byte[] buf = new byte[5 + 16384 + 2048];
    private byte contentType;
    private int pos;
    private int end;
    private boolean plaintext;
    /* The cipher the last record was decrypted with: the one application data comes under. */
    private CipherEngine readCipher = CipherEngine.NULL;

    byte getContentType() {
        return contentType;
    }

    /* Whether the content is now read out as application data. */
    void setPlaintext(boolean plaintext) {
        this.plaintext = plaintext;
    }

    /**
     * Only reads the record; decryption needs a later decrypt or decryptWith call.
     */
    void decryptRecord(InputStream in, OutputStream out) throws IOException {
        read(in, out);
    }

    /*
     * Reads one whole record. One that is not all there yet throws
     * SSLException caused by BufferUnderflowException.
     */
    void read(InputStream in, OutputStream out) throws IOException {
        readFully(in, 0, 5);
        int length;
        // The SSLv2 form is recognised by the top bit of the first byte, and only until a TLS
        // header has set formatVerified.
        if (!formatVerified && (buf[0] & 0x80) != 0) {
            // Total length is the low 15 bits of the first two bytes plus their 2 header bytes:
            // 0x80 0x2E gives 46 + 2 = 48.
            length = ((buf[0] & 0x7F) << 8 | (buf[1] & 0xFF)) + 2;
            // buf[2] is the first message byte; any value but 1 gets the V2_NO_CIPHER reply
            // written to out before the exception.
            if (buf[2] != 1) {
                sendRecord(out, V2_NO_CIPHER, 0, V2_NO_CIPHER.length);
                throw new SSLException("Unsupported SSLv2 message " + buf[2]);
            }
            contentType = 22;
            pos = 2;
            v2Hello = true;
        } else {
            ProtocolVersion version = ProtocolVersion.valueOf(buf[1], buf[2]);
            // Accepts types 20 to 23 and versions from TLS10's 769 up with major at most 3: 3.0
            // (768) fails, while the unknown 3.2 (770) passes.
            if (buf[0] < 20 || buf[0] > 23 || version.value < ProtocolVersion.MIN.value
                    || version.major > ProtocolVersion.MAX.major) {
                throw new SSLException("Unsupported record: type " + buf[0] + ", " + version);
            }
            length = ((buf[3] & 0xFF) << 8 | (buf[4] & 0xFF)) + 5;
            contentType = buf[0];
            pos = 5;
            v2Hello = false;
            formatVerified = true;
        }
        if (length > buf.length) {
            throw new SSLException("Record too long: " + length);
        }
        readFully(in, 5, length - 5);
        end = length;
    }

    /**
     * Checks available() before reading, so a short stream throws without consuming this part;
     * otherwise it loops over partial reads until len bytes arrive, and end of stream throws
     * EOFException.
     */
    private void readFully(InputStream in, int off, int len) throws IOException {
        if (in.available() < len) {
            throw (SSLException) new SSLException("Incomplete record").initCause(new BufferUnderflowException());
        }
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    /* Whether application data, once decrypted and less its MAC, would not fit in what is available. */
    boolean isOverflow(int available, MacSpec macSpec) {
        // Only application data can overflow; the size comes from readCipher before decrypting.
        // Example: a fragment decrypting to 1056 bytes with a 32-byte MAC needs available of at
        // least 1024.
        return contentType == 23
                && readCipher.getDecryptedSize(ByteBuffer.wrap(buf, pos, end - pos).slice()) - macSpec.getSize() > available;
    }

    void decryptWith(CipherEngine cipher) throws BadPaddingException {
        readCipher = cipher;
        decrypt(cipher);
    }

    void decrypt(CipherEngine cipher) throws BadPaddingException {
        // The slice puts the fragment at index 0 for the cipher; its limit after decrypting
        // becomes the new content length.
        ByteBuffer fragment = ByteBuffer.wrap(buf, pos, end - pos).slice();
        cipher.decrypt(fragment);
        end = pos + fragment.limit();
    }

    /* Checks the MAC at the end of the content and takes it off. */
    boolean checkMac(MacSpec macSpec) {
        int size = macSpec.getSize();
        if (size == 0) {
            return true;
        }
        if (end - pos < size) {
            return false;
        }
        // end moves first so the MAC covers only the content, and the MAC bytes stay outside the
        // content even on a mismatch. Each call advances macSpec's sequence.
        end -= size;
        byte[] mac = macSpec.compute(contentType, buf, pos, end - pos);
        return MessageDigest.isEqual(mac, Arrays.copyOfRange(buf, end, end + size));
    }

    int available() {
        return end - pos;
    }

    int read() {
        return pos < end ? buf[pos++] & 0xFF : -1;
    }

    int read(byte[] b, int off, int len) {
        // Copies at most what remains and returns 0, not -1, when nothing is left.
        int n = Math.min(len, end - pos);
        // The dump goes to System.out only when plaintext is set and the plaintext debug option is
        // on.
        if (plaintext && debug != null && Debug.isOn("plaintext")) {
            try {
                new HexDumpEncoder().encodeBuffer(ByteBuffer.wrap(buf, pos, n), System.out);
            } catch (IOException ignored) {
            }
        }
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    void sendRecord(OutputStream out, byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    static String contentName(byte type) {
        switch (type) {
            case 20: return "ChangeCipherSpec";
            case 21: return "Alert";
            case 22: return "Handshake";
            case 23: return "Application Data";
            default: return "contentType = " + type;
        }
    }
}
