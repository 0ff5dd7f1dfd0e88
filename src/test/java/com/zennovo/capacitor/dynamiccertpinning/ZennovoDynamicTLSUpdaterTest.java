/*
 * Tests the dynamic trust-list plugin end to end with real EC signatures. Before each test the
 * plugin gets a definition holding signer's public key. trustList builds a signed envelope in the
 * form updateTrustList expects. Tests vary the key, version, payload or certificates to exercise
 * acceptance, version ordering, persistence and verification failures, and the hand-off of a
 * stored list to ZennovoTLSPinningCore's fetch.
 */
package com.zennovo.capacitor.dynamiccertpinning;

import static com.zennovo.PluginCalls.call;
import static com.zennovo.PluginCalls.load;
import static com.zennovo.capacitor.dynamiccertpinning.ZennovoTLSPinningCoreTest.base64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZennovoDynamicTLSUpdaterTest {

    /**
     * One message covers a wrong key, a swapped payload and an unparsable envelope, as
     * listsThatFailVerificationOrAreEmptyAreRefused shows.
     */
    private static final String VERIFICATION_ERROR = "Error during Trust list verification.";
    private final KeyPair signer = keyPair();
    /**
     * Two distinct certificates that both name localhost, so either one can serve a request to
     * localhost.
     */
    private final HeldCertificate first = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final HeldCertificate second = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final ZennovoDynamicTLSUpdater plugin = load(new ZennovoDynamicTLSUpdater(), null);

    private static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setDefinition() throws Exception {
        // Runs before every test, so plugin starts each test with signer's key as its definition.
        assertNotNull(call(plugin::setDefinition, definition(signer)).getResult());
    }

    private static JSObject definition(KeyPair keyPair) {
        // getEncoded on an EC public key yields the DER SubjectPublicKeyInfo that Definition reads
        // with X509EncodedKeySpec.
        String key = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        // The definition is sent as a JSON string inside the call data, not as a nested object.
        return new JSObject().put("definition", new JSObject().put("publicKey", key).toString());
    }

    /**
     * The data of an updateTrustList call: a list of these certificates signed by the key pair.
     */
    private static JSObject trustList(KeyPair keyPair, int version, HeldCertificate... certificates) throws Exception {
        JSONArray encoded = new JSONArray();
        for (HeldCertificate certificate : certificates) {
            encoded.put(base64(certificate));
        }
        // The bytes that are signed are the same bytes Base64-encoded as payload, so verification
        // sees no re-serialization.
        byte[] payload = new JSObject().put("version", version).put("certificates", encoded).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(payload);
        return new JSObject().put("trustList", new JSObject()
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString());
    }

    private Object version(ZennovoDynamicTLSUpdater plugin) throws Exception {
        // Reads the "response" field, which is JSObject.NULL when no list is stored.
        return call(plugin::getTrustListVersion, new JSObject()).getResult().get("response");
    }

    @Test
    public void signedListIsStoredAndOutlivesThePlugin() throws Exception {
        assertNotNull(call(plugin::updateTrustList, trustList(signer, 2, first, second)).getResult());

        assertEquals(2, version(plugin));
        // A second, newly loaded plugin instance also reports version 2, so the list is not held
        // only in the first instance.
        assertEquals(2, version(load(new ZennovoDynamicTLSUpdater(), null)));
    }

    @Test
    public void onlyAStrictlyNewerListReplacesTheStoredOne() throws Exception {
        call(plugin::updateTrustList, trustList(signer, 2, first));
        String refused = "Trust list with higher or equal version is already stored.";

        // Traced from stored version 2: another 2 and a 1 are refused, while 3 replaces it and
        // becomes the reported version.
        assertEquals(refused, call(plugin::updateTrustList, trustList(signer, 2, second)).getErrorMessage());
        assertEquals(refused, call(plugin::updateTrustList, trustList(signer, 1, second)).getErrorMessage());
        assertNotNull(call(plugin::updateTrustList, trustList(signer, 3, second)).getResult());
        assertEquals(3, version(plugin));
    }

    @Test
    public void pinnedListLetsFetchReachItsServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server presents second, which the signed list below includes alongside first.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(second).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("reached"));
        ZennovoTLSPinningCore core = load(new ZennovoTLSPinningCore(), null);
        // The host is rewritten to localhost to match the certificates' subject alternative name.
        JSObject fetch = new JSObject().put("url", server.url("/").newBuilder().host("localhost").build().toString());
        try {
            call(plugin::updateTrustList, trustList(signer, 2, first, second));
            // Applies the stored list as pins, after which fetch succeeds against the server.
            assertNotNull(call(plugin::pinCertificatesUsingTrustList, new JSObject()).getResult());

            assertEquals("reached", call(core::fetchPinning, fetch).getResult().get("data"));
            // The stored list is read afresh on each fetch.
            call(plugin::clearTrustList, new JSObject());
            assertEquals("NoCerts", call(core::fetchPinning, fetch).getErrorCode());
        } finally {
            server.shutdown();
            // Resets the pinning state held in ZennovoTLSPinningCore's companion, so later tests
            // do not inherit these pins.
            ZennovoTLSPinningCore.Companion.setDynamicUpdate(null);
        }
    }

    @Test
    public void clearTrustListLeavesNoVersion() throws Exception {
        call(plugin::updateTrustList, trustList(signer, 2, first));

        assertNotNull(call(plugin::clearTrustList, new JSObject()).getResult());
        assertEquals(JSObject.NULL, version(plugin));
    }

    @Test
    public void listsThatFailVerificationOrAreEmptyAreRefused() throws Exception {
        // Signed by a fresh key pair whose public key is not in the definition.
        assertEquals(VERIFICATION_ERROR, call(plugin::updateTrustList, trustList(keyPair(), 2, first)).getErrorMessage());
        JSObject changed = trustList(signer, 2, first);
        JSObject envelope = new JSObject(changed.getString("trustList"));
        String otherPayload = new JSObject(trustList(signer, 9, second).getString("trustList")).getString("payload");
        // Uses the payload of another signed list (version 9, second) but keeps the first list's
        // signature, so the bytes no longer match what was signed.
        changed.put("trustList", envelope.put("payload", otherPayload).toString());
        assertEquals(VERIFICATION_ERROR, call(plugin::updateTrustList, changed).getErrorMessage());
        // An envelope without payload or signature fails parsing, yet it reports the same
        // verification message.
        assertEquals(VERIFICATION_ERROR, call(plugin::updateTrustList, new JSObject().put("trustList", "{}")).getErrorMessage());
        assertEquals("Trust list cannot be empty.", call(plugin::updateTrustList, trustList(signer, 2)).getErrorMessage());
        assertEquals("Trust list is missing.", call(plugin::updateTrustList, new JSObject()).getErrorMessage());

        assertEquals(JSObject.NULL, version(plugin));
    }

    @Test
    public void definitionMustBeSetAndReadable() throws Exception {
        ZennovoDynamicTLSUpdater fresh = load(new ZennovoDynamicTLSUpdater(), null);
        // The definition set on plugin in setDefinition does not reach a newly loaded instance.
        assertEquals("Definition not set up yet. Call `setDefinition` method before calling this.",
                call(fresh::updateTrustList, trustList(signer, 2, first)).getErrorMessage());

        assertEquals("Definition is missing.", call(plugin::setDefinition, new JSObject()).getErrorMessage());
        // Base64 text that is not an EC key fails as a parsing error.
        assertEquals("Error during definition parsing.",
                call(plugin::setDefinition, new JSObject().put("definition", "{\"publicKey\": \"AAAA\"}")).getErrorMessage());
        // The earlier definition is kept.
        assertNotNull(call(plugin::updateTrustList, trustList(signer, 2, first)).getResult());
    }
}
