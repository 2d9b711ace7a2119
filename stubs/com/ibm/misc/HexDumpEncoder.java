/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder, which no package registry serves:
 * a plain hex dump for debug output, with only the members this project calls.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        dump(bytes, bytes.length, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = in.readAllBytes();
        dump(bytes, bytes.length, out);
    }

    /* Sixteen bytes a line: the offset, then each byte in hex. */
    private static void dump(byte[] bytes, int length, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i % 16 == 0) {
                text.append(String.format("%04X:", i));
            }
            text.append(String.format(" %02X", bytes[i] & 0xFF));
            if (i % 16 == 15 || i == length - 1) {
                text.append('\n');
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
