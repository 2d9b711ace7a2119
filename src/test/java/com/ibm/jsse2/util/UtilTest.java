/*
 * Loads the server certificate from a PKCS12 resource on the test classpath and feeds it to
 * CertPurposeChecker and TrustedChainBuilder, checking which calls pass and which throw.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;

public class UtilTest {

    private static X509Certificate certificate() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = UtilTest.class.getResourceAsStream("/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        // A missing resource leaves the keystore empty and a missing alias gives null here, not an
        // exception, so either fault only shows up later in the tests.
        return (X509Certificate) ks.getCertificate("server");
    }

    /* With every validation-type name empty, only the empty type passes. */
    @Test
    public void purposeChecker() throws Exception {
        X509Certificate cert = certificate();
        CertPurposeChecker.create("server", "").checkPurpose(cert, "anything");
        assertThrows(CertificateException.class, () -> CertPurposeChecker.create("server", "tls").checkPurpose(cert, null));
    }

    /* The JDK refuses the empty certificate factory names: no builder can be made. */
    @Test
    public void noTrustedChainBuilderWithTheNamesEmpty() throws Exception {
        X509Certificate cert = certificate();
        // assertThrows accepts any RuntimeException subclass, so which failure the refused names
        // raise is left open.
        assertThrows(RuntimeException.class, () -> new TrustedChainBuilder("", Collections.singleton(cert)));
    }
}
