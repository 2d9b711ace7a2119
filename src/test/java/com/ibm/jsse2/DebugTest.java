/*
 * Turns on full debug tracing through a system property, then runs a handshake and one data record
 * between two of our engines while standard output is captured. It then checks that the trace
 * contains a given hex dump line. The property is set in a static initializer, so it is in place
 * before any engine is created in this JVM.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/* Runs in a JVM of its own (see pom.xml): Debug reads its property once. */
public class DebugTest {

    static {
        System.setProperty("com.ibm.jsse2.debug", "all");
    }

    @Test
    public void handshakeCompletesAndTraces() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Autoflush makes every trace line reach the buffer before the buffer is read.
        System.setOut(new PrintStream(trace, true));
        try {
            Peers client = Peers.ours(Peers.engine(true, null, "server"));
            Peers server = Peers.ours(Peers.engine(false, "server", "client"));
            Peers.handshake(client, server);
            client.send(server, "traced");
            assertEquals("traced", server.receive(client));
        } finally {
            // Restoring in finally keeps a failed handshake from leaving System.out redirected for
            // later output.
            System.setOut(out);
        }
        // This is checked after System.out is restored, so a failure message prints normally.
        assertTrue(trace.toString().contains("0000: 74 72 61 63 65 64"));
    }
}
