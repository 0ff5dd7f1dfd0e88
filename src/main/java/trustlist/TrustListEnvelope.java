/*
 * Splits the incoming envelope JSON into raw payload bytes and signature bytes for
 * TrustListVerifier.
 */
package trustlist;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed trust list as it arrives: {"payload": "<Base64 trust list JSON>", "signature":
 * "<Base64 DER ECDSA signature over the payload bytes>"}. Nothing is verified here.
 */
public final class TrustListEnvelope {

    public static final Companion Companion = new Companion();
    private final byte[] payload;
    private final byte[] signature;

    /**
     * Private, so Companion.parse is the only way to build one.
     */
    private TrustListEnvelope(byte[] payload, byte[] signature) {
        this.payload = payload;
        this.signature = signature;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final byte[] getSignature() {
        return this.signature;
    }

    public static final class Companion {
        private Companion() {
        }

        public final TrustListEnvelope parse(String json) throws JSONException {
            JSONObject object = new JSONObject(json);
            // The payload stays as decoded bytes because the signature covers exactly those bytes,
            // and re-serializing the JSON could change them. A missing field throws JSONException.
            return new TrustListEnvelope(Base64.decode(object.getString("payload"), Base64.DEFAULT), Base64.decode(object.getString("signature"), Base64.DEFAULT));
        }
    }
}
