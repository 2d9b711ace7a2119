/*
 * Declares the contract for chain builders: subclasses supply the trusted certificates and
 * buildChain, which turns a presented chain, with partial chains and a cache key, into one
 * reaching a trusted certificate or throws CertificateException.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Builds a certificate chain up to a trusted certificate.
 */
public abstract class ChainBuilder {

    /* The kind of chain building this builder does. */
    final String variant;

    /* The date chains are validated at; null for now. */
    Date validationDate;

    ChainBuilder(String variant, String purpose) {
        this.variant = variant;
    }

    public abstract Collection getTrustedCertificates();

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection partialChains, Object cacheKey)
            throws CertificateException;
}
