/*
 * Parses the verification definition JSON once into an EC PublicKey, which TrustListVerifier later
 * uses.
 */
package trustlist;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How trust lists are verified: {"publicKey": "<Base64 DER SubjectPublicKeyInfo of an EC key>"},
 * the key whose SHA256withECDSA signature a trust list must carry.
 */
public final class Definition {
    private final PublicKey publicKey;

    public Definition(String json) throws JSONException, GeneralSecurityException {
        byte[] encodedKey = Base64.decode(new JSONObject(json).getString("publicKey"), Base64.DEFAULT);
        // A missing publicKey throws JSONException, and bytes that are not a valid EC key throw
        // InvalidKeySpecException, a GeneralSecurityException, so no Definition is ever built with
        // an unusable key.
        this.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    public final PublicKey getPublicKey() {
        return this.publicKey;
    }
}
