/*
 * One-method source of pinned certificates, which may fail with CertificateException instead of
 * returning them.
 */
package pinning;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Supplies the certificates that a pinned request trusts, read at the time of each request.
 */
public interface CertificateProvider {
    Certificate[] getCertificates() throws CertificateException;
}
