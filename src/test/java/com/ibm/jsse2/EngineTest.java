/*
 * Exercises a handshaken pair of our engines at the buffer level: single, gathered and scattered
 * records, concatenated and split records, the largest record, too-small buffers, both close paths
 * and a tampered record. The constructor handshakes a fresh client and server through Peers. JUnit
 * builds a new instance for each test method, so each test starts from its own completed
 * handshake. The tests rely on this engine leaving both wrap and unwrap outputs flipped and ready
 * to read, unlike the JDK engine.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.ProtoSSLEngineResult.Status.BUFFER_OVERFLOW;
import static com.ibm.jsse2.ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW;
import static com.ibm.jsse2.ProtoSSLEngineResult.Status.CLOSED;
import static com.ibm.jsse2.ProtoSSLEngineResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class EngineTest {

    private final JsseSSLEngine client;
    private final JsseSSLEngine server;

    public EngineTest() throws Exception {
        client = Peers.engine(true, null, "server");
        server = Peers.engine(false, "server", "client");
        Peers.handshake(Peers.ours(client), Peers.ours(server));
    }

    private static ByteBuffer text(String s, boolean direct) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // flip returns the buffer ready to read, from 0 up to the text's byte length.
        return (direct ? ByteBuffer.allocateDirect(b.length) : ByteBuffer.allocate(b.length)).put(b).flip();
    }

    /**
     * Decoding reads each buffer from position to limit, so it sees an engine output's contents
     * only because the engine leaves those outputs flipped.
     */
    private static String text(ByteBuffer... buffers) {
        StringBuilder s = new StringBuilder();
        for (ByteBuffer b : buffers) {
            s.append(StandardCharsets.UTF_8.decode(b));
        }
        return s.toString();
    }

    /**
     * Wraps one string into a single record and checks that all of it was taken; the net buffer is
     * sized by getPacketBufferSize, so a short string cannot overflow it.
     */
    private ByteBuffer wrap(JsseSSLEngine engine, String s) throws SSLException {
        ByteBuffer net = ByteBuffer.allocate(engine.getPacketBufferSize());
        ProtoSSLEngineResult r = engine.wrap(text(s, false), net);
        assertEquals(OK, r.getStatus());
        // Comparing with String.length holds only for ASCII text, where each char is one UTF-8
        // byte.
        assertEquals(s.length(), r.bytesConsumed());
        // Since the output comes back flipped, its remaining bytes are exactly the record just
        // produced.
        assertEquals(net.remaining(), r.bytesProduced());
        return net;
    }

    @Test
    public void applicationDataInAllItsForms() throws Exception {
        ByteBuffer app = ByteBuffer.allocate(server.getApplicationBufferSize());
        ByteBuffer net = wrap(client, "one");
        ProtoSSLEngineResult r = server.unwrap(net, app);
        assertEquals(OK, r.getStatus());
        // The whole record is consumed, so net.limit equals the bytes taken, and the 3 plaintext
        // bytes land in app.
        assertEquals(net.limit(), r.bytesConsumed());
        assertEquals(3, r.bytesProduced());
        assertEquals("one", text(app));
        assertEquals("back", text(unwrap(client, wrap(server, "back"))));

        // gathered from heap and direct sources, a null among them; scattered into heap, then direct outputs
        for (boolean direct : new boolean[] { false, true }) {
            ByteBuffer[] nets = { ByteBuffer.allocate(4000) };
            r = client.wrap(new ByteBuffer[] { text("gat", false), null, text("hered", true) }, nets);
            // 3 bytes from the heap buffer plus 5 from the direct one make 8; the null entry is
            // passed over.
            assertEquals(8, r.bytesConsumed());
            ByteBuffer[] outs = { direct ? ByteBuffer.allocateDirect(3) : ByteBuffer.allocate(3),
                direct ? ByteBuffer.allocateDirect(100) : ByteBuffer.allocate(100) };
            r = server.unwrap(nets, outs);
            assertEquals(8, r.bytesProduced());
            // The 3-byte first output is filled and left flipped, so its 3 bytes stay readable
            // while the other 5 go to the second output.
            assertEquals(3, outs[0].remaining());
            assertEquals("gathered", text(outs));
        }

        // two records in one buffer, then one record in two halves
        ByteBuffer two = ByteBuffer.allocate(4000).put(wrap(client, "first")).put(wrap(client, "second")).flip();
        // Each unwrap takes exactly one record and leaves the buffer positioned at the start of
        // the next.
        assertEquals("first", text(unwrap(server, two)));
        assertEquals("second", text(unwrap(server, two)));
        ByteBuffer whole = wrap(client, "split");
        // Copies the first half of the record, rounded down, without moving whole's position.
        ByteBuffer half = ByteBuffer.allocate(4000).put(whole.duplicate().limit(whole.limit() / 2)).flip();
        r = server.unwrap(half, app.clear());
        assertEquals(BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(0, r.bytesConsumed());
        // Underflow leaves the source position at 0, so the partial record is kept for the next
        // try.
        assertEquals(0, half.position());
        // Puts half back into write mode after its data, so the second half is appended and the
        // buffer flipped for one more unwrap.
        half.position(half.limit()).limit(half.capacity());
        half.put(whole.position(whole.limit() / 2)).flip();
        assertEquals("split", text(unwrap(server, half)));

        // more than a record holds: a full record goes, and fits the application buffer size
        ByteBuffer large = ByteBuffer.allocate(20000);
        ByteBuffer fullRecord = ByteBuffer.allocate(client.getPacketBufferSize());
        // Only 16384 of the 20000 bytes, the most plaintext one record carries, are taken; the
        // other 3616 stay in large.
        assertEquals(16384, client.wrap(large, fullRecord).bytesConsumed());
        assertEquals(16384, server.unwrap(fullRecord, app.clear()).bytesProduced());

        // outputs too small: nothing consumed
        ByteBuffer src = text("overflow", false);
        // 10 bytes cannot hold a record carrying 8 bytes, so the result is overflow and src keeps
        // position 0.
        assertEquals(BUFFER_OVERFLOW, client.wrap(src, ByteBuffer.allocate(10)).getStatus());
        assertEquals(0, src.position());
        ByteBuffer record = wrap(client, "overflow");
        // A 2-byte output cannot take 8 plaintext bytes; the record stays unread, so the retry
        // with a full-size buffer below succeeds.
        assertEquals(BUFFER_OVERFLOW, server.unwrap(record, ByteBuffer.allocate(2)).getStatus());
        assertEquals(0, record.position());
        assertEquals("overflow", text(unwrap(server, record)));
    }

    private static ByteBuffer unwrap(JsseSSLEngine engine, ByteBuffer net) throws SSLException {
        ByteBuffer app = ByteBuffer.allocate(engine.getApplicationBufferSize());
        assertEquals(OK, engine.unwrap(net, app).getStatus());
        return app;
    }

    @Test
    public void closeOutboundSendsCloseNotify() throws Exception {
        client.closeOutbound();
        ByteBuffer[] none = { ByteBuffer.allocate(0) };
        // With only zero-capacity outputs there is no room for the close_notify, so wrap reports
        // overflow and the alert stays queued.
        assertEquals(BUFFER_OVERFLOW, client.wrap(none, none).getStatus());
        ByteBuffer net = ByteBuffer.allocate(client.getPacketBufferSize());
        ProtoSSLEngineResult r = client.wrap(ByteBuffer.allocate(0), net);
        assertEquals(CLOSED, r.getStatus());
        // The queued close_notify is written now, with the CLOSED status.
        assertTrue(r.bytesProduced() > 0);
        // Closing outbound on this engine ends its inbound side as well.
        assertTrue(client.isOutboundDone() && client.isInboundDone());
        // Reading the close_notify closes the server in both directions.
        assertEquals(CLOSED, server.unwrap(net, ByteBuffer.allocate(100)).getStatus());
        assertTrue(server.isOutboundDone() && server.isInboundDone());
    }

    @Test
    public void closeInboundSendsCloseNotify() throws Exception {
        // Closing inbound marks it done at once and still leaves a close_notify for the next wrap.
        server.closeInbound();
        assertTrue(server.isInboundDone());
        ByteBuffer net = ByteBuffer.allocate(server.getPacketBufferSize());
        assertEquals(CLOSED, server.wrap(ByteBuffer.allocate(0), net).getStatus());
        assertTrue(server.isOutboundDone());
        assertEquals(CLOSED, client.unwrap(net, ByteBuffer.allocate(100)).getStatus());
        assertTrue(client.isInboundDone());
    }

    /* A record changed in transit ends the receiver, whose alert ends the sender. */
    @Test
    public void changedRecordIsFatal() throws Exception {
        // under the IV the MAC fails; under the last block the padding fails
        for (int back : new int[] { 0, 17 }) {
            // Each round builds a fresh pair, since the failed pair is left closed.
            JsseSSLEngine c = Peers.engine(true, null, "server");
            JsseSSLEngine s = Peers.engine(false, "server", "client");
            Peers.handshake(Peers.ours(c), Peers.ours(s));
            ByteBuffer net = wrap(c, "tampered");
            // Offset 5 is the first byte after the 5-byte record header; in the other round the
            // byte 17 from the end is changed.
            int at = back == 0 ? 5 : net.limit() - back;
            // XOR with 0x80 flips the top bit of that single byte.
            net.put(at, (byte) (net.get(at) ^ 0x80));
            assertThrows(SSLException.class, () -> s.unwrap(net, ByteBuffer.allocate(1000)));
            assertFalse(s.getSession().isValid());
            ByteBuffer alert = ByteBuffer.allocate(s.getPacketBufferSize());
            // The failed engine still wraps an alert for its peer.
            assertTrue(s.wrap(ByteBuffer.allocate(0), alert).bytesProduced() > 0);
            assertThrows(SSLException.class, () -> c.unwrap(alert, ByteBuffer.allocate(1000)));
            assertTrue(c.isInboundDone());
        }
        JsseSSLEngine fresh = Peers.engine(true, null, "server");
        // Application data on an engine that has not handshaken is refused with
        // SSLProtocolException.
        assertThrows(SSLProtocolException.class, () -> fresh.wrap(text("early", false), ByteBuffer.allocate(1000)));
    }
}
