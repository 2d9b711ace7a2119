/*
 * Holds a validated copy of protocol names; construction throws IllegalArgumentException for any
 * name ProtocolVersion.valueOf(String) does not know, so only "TLSv1.2" and "SSLv2Hello" pass and
 * even "TLSv1" is refused. Getters return copies.
 */
package com.ibm.jsse2;

/**
 * A list of protocol names, each one supported.
 */
final class ProtocolList {

    private static final ProtocolList SUPPORTED = new ProtocolList(new String[] { "TLSv1.2", "SSLv2Hello" });

    private final String[] names;

    ProtocolList(String[] names) {
        for (String name : names) {
            if (ProtocolVersion.valueOf(name) == null) {
                throw new IllegalArgumentException("Unsupported protocol: " + name);
            }
        }
        this.names = names.clone();
    }

    static ProtocolList supported() {
        return SUPPORTED;
    }

    String[] getNames() {
        return names.clone();
    }

    /**
     * Matches by identity, which works because valueOf returns the shared constants; an empty list
     * contains nothing.
     */
    boolean contains(ProtocolVersion version) {
        for (String name : names) {
            if (ProtocolVersion.valueOf(name) == version) {
                return true;
            }
        }
        return false;
    }
}
