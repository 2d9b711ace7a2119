/*
 * Checks whether an X.509 certificate suits the validation type fixed when the checker is created.
 * checkPurpose picks one of four checks from that type string, and each check follows the same
 * pattern. It tests a KeyUsage bit, then the extended key usage OIDs, sometimes asks
 * ExtensionChecker, then removes the critical extension OIDs it recognizes and rejects the
 * certificate if any remain. One validation type returns without any checks, and an unknown type
 * throws. All string constants are built once in the static initializer by passing each literal
 * through prepare and then unscramble.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertPurposeChecker {

	/**
	 * OID strings matched against extended key usage lists, removed from the critical set or
	 * passed to ExtensionChecker.isAllowed; each is assigned once in the static initializer.
	 */
	private static final String keyUsageOidA;
	private static final String serverAuthOid;
	private static final String codeSigningOid;
	private static final String emailProtectionOid;
	private static final String timeStampingOid;
	private static final String anyPurposeOid;
	private static final String ocspSigningOid;
	private static final String clientAuthOid;
	private static final String keyUsageOidI;
	private static final String keyUsageOidJ;
	private static final String keyUsageOidK;
	/**
	 * Indexes into the array returned by getKeyUsage, so index 2 reads the third flag.
	 */
	private static final int digitalSignatureBit = 0;
	private static final int keyEnciphermentBit = 2;
	private static final int keyAgreementBit = 4;

	// These purposes require the digitalSignature key usage bit.
	private static final Collection<String> signingOnlyPurposes;

	// These purposes require the keyEncipherment key usage bit.
	private static final Collection<String> encryptionPurposes;

	// These purposes require the keyAgreement key usage bit.
	private static final Collection<String> keyAgreementPurposes;

	/**
	 * Compared with equals against decodedStrings entries in checkPurpose and
	 * checkClientCertificate, so it selects the checks applied.
	 */
	private final String validationType;
	private final String description;

	/**
	 * Code reads these by position only, so reordering the initializer list changes which type,
	 * OID or message every index means.
	 */
	private static final String[] decodedStrings;

	// The string constants are stored encrypted and decoded when the class is loaded.
	static {
		codeSigningOid = unscramble(prepare(""));
		anyPurposeOid = unscramble(prepare(""));
		keyUsageOidK = unscramble(prepare(""));
		emailProtectionOid = unscramble(prepare(""));
		keyUsageOidJ = unscramble(prepare(""));
		ocspSigningOid = unscramble(prepare(""));
		clientAuthOid = unscramble(prepare(""));
		timeStampingOid = unscramble(prepare(""));
		serverAuthOid = unscramble(prepare(""));
		keyUsageOidA = unscramble(prepare(""));
		keyUsageOidI = unscramble(prepare(""));
		decodedStrings = new String[] {
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare(""))
		};
		// Fixed-size lists used only through contains when checkEkuPurpose classifies a purpose.
		signingOnlyPurposes = Arrays.asList(
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare(""))
		);
		encryptionPurposes = Arrays.asList(
			unscramble(prepare(""))
		);
		keyAgreementPurposes = Arrays.asList(
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare("")),
			unscramble(prepare(""))
		);
	}

	/**
	 * Instances come only from create, which passes its second argument through as the validation
	 * type.
	 */
	private CertPurposeChecker(String description, String validationType) {
		this.description = description;
		this.validationType = validationType;
	}

	static CertPurposeChecker create(String description, String jsseUsage) {
		return new CertPurposeChecker(description, jsseUsage);
	}

	// Checks that the given certificate fits this validation type.
	void checkPurpose(X509Certificate certificate, Object purpose) throws CertificateException {
		// This type accepts any certificate without checking it.
		if (validationType.equals(decodedStrings[13])) {
			return;
		}
		if (validationType.equals(decodedStrings[11])) {
			// Only this path reads purpose, and the cast throws ClassCastException if a non-String
			// is passed.
			checkEkuPurpose(certificate, (String)purpose);
		} else if (validationType.equals(decodedStrings[9])) {
			checkSigningCertificate(certificate);
		} else if (validationType.equals(decodedStrings[7])) {
			checkClientCertificate(certificate);
		} else if (validationType.equals(decodedStrings[6])) {
			checkClientCertificate(certificate);
		} else if (validationType.equals(decodedStrings[12])) {
			checkClientCertificate(certificate);
		} else {
			// Any type not matched above or here raises a CertificateException whose message ends
			// with the rejected type.
			if (!validationType.equals(decodedStrings[10])) {
				throw new CertificateException(decodedStrings[8] + validationType);
			}
			checkTimestampCertificate(certificate);
		}
	}

	/**
	 * Callers remove entries from the returned set, and an empty set stands in when the
	 * certificate reports none, so the removals and the final emptiness test still run.
	 */
	private Set<String> getCriticalExtensionOIDs(X509Certificate cert) {
		Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		if (criticalExtensions == null) {
			return Collections.emptySet();
		} else {
			return criticalExtensions;
		}
	}

	/**
	 * Must run last in each check, after that check has removed every OID it recognizes; anything
	 * left is a critical extension no check accounted for, and the message lists it.
	 */
	private void removeAllowedExtensions(Set<String> criticalExtensions) throws CertificateException {
		criticalExtensions.remove(decodedStrings[0]);
		if (!criticalExtensions.isEmpty()) {
			throw new CertificateException("Unsupported critical extensions: " + criticalExtensions);
		}
	}

	// Check whether the EKU extension of the certificate contains the OID or
	// the any-purpose OID. A certificate without the EKU extension passes.
	private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> criticalExtensions, String oid) throws CertificateException {
		List<String> extendedKeyUsage = cert.getExtendedKeyUsage();

		if (extendedKeyUsage == null) {
			return true;
		}

		// For example, an extended key usage list holding only anyPurposeOid passes for every
		// requested OID.
		return (extendedKeyUsage.contains(oid) || extendedKeyUsage.contains(anyPurposeOid));

	}

	// Tests the value of one bit in the KeyUsage extension. A certificate
	// without the KeyUsage extension passes.
	private boolean hasKeyUsageBit(X509Certificate cert, int bit) throws CertificateException {
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage == null) {
			return true;
		}
		// The length guard turns a short array into a failure, so with 3 flags a request for bit 4
		// returns false instead of throwing.
		return ((keyUsage.length > bit) && keyUsage[bit]);
	}

	/**
	 * Order of rejection is the digitalSignature bit, then codeSigningOid in the extended key
	 * usage, then ExtensionChecker with keyUsageOidI.
	 */
	private void checkSigningCertificate(X509Certificate cert) throws CertificateException {
		Set<String> criticalExtensions = getCriticalExtensionOIDs(cert);

		// If present, then digitalSignature must be set.
		if (!hasKeyUsageBit(cert, digitalSignatureBit)) {
			throw new CertificateValidationException(decodedStrings[3], CertificateValidationException.REASON, cert);
		}

		if (!hasExtendedKeyUsage(cert, criticalExtensions, codeSigningOid)) {
			throw new CertificateValidationException(decodedStrings[16], CertificateValidationException.REASON, cert);
		}

		if (!ExtensionChecker.isAllowed(cert, keyUsageOidI)) {
			throw new CertificateValidationException(decodedStrings[17], CertificateValidationException.REASON, cert);
		}

		// These are the critical extensions a signing certificate may carry; removing them lets
		// removeAllowedExtensions reject only the rest.
		criticalExtensions.remove(decodedStrings[1]);
		criticalExtensions.remove(keyUsageOidA);
		criticalExtensions.remove(decodedStrings[4]);

		removeAllowedExtensions(criticalExtensions);
	}

	private void checkEkuPurpose(X509Certificate cert, String purpose) throws CertificateException {
		Set<String> criticalExtensions = getCriticalExtensionOIDs(cert);

		// Each known purpose needs its key usage bit; unknown purposes are rejected.
		if (encryptionPurposes.contains(purpose)) {
			if (!hasKeyUsageBit(cert, keyEnciphermentBit)) {
				throw new CertificateValidationException(decodedStrings[20], CertificateValidationException.REASON, cert);
			}
		} else if (signingOnlyPurposes.contains(purpose)) {
			if (!hasKeyUsageBit(cert, digitalSignatureBit)) {
				throw new CertificateValidationException(decodedStrings[3], CertificateValidationException.REASON, cert);
			}
		} else if (keyAgreementPurposes.contains(purpose)) {
			if (!hasKeyUsageBit(cert, keyAgreementBit)) {
				throw new CertificateValidationException(decodedStrings[19], CertificateValidationException.REASON, cert);
			}
		} else {
			throw new CertificateException(decodedStrings[18] + purpose);
		}

		// The EKU must allow at least one of these OIDs.
		if (!hasExtendedKeyUsage(cert, criticalExtensions, serverAuthOid) &&
		    !hasExtendedKeyUsage(cert, criticalExtensions, clientAuthOid) &&
		    !hasExtendedKeyUsage(cert, criticalExtensions, ocspSigningOid)) {
			throw new CertificateValidationException(decodedStrings[22], CertificateValidationException.REASON, cert);
		}

		if (!ExtensionChecker.isAllowed(cert, keyUsageOidJ)) {
			throw new CertificateValidationException(decodedStrings[21], CertificateValidationException.REASON, cert);
		}

		criticalExtensions.remove(decodedStrings[1]);
		criticalExtensions.remove(keyUsageOidA);
		criticalExtensions.remove(decodedStrings[4]);

		removeAllowedExtensions(criticalExtensions);
	}

	/**
	 * Shared by three validation types, which differ only in the ExtensionChecker step below.
	 */
	private void checkClientCertificate(X509Certificate cert) throws CertificateException {
		Set<String> criticalExtensions = getCriticalExtensionOIDs(cert);

		if (!hasKeyUsageBit(cert, digitalSignatureBit)) {
			throw new CertificateValidationException(decodedStrings[3], CertificateValidationException.REASON, cert);
		}

		if (!hasExtendedKeyUsage(cert, criticalExtensions, emailProtectionOid)) {
			throw new CertificateValidationException(decodedStrings[2], CertificateValidationException.REASON, cert);
		}

		// One of the three validation types skips this extension check.
		if (!validationType.equals(decodedStrings[6])) {
			if (!ExtensionChecker.isAllowed(cert, keyUsageOidK)) {
				throw new CertificateValidationException(decodedStrings[5], CertificateValidationException.REASON, cert);
			}
			// The type that skips this block keeps decodedStrings[4] in the set, so a certificate
			// marking that extension critical is rejected for that type.
			criticalExtensions.remove(decodedStrings[4]);
		}

		criticalExtensions.remove(decodedStrings[1]);
		criticalExtensions.remove(keyUsageOidA);

		removeAllowedExtensions(criticalExtensions);
	}

	/**
	 * Same key usage test as the other checks, but the extended key usage extension is mandatory
	 * here.
	 */
	private void checkTimestampCertificate(X509Certificate cert) throws CertificateException {
		Set<String> criticalExtensions = getCriticalExtensionOIDs(cert);

		if (!hasKeyUsageBit(cert, digitalSignatureBit)) {
			throw new CertificateValidationException(decodedStrings[3], CertificateValidationException.REASON, cert);
		}

		// The EKU extension must be present
		List<String> eku = cert.getExtendedKeyUsage();
		// Needed because hasExtendedKeyUsage treats a missing extension as a pass.
		if (eku == null) {
			throw new CertificateValidationException(decodedStrings[15], CertificateValidationException.REASON, cert);
		}

		if (!hasExtendedKeyUsage(cert, criticalExtensions, timeStampingOid)) {
			throw new CertificateValidationException(decodedStrings[14], CertificateValidationException.REASON, cert);
		}

		// Unlike the other checks, decodedStrings[4] is not removed here, so a critical extension
		// with that OID fails this check.
		criticalExtensions.remove(decodedStrings[1]);
		criticalExtensions.remove(keyUsageOidA);

		removeAllowedExtensions(criticalExtensions);
	}

	// First decoding step: a single character is xored with 4, other input is left as is.
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			// Every input returns on the first pass: any length other than 1 returns unchanged
			// here, including empty input, and length 1 leaves the loop to be flipped below.
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		// For example, the single character 'a' (97) becomes 'e' (101).
		chars[0] ^= 4;
		return chars;
	}

	// Second decoding step: xors each character with a repeating five-value key.
	private static String unscramble(char[] chars) {
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			// The key repeats every five characters, so index 7 uses key 57 and index 10 uses key
			// 25 again.
			switch (index % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 4;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		// Interned so equal decoded constants share one instance, though the comparisons in this
		// class still use equals.
		return new String(chars).intern();
	}
}
