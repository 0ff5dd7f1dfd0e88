/*
 * Parses and holds one trust list. The constructor reads the version and every certificate
 * eagerly, so a TrustList either exists fully parsed or is not created at all. The original JSON
 * text is kept so that storage writes back exactly what was accepted.
 */
package trustlist;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A versioned list of certificates to pin, read from its JSON form
 * {"version": 4, "certificates": ["<Base64 DER X.509>", ...]}, which it keeps for storage.
 */
public final class TrustList {
    private final String json;
    private final int version;
    private final Certificate[] certificates;

    public TrustList(String json) throws CertificateException {
        try {
            JSONObject object = new JSONObject(json);
            this.version = object.getInt("version");
            JSONArray entries = object.getJSONArray("certificates");
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            this.certificates = new Certificate[entries.length()];
            for (int i = 0; i < entries.length(); i++) {
                // Entries are decoded in order; one entry that does not parse as X.509 fails the
                // whole list with CertificateException.
                this.certificates[i] = factory.generateCertificate(new ByteArrayInputStream(Base64.decode(entries.getString(i), Base64.DEFAULT)));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so that callers handle one checked exception type for both
            // bad structure and bad certificates.
            throw new CertificateException("Trust list cannot be read.", e);
        }
        // Assigned only after parsing succeeded, so getJson always returns text that parses back
        // into an equal list.
        this.json = json;
    }

    public final String getJson() {
        return this.json;
    }

    public final int getVersion() {
        return this.version;
    }

    public final Certificate[] getCertificates() {
        return this.certificates;
    }

    /**
     * True for "certificates": [], which parses without error.
     */
    public final boolean isEmpty() {
        return this.certificates.length == 0;
    }
}
