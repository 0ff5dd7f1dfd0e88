/*
 * Abstracts where the one trust list lives, with load, save and clear as its only operations.
 */
package truststore;

import java.security.cert.CertificateException;

import trustlist.TrustList;

/**
 * Keeps the one current trust list.
 */
public interface TrustListStorage {
    /**
     * The stored trust list, or null when none is stored.
     */
    TrustList load() throws CertificateException;

    void save(TrustList trustList);

    void clear();
}
