/*
 * Fills a new 32-byte array once from the given SecureRandom.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * Thirty-two random bytes.
 */
final class RandomBytes {

    final byte[] bytes = new byte[32];

    RandomBytes(SecureRandom random) {
        random.nextBytes(bytes);
    }
}
