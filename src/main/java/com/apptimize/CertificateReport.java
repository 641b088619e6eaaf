/*
 * Builds a one-line description of an X.509 certificate from its subject, issuer and SHA-256
 * fingerprint; the constructor computes all three once and toString prints them.
 */
package com.apptimize;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Report text for a signing certificate that is not the SDK's trusted one.
 */
class CertificateReport {
    static final String TAG = CertificateReport.class.getSimpleName();
    private final String subject;
    private final String issuer;
    private final String fingerprint;

    CertificateReport(X509Certificate certificate) {
        subject = certificate.getSubjectX500Principal().getName();
        issuer = certificate.getIssuerX500Principal().getName();
        String sha256 = null;
        try {
            StringBuilder hex = new StringBuilder();
            // Hashes the DER encoding and writes each byte as two lowercase hex digits, which
            // gives 64 characters; for example, 0x0a becomes "0a".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                hex.append(String.format("%02x", b));
            }
            sha256 = hex.toString();
        } catch (Exception e) {
            ApptimizeLogger.warning(TAG, subject, e);
        }
        fingerprint = sha256;
    }

    @Override
    public String toString() {
        return "subject=" + subject + " issuer=" + issuer + " sha256=" + fingerprint;
    }
}
