/*
 * Turns a presented X.509 chain into a chain that ends at one of a fixed set of trusted
 * certificates, using the PKIX CertPathValidator and CertPathBuilder. Either constructor fills
 * trustedCerts and builderParams and then calls initialize(), which indexes the trusted
 * certificates by subject and creates the CertificateFactory. buildChain tries three routes in
 * order: cut the chain at its first trusted certificate and validate the part below it, validate
 * the whole chain when its last issuer is a trusted subject, or run the legacy check or a PKIX
 * build. Each route works on a clone of builderParams and returns its result through toChainArray,
 * which appends the trust anchor.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * This class implements a ChainBuilder based on a set of trusted certificates.
 * Chains are either validated or built with PKIX, using the trusted
 * certificates as trust anchors.
 */
public final class TrustedChainBuilder
        extends ChainBuilder {

    private static final boolean DEBUG = true;

    /*
     * Set of all trusted certificates.
     */
    private final Set trustedCerts;

    /*
     * PKIXParameters with parameters for building certificate chains from the
     * trust anchors.
     */
    private final PKIXBuilderParameters builderParams;

    /*
     * Length of the last chain handed to path validation. Set to -1 until a
     * chain has been validated.
     */
    private int certPathLength = -1;

    /*
     * Certificate map for faster building of chains. Maps subject
     * X500Principal to the corresponding trusted X509Certificate.
     */
    private Map certsBySubject;

    /*
     * CertificateFactory used to create CertPaths from X509Certificate chains.
     */
    private CertificateFactory certFactory;

    /*
     * When set, issuer signatures are verified directly and chains that do not
     * reach a trusted certificate are rejected instead of being built.
     */
    private boolean legacyMode = false;

    /**
     * Each certificate becomes a TrustAnchor without name constraints, and every element must be
     * an X509Certificate or the cast fails. A Set argument is stored as given rather than copied,
     * so later changes to it show in trustedCerts but not in the anchors built here.
     * PKIXBuilderParameters rejects an empty anchor set, which surfaces as a RuntimeException.
     */
    TrustedChainBuilder(String purpose, Collection trustedCerts) {
        super(strings[1], purpose);

        if (trustedCerts instanceof Set) {
            this.trustedCerts = (Set) trustedCerts;
        } else {
            this.trustedCerts = new HashSet(trustedCerts);
        }

        Set trustAnchors = new HashSet();
        for (Iterator i = trustedCerts.iterator(); i.hasNext();) {
            trustAnchors.add(new TrustAnchor(
                    (X509Certificate) i.next(), null));
        }
        try {
            builderParams = new PKIXBuilderParameters(trustAnchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[0] + e.toString(), e);
        }

        // Revocation checking is switched off only in this constructor. The PKIXBuilderParameters
        // constructor keeps whatever setting the caller chose.
        disableRevocation(purpose);
        initialize();
    }

    /**
     * Anchors given only as a name and key have no certificate, so they are skipped here. They
     * still take part in PKIX validation through params, but not in the direct trusted-certificate
     * checks in buildChain. params is kept without cloning, so later changes by the caller affect
     * this builder.
     */
    TrustedChainBuilder(String purpose, PKIXBuilderParameters params) {
        super(strings[1], purpose);

        trustedCerts = new HashSet();
        for (Iterator i = params.getTrustAnchors().iterator(); i.hasNext();) {
            TrustAnchor trustAnchor = (TrustAnchor) i.next();
            X509Certificate trustedCert = trustAnchor
                    .getTrustedCert();
            if (trustedCert != null) {
                trustedCerts.add(trustedCert);
            }
        }

        this.builderParams = params;
        initialize();
    }

    /**
     * Must run after trustedCerts is set. If two trusted certificates share a subject, the one met
     * later in iteration order replaces the earlier one in certsBySubject.
     */
    private void initialize() {
        certsBySubject = new HashMap();
        for (Iterator i = trustedCerts.iterator(); i.hasNext();) {
            X509Certificate trustedCert = (X509Certificate) i
                    .next();
            certsBySubject.put(trustedCert.getSubjectX500Principal(),
                    trustedCert);
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[2],
                    strings[6]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[5], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[4], e);
        }

        // legacyMode is decided once, by comparing the inherited variant with an entry of the
        // string table.
        legacyMode = variant.equals(strings[3]);
    }

    /**
     * Returns the trusted certificates.
     *
     * @return the trusted certificates
     */
    @Override
    public Collection getTrustedCertificates() {
        return this.trustedCerts;
    }

    /**
     * Returns the length of the last chain handed to path validation, or -1
     * if no chain has been validated yet.
     *
     * @return the length of the last validated chain
     */
    public int getCertPathLength() {
        return this.certPathLength;
    }

    private void disableRevocation(String purpose) {

        builderParams.setRevocationEnabled(false);
    }

    /**
     * Returns the PKIXBuilderParameters used for PKIX chain building and
     * validation.
     *
     * @return the PKIXBuilderParameters used for PKIX chain building and
     *         validation
     */
    public PKIXBuilderParameters getBuilderParameters() {
        return this.builderParams;
    }

    @Override
    X509Certificate[] buildChain(X509Certificate[] originalChain,
            Collection partialChains, Object cacheKey)
            throws CertificateException {

        // A null or empty chain is rejected before any index into it is used.
        if (originalChain == null || originalChain.length == 0) {
            throw new CertificateException(strings[12]);
        }

        // Scans from the end-entity certificate toward the root and stops at the first trusted
        // one. For example, with [leaf, intermediate, root] and the intermediate trusted, i is 1
        // and [leaf] is validated; toChainArray then appends the anchor, giving [leaf, anchor]. A
        // trusted end-entity certificate is returned alone without validation.
        for (int i = 0; i < originalChain.length; ++i) {

            if (trustedCerts.contains(originalChain[i])) {

                // Keep only the certificates below the trusted one.
                if (i == 0) {
                    return new X509Certificate[] { originalChain[0] };
                }

                X509Certificate[] resultChain = new X509Certificate[i];
                System.arraycopy(originalChain, 0, resultChain, 0, i);
                return validateChain(resultChain);
            }
        }

        // No certificate in the chain is trusted, so the last one is checked instead. If its
        // issuer is a trusted subject and it is not self-issued, the whole chain is validated with
        // PKIX.
        X509Certificate issuer = originalChain[originalChain.length - 1];
        X500Principal issuerName = issuer.getIssuerX500Principal();
        X500Principal subjectName = issuer.getSubjectX500Principal();

        if (certsBySubject.containsKey(issuerName)
                && !issuerName.equals(subjectName)) {
            X509Certificate trustedIssuer = (X509Certificate) certsBySubject
                    .get(issuerName);
            // Outside legacy mode, isIssuerValid returns true, so a matching issuer name is enough
            // to reach PKIX validation. In legacy mode, the certificate's signature must also
            // verify under the trusted issuer's key.
            if (isIssuerValid(trustedIssuer, issuer)) {
                return validateChain(originalChain);
            }
        }

        // Legacy mode never builds a path. For chains longer than one certificate, every
        // certificate except the last is validated with only the last certificate as anchor. The
        // exception below is then thrown on every route through this branch.
        if (legacyMode) {

            if (originalChain.length > 1) {
                X509Certificate[] newChain = new X509Certificate[originalChain.length - 1];
                System.arraycopy(originalChain, 0, newChain, 0,
                        newChain.length);

                PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams
                        .clone();
                try {
                    params
                            .setTrustAnchors(Collections
                                    .singleton(new TrustAnchor(
                                            originalChain[originalChain.length - 1],
                                            null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(newChain, params);
            }

            throw new CertificateValidationException(
                    CertificateValidationException.reason);
        }

        // Only reached outside legacy mode. partialChains may be null, and buildPath handles that
        // case.
        return buildPath(originalChain, partialChains);
    }

    /**
     * Any exception from verify counts as an invalid issuer, including a bad signature, a
     * mismatched key or a missing provider.
     */
    private boolean isIssuerValid(X509Certificate issuerCert,
            X509Certificate subjectCert) {
        if (legacyMode) {
            try {
                subjectCert.verify(issuerCert.getPublicKey());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * The array is one slot longer than the path. The path certificates fill the front, and the
     * last slot is overwritten with the anchor's certificate. For example, a two-certificate path
     * gives a three-element array with the anchor at index 2. An anchor without a certificate
     * causes an exception.
     */
    private static X509Certificate[] toChainArray(CertPath certPath,
            TrustAnchor trustAnchor) throws CertificateException {

        List pathCerts = certPath.getCertificates();
        X509Certificate[] certArray = new X509Certificate[1 + pathCerts.size()];
        pathCerts.toArray(certArray);

        X509Certificate trustAnchorCert = trustAnchor.getTrustedCert();
        if (trustAnchorCert != null) {
            certArray[certArray.length - 1] = trustAnchorCert;
        } else {
            throw new CertificateValidationException(strings[10]);
        }

        return certArray;
    }

    /**
     * When validationDate is null, the date already held in params is kept.
     */
    private void applyDate(PKIXBuilderParameters params) {
        if (validationDate != null) {
            params.setDate(validationDate);
        }
    }

    /**
     * Works on a clone so that applyDate and validation never change the shared builderParams.
     */
    private X509Certificate[] validateChain(X509Certificate[] originalChain)
            throws CertificateException {
        PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams
                .clone();
        return validatePath(originalChain, params);
    }

    private X509Certificate[] validatePath(X509Certificate[] originalChain,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);

            CertPathValidator validator = CertPathValidator.getInstance(
                    strings[1], strings[8]);
            CertPath certPath = certFactory.generateCertPath(Arrays
                    .asList(originalChain));
            // certPathLength is set before validate runs, so it records the chain's length even
            // when validation then fails.
            this.certPathLength = originalChain.length;

            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator
                    .validate(certPath, params);

            // The returned chain comes from the generated CertPath plus the anchor that PKIX
            // chose, not from the caller's array.
            return toChainArray(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // CertificateException is itself a GeneralSecurityException, so failures from
            // generateCertPath are wrapped here too, along with the validation failure.
            throw new CertificateValidationException(strings[11]
                    + e.toString(), e);
        }
    }

    /**
     * targets[0] is fixed as the path's end-entity certificate. All of targets, plus any
     * interCerts, are put into a collection CertStore so the builder can find intermediates among
     * them.
     */
    private X509Certificate[] buildPath(X509Certificate[] targets,
            Collection interCerts) throws CertificateException {
        try {
            PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams
                    .clone();

            applyDate(params);

            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(targets[0]);
            params.setTargetCertConstraints(selector);

            Collection certs = new ArrayList();
            certs.addAll(Arrays.asList(targets));
            if (interCerts != null) {
                certs.addAll(interCerts);
            }
            params.addCertStore(CertStore.getInstance(strings[7],
                    new CollectionCertStoreParameters(certs), strings[8]));
            CertPathBuilder builder = CertPathBuilder.getInstance(
                    strings[1], strings[8]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder
                    .build(params);
            // The builder chooses both the path and the anchor, so the result may differ in order
            // and content from targets.
            return toChainArray(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertificateValidationException(strings[9]
                    + e.toString(), e);
        }
    }

    /**
     * The table is filled once, when the class loads. Every other member reads its algorithm,
     * provider and message strings from it by index.
     */
    private static final String[] strings;
    static {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
                "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] c = encoded[index].toCharArray();
            int pos = 0;
            while (pos < c.length) {
                int mask;
                // The mask for each character depends on its position modulo 5, so it repeats
                // every five characters. For example, positions 1 and 6 both use the case 1 mask.
                switch (pos % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 12;
                    break;
                }
                c[pos] = (char) (c[pos] ^ mask);
                pos++;
            }
            // Each decoded entry is interned, so equal entries are the same String instance.
            decoded[index] = new String(c).intern();
        }
        strings = decoded;
    }
}
