/*
 * Wraps one array of certificates as a CertificateProvider, and getCertificates returns that same
 * array reference exactly as the package-private constructor stored it.
 */
package com.zennovo.capacitor.dynamiccertpinning;

import java.security.cert.Certificate;

import pinning.CertificateProvider;

public final class PinnedCertificates implements CertificateProvider {
    final Certificate[] certificates;

    PinnedCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    @Override // CertificateProvider
    public Certificate[] getCertificates() {
        return certificates;
    }
}
