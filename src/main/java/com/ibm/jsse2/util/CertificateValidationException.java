/*
 * Carries certificate validation failures as CertificateException, with one constructor folding a
 * reason code and the subject into the message.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate or chain that failed validation.
 */
public class CertificateValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /* The message of a chain that reaches no trusted certificate. */
    static final String reason = "No trusted certificate found";

    /* The reason code of a certificate whose use is not allowed. */
    static final int REASON = 1;

    CertificateValidationException(String message) {
        super(message);
    }

    CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /* Names the reason code and the certificate's subject in the message. */
    CertificateValidationException(String message, int reasonCode, X509Certificate certificate) {
        // Example: message "Rejected" with REASON and a certificate for CN=x gives "Rejected
        // (reason 1, CN=x)"; a null certificate throws NullPointerException.
        super(message + " (reason " + reasonCode + ", " + certificate.getSubjectX500Principal() + ")");
    }
}
