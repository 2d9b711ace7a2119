/*
 * Maps one-byte TLS alert descriptions to their names, and builds the SSLException that reports an
 * alert from a description byte and an optional message and cause.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Alert descriptions (RFC 5246, 7.2) and the exceptions that report them.
 */
final class Alerts {

    private Alerts() {
    }

    static String describe(byte description) {
        switch (description) {
            case 0: return "close_notify";
            case 10: return "unexpected_message";
            case 20: return "bad_record_mac";
            case 22: return "record_overflow";
            case 40: return "handshake_failure";
            case 42: return "bad_certificate";
            case 46: return "certificate_unknown";
            case 47: return "illegal_parameter";
            case 50: return "decode_error";
            case 51: return "decrypt_error";
            case 70: return "protocol_version";
            case 80: return "internal_error";
            case 100: return "no_renegotiation";
            // Unlisted values print unsigned, so a byte of -1 reads "alert 255".
            default: return "alert " + (description & 0xFF);
        }
    }

    static SSLException create(byte description, String message) {
        return create(description, null, message);
    }

    static SSLException create(byte description, Throwable cause, String message) {
        // With a null message the text is just the name, such as "decode_error".
        String text = describe(description) + (message == null ? "" : ": " + message);
        // Only handshake_failure (40) gives an SSLHandshakeException; every other description
        // gives a plain SSLException.
        SSLException e = description == 40 ? new SSLHandshakeException(text) : new SSLException(text);
        e.initCause(cause);
        return e;
    }
}
