/*
 * Decides whether a certificate may carry an extension given by OID, and allows it unless the
 * certificate names that OID among its critical extensions.
 */
package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * Checks the extensions a certificate carries.
 */
final class ExtensionChecker {

    private ExtensionChecker() {
    }

    /* Whether the certificate may carry the extension: only when it does not mark it critical. */
    static boolean isAllowed(X509Certificate cert, String oid) {
        Set<String> critical = cert.getCriticalExtensionOIDs();
        // A null set counts as no critical OIDs, so the extension is allowed;
        // getCriticalExtensionOIDs returns null when the certificate has no extensions.
        return critical == null || !critical.contains(oid);
    }
}
