/*
 * Knows two suites, RSA key exchange with AES-128-CBC, and maps each name to its two-byte id
 * through the parallel NAMES and IDS arrays. One shared list of all of them is built on first use
 * under the class lock and serves as the default.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/**
 * A list of cipher suite names, each one supported. The suites are RSA key
 * exchange with AES-128-CBC; their MAC is named by the end of the name.
 */
final class CipherSuiteList {

    private static final String[] NAMES = { "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA" };
    private static final int[] IDS = { 0x003C, 0x002F };

    private static CipherSuiteList supported;

    private final String[] names;

    /**
     * Any unknown name makes the constructor throw, so an instance never holds a suite that id
     * cannot map.
     */
    CipherSuiteList(String[] names) {
        for (String name : names) {
            if (id(name) < 0) {
                throw new IllegalArgumentException("Unsupported cipher suite: " + name);
            }
        }
        // The array is cloned here and again in names(), so callers can never change a list's
        // contents.
        this.names = names.clone();
    }

    static synchronized void init() {
        if (supported == null) {
            supported = new CipherSuiteList(NAMES);
        }
    }

    static synchronized CipherSuiteList supported() {
        init();
        return supported;
    }

    static CipherSuiteList getDefault() {
        return supported();
    }

    String[] names() {
        return names.clone();
    }

    boolean contains(String name) {
        return Arrays.asList(names).contains(name);
    }

    /* The suite's two-byte id, or -1 for an unknown name. */
    static int id(String name) {
        int i = Arrays.asList(NAMES).indexOf(name);
        return i < 0 ? -1 : IDS[i];
    }

    /* The suite's name, or null for an unknown id. */
    static String name(int id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) {
                return NAMES[i];
            }
        }
        return null;
    }
}
