/*
 * Picks the first X509 key manager and the first X509 trust manager from the arrays a context is
 * set up with, and keeps them with the SecureRandom for every engine made from this context.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * What the engines of one context share: the key and trust managers and the
 * SecureRandom the caller hands in, as SSLContext.init takes them, and the
 * protocols enabled by default.
 */
final class ConnectionContext {

    /**
     * Only TLSv1.2 is enabled by default.
     */
    final String[] protocols = { "TLSv1.2" };
    final X509KeyManager keyManager;
    final X509TrustManager trustManager;
    final SecureRandom random;

    /* The first X509 manager of each array is used; either array may be null. */
    ConnectionContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
        this.keyManager = (X509KeyManager) first(keyManagers, X509KeyManager.class);
        this.trustManager = (X509TrustManager) first(trustManagers, X509TrustManager.class);
        this.random = random;
    }

    private static Object first(Object[] managers, Class<?> type) {
        // A null array, or one with no manager of the type, leaves that field null.
        for (int i = 0; managers != null && i < managers.length; i++) {
            if (type.isInstance(managers[i])) {
                return managers[i];
            }
        }
        return null;
    }

    /* An engine has no socket. */
    Socket getSocket() {
        return null;
    }
}
