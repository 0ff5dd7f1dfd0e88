/*
 * Checks an envelope against a Definition's key and, only when the check succeeds, parses its
 * payload into a TrustList.
 */
package verification;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;

import trustlist.Definition;
import trustlist.TrustList;
import trustlist.TrustListEnvelope;

/**
 * Accepts a trust list only when its payload carries a valid signature of the definition's key.
 */
public final class TrustListVerifier {

    public static final TrustListVerifier INSTANCE = new TrustListVerifier();

    private TrustListVerifier() {
    }

    /**
     * Throws when the signature does not match; otherwise reads the payload as a trust list.
     */
    public final TrustList verify(Definition definition, TrustListEnvelope envelope) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(definition.getPublicKey());
        // The signature is checked over the exact payload bytes, not over parsed JSON.
        signature.update(envelope.getPayload());
        // verify returns false for a well-formed signature that does not match; a signature that
        // is not valid DER throws SignatureException itself.
        if (!signature.verify(envelope.getSignature())) {
            throw new SignatureException("Trust list signature does not match the definition's key.");
        }
        // Parsing comes after the check, so unsigned content never reaches the TrustList
        // constructor; the bytes are read as UTF-8.
        return new TrustList(new String(envelope.getPayload(), StandardCharsets.UTF_8));
    }
}
