/*
 * Turns certificates into TrustManagers by placing them in a fresh in-memory KeyStore and
 * initializing the platform's default TrustManagerFactory with that store.
 */
package pinning;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds trust managers that trust exactly the given certificates and nothing from the system.
 */
public final class PinningTrustManagerFactory {

    public static final PinningTrustManagerFactory INSTANCE = new PinningTrustManagerFactory();

    private PinningTrustManagerFactory() {
    }

    public final TrustManager[] createTrustManagers(Certificate[] certificates) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be set; a null stream and null password
        // give an empty store.
        keyStore.load(null, null);
        for (int i = 0; i < certificates.length; i++) {
            // Aliases pinned0, pinned1 and so on are unique per index, so no certificate
            // overwrites another.
            keyStore.setCertificateEntry("pinned" + i, certificates[i]);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With an empty array the store has no anchors, and every server chain is rejected.
        factory.init(keyStore);
        return factory.getTrustManagers();
    }
}
