package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.compat.ByteBufferInputStream;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

import org.junit.Test;

public class RecordTest {

    private final SecureRandom random = new SecureRandom();
    private final byte[] macKey = new byte[32];
    private final byte[] key = new byte[16];
    private final MacSpec writeMac;
    private final MacSpec readMac;
    private final CipherEngine encrypt;
    private final CipherEngine decrypt;

    public RecordTest() throws Exception {
        random.nextBytes(macKey);
        random.nextBytes(key);
        writeMac = new MacSpec("HmacSHA256", macKey);
        readMac = new MacSpec("HmacSHA256", macKey);
        encrypt = new CipherEngine(Cipher.ENCRYPT_MODE, key, random);
        decrypt = new CipherEngine(Cipher.DECRYPT_MODE, key, random);
    }

    /* One record as OutputRecord writes it: MAC, encryption, then copied out. */
    private ByteBuffer record(byte type, String text) throws Exception {
        OutputRecord record = new OutputRecord(type);
        record.write(text.getBytes(StandardCharsets.UTF_8));
        record.writeMac(writeMac);
        record.encryptRecord(encrypt);
        ByteBuffer out = ByteBuffer.allocate(18432);
        record.copyTo(new ByteBuffer[] { out });
        return out;
    }

    @Test
    public void parseHeaderLength() throws Exception {
        InputRecord in = new InputRecord(null);
        assertEquals(-1, in.parseHeaderLength(ByteBuffer.wrap(new byte[] { 22, 3, 3, 0 })));
        assertEquals(0x2e + 2, in.parseHeaderLength(ByteBuffer.wrap(new byte[] { (byte) 0x80, 0x2e, 1, 3, 3 })));
        assertThrows(SSLException.class, () -> in.parseHeaderLength(ByteBuffer.wrap(new byte[] { 23, 3, 3, 0, 1 })));
        assertThrows(SSLException.class, () -> in.parseHeaderLength(ByteBuffer.wrap(new byte[] { 22, 3, 0, 0, 1 })));
        assertEquals(0x105 + 5, in.parseHeaderLength(ByteBuffer.wrap(new byte[] { 22, 3, 3, 1, 5 })));
    }

    @Test
    public void recordsWrittenAreReadBack() throws Exception {
        JsseSSLEngine engine = Peers.engine(false, "server", "client");
        InputRecord in = new InputRecord(engine);
        // a record sent from the middle of a buffer sends those bytes
        in.sendRecord(null, new byte[] { 1, 2, 3, 4 }, 2, 2);
        assertArrayEquals(new byte[] { 3, 4 }, engine.writer.toByteArray());
        ByteBuffer alert = record((byte) 21, "\u0001\u0000");
        assertEquals(0, in.readRecord(alert).remaining());
        assertEquals(21, in.getContentType());
        in.decryptRecord(decrypt, alert);
        assertTrue(in.verifyMac(readMac, alert));
        assertEquals(1, in.read());
        assertEquals(0, in.read());

        ByteBuffer data = record((byte) 23, "application data");
        ByteBuffer plain = in.decryptRecord(decrypt, in.readRecord(data));
        assertTrue(in.verifyMac(readMac, plain));
        assertEquals("application data", StandardCharsets.UTF_8.decode(plain).toString());
        assertFalse(data.hasRemaining());
    }

    @Test
    public void changedBytesAreCaught() throws Exception {
        InputRecord in = new InputRecord(null);
        in.formatVerified = true;
        // a changed IV changes the plaintext: the MAC no longer matches
        ByteBuffer data = record((byte) 23, "secret");
        data.put(5, (byte) (data.get(5) ^ 1));
        assertFalse(in.verifyMac(readMac, in.decryptRecord(decrypt, in.readRecord(data))));
        // a change under the padding length byte breaks the padding
        ByteBuffer padded = record((byte) 23, "secret");
        int last = padded.limit() - 17;
        padded.put(last, (byte) (padded.get(last) ^ 0x80));
        ByteBuffer fragment = in.readRecord(padded);
        assertThrows(BadPaddingException.class, () -> in.decryptRecord(decrypt, fragment));
    }

    @Test
    public void incompleteRecordUnderflows() throws Exception {
        ByteBuffer data = record((byte) 23, "half of this record");
        data.limit(data.limit() / 2);
        SSLException e = assertThrows(SSLException.class,
                () -> new RecordBase().decryptRecord(new ByteBufferInputStream(data), null));
        assertTrue(e.getCause() instanceof BufferUnderflowException);
    }

    @Test
    public void byteArray() {
        ByteArray id = new ByteArray(true, random);
        assertEquals(32, id.length());
        assertNotEquals(id, new ByteArray(true, random));
        ByteArray a = new ByteArray(new byte[] { 1, (byte) 200 });
        assertEquals(a, new ByteArray(new byte[] { 1, (byte) 200 }));
        assertEquals(a.hashCode(), new ByteArray(new byte[] { 1, (byte) 200 }).hashCode());
        assertNotEquals(a, new ByteArray(new byte[] { 1, 2 }));
        assertEquals("{1200}", a.toString());
    }
}
