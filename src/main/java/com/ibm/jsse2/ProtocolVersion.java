/*
 * Represents a version as its two wire bytes plus a packed value used for ordering comparisons.
 * Known versions are shared constants found by byte pair, or by name for TLS12 and SSL20_HELLO
 * only; unknown byte pairs still produce an instance, so the byte lookup never returns null.
 */
package com.ibm.jsse2;

/**
 * A protocol version as it stands in a record or hello: major and minor byte.
 */
final class ProtocolVersion {

    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0, 2, "SSLv2Hello");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(3, 3, "TLSv1.2");

    /* A record's version may be as low as TLS 1.0, as hellos are often sent. */
    static final ProtocolVersion MIN = TLS10;
    static final ProtocolVersion MAX = TLS12;
    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS12;

    final byte major;
    final byte minor;
    final int value;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        // Example: TLS12 3.3 gives 0x0303 = 771 and TLS10 3.1 gives 769, so a higher version
        // compares greater.
        this.value = (major << 8) | minor;
        this.name = name;
    }

    static ProtocolVersion valueOf(byte major, byte minor) {
        for (ProtocolVersion v : new ProtocolVersion[] { TLS12, TLS10, SSL20_HELLO }) {
            if (v.major == major && v.minor == minor) {
                return v;
            }
        }
        // The & 0xFF keeps value non-negative for bytes above 127; an unknown pair such as 3.2
        // becomes a new "Unknown-3.2" instance with value 770 that identity checks never match.
        return new ProtocolVersion(major & 0xFF, minor & 0xFF, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    /* The supported version of this name, or null. */
    static ProtocolVersion valueOf(String name) {
        return TLS12.name.equals(name) ? TLS12 : SSL20_HELLO.name.equals(name) ? SSL20_HELLO : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
