/*
 * Tests the pinning fetch plugin against an HTTPS MockWebServer whose certificate is generated for
 * each test. pin feeds Base64 DER certificates to pinCertificates, and fetch adds the server's
 * /path URL to the fetchPinning options. Each test pins, enqueues a response, and checks both what
 * the plugin resolved and what the server recorded. After each test the server stops and the
 * shared dynamic pinning state is reset.
 */
package com.zennovo.capacitor.dynamiccertpinning;

import static com.zennovo.PluginCalls.call;
import static com.zennovo.PluginCalls.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZennovoTLSPinningCoreTest {

    private final MockWebServer server = new MockWebServer();
    private final ZennovoTLSPinningCore plugin = load(new ZennovoTLSPinningCore(), null);
    private HeldCertificate serverCertificate;

    @Before
    public void startServer() throws Exception {
        server.start();
        // Created after start, so the certificate can name the host the server actually answers
        // on.
        serverCertificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        // false means no tunnel proxy, so the server serves TLS directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Pins live in static companion state, so that state is cleared to keep tests independent.
        ZennovoTLSPinningCore.Companion.setDynamicUpdate(null);
    }

    /**
     * Standard Base64 of the DER encoding, the form that pinCertificates and TrustList both read;
     * ZennovoDynamicTLSUpdaterTest uses it too.
     */
    static String base64(HeldCertificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.certificate().getEncoded());
    }

    private PluginCall pin(String... certificates) throws Exception {
        return call(plugin::pinCertificates, new JSObject().put("certificates", new JSONArray(certificates)));
    }

    private PluginCall fetch(JSObject options) throws Exception {
        return call(plugin::fetchPinning, options.put("url", server.url("/path").toString()));
    }

    @Test
    public void fetchResolvesWithStatusLowercasedHeadersUrlAndParsedJson() throws Exception {
        // The Content-Type is in mixed case, yet the body still comes back parsed as a JSON
        // object.
        server.enqueue(new MockResponse().setResponseCode(201).addHeader("X-Trace", "abc")
                .addHeader("Content-Type", "Application/JSON; charset=utf-8").setBody("{\"ok\": true}"));
        assertNotNull(pin(base64(serverCertificate)).getResult());

        JSObject result = fetch(new JSObject()).getResult();

        assertEquals(201, result.getInt("status"));
        // Header names are read back lowercased, so X-Trace is found as x-trace.
        assertEquals("abc", result.getJSONObject("headers").getString("x-trace"));
        assertEquals(server.url("/path").toString(), result.getString("url"));
        assertTrue(result.getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void postSendsItsDataAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        pin(base64(serverCertificate));

        // Lowercase post is accepted, and the data object is sent as compact JSON with a JSON
        // content type because dataType is json.
        JSObject result = fetch(new JSObject().put("method", "post").put("data", new JSObject().put("a", 1))
                .put("dataType", "json").put("headers", new JSObject().put("X-Id", "7"))).getResult();

        assertEquals("done", result.get("data"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("7", request.getHeader("X-Id"));
    }

    @Test
    public void eachMethodIsSentWithItsBody() throws Exception {
        pin(base64(serverCertificate));
        // Each row holds the method, the data or null, and the expected "method body contentType"
        // line. An empty body leaves two spaces, and a missing body reports Content-Type null. PUT
        // without data still sends an empty text/plain body, while DELETE without data sends none.
        String[][] cases = {
                {"HEAD", null, "HEAD  null"},
                {"PUT", null, "PUT  text/plain; charset=utf-8"},
                {"PATCH", "text", "PATCH text text/plain; charset=utf-8"},
                {"DELETE", null, "DELETE  null"},
                {"DELETE", "text", "DELETE text text/plain; charset=utf-8"}};
        for (String[] sent : cases) {
            server.enqueue(new MockResponse());
            JSObject options = new JSObject().put("method", sent[0]);
            if (sent[1] != null) {
                options.put("data", sent[1]);
            }
            assertNotNull(fetch(options).getResult());
            RecordedRequest request = server.takeRequest();
            assertEquals(sent[2], request.getMethod() + " " + request.getBody().readUtf8() + " " + request.getHeader("Content-Type"));
        }
    }

    @Test
    public void serverWhoseCertificateIsNotPinnedIsRejected() throws Exception {
        // Pins a different certificate that names the same host, so the handshake fails with code
        // TLSHandshake.
        pin(base64(new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build()));
        server.enqueue(new MockResponse());

        assertEquals("TLSHandshake", fetch(new JSObject()).getErrorCode());
    }

    @Test
    public void fetchRejectsWithoutPinsUrlOrSupportedMethod() throws Exception {
        // With nothing pinned, fetch fails with NoCerts.
        assertEquals("NoCerts", fetch(new JSObject()).getErrorCode());
        pin(base64(serverCertificate));
        // Clearing the dynamic update after pinning also yields NoCerts, which shows that
        // pinCertificates' pins are held there.
        ZennovoTLSPinningCore.Companion.setDynamicUpdate(null);
        assertEquals("NoCerts", fetch(new JSObject()).getErrorCode());

        pin(base64(serverCertificate));
        // A missing url is reported by message, and a lowercase trace is reported upper-cased as
        // unsupported.
        assertEquals("Missing URL property in function call.", call(plugin::fetchPinning, new JSObject()).getErrorMessage());
        assertEquals("Method TRACE not supported", fetch(new JSObject().put("method", "trace")).getErrorMessage());
        // None of the refused fetches reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pinCertificatesRejectsEmptyOrBadListsAndKeepsEarlierPins() throws Exception {
        assertNotNull(pin(base64(serverCertificate)).getResult());

        // A missing key and an empty array give the same message.
        assertEquals("Missing certificates in function call.", call(plugin::pinCertificates, new JSObject()).getErrorMessage());
        assertEquals("Missing certificates in function call.", pin().getErrorMessage());
        // One entry that does not parse as a certificate fails the whole call, even alongside a
        // good one.
        assertEquals("Error during processing certificates to pin.", pin(base64(serverCertificate), "bm90IGEgY2VydA==").getErrorMessage());

        server.enqueue(new MockResponse());
        // The first pin survived the three refused calls, so the fetch still reaches the server.
        assertEquals(200, fetch(new JSObject()).getResult().getInt("status"));
    }

    @Test
    public void parseJSONGivesTheClosestValue() throws Exception {
        // parseJSON trims the text first: null becomes JSONObject.NULL and blank text becomes an
        // empty string.
        assertEquals(JSONObject.NULL, plugin.parseJSON(" null\n"));
        assertEquals(Boolean.TRUE, plugin.parseJSON("true"));
        assertEquals(Boolean.FALSE, plugin.parseJSON("false"));
        assertEquals("", plugin.parseJSON("  "));
        // The surrounding quotes are removed, but inner escapes are kept as written rather than
        // unescaped.
        assertEquals("say \\\"hi\\\"", plugin.parseJSON(" \"say \\\"hi\\\"\" "));
        assertEquals(-42, plugin.parseJSON("-42"));
        // 3000000000 exceeds int range and so comes back as the Double 3.0E9, while -42 stays an
        // Integer.
        assertEquals(3.0E9, plugin.parseJSON("3000000000"));
        assertEquals(2.5, plugin.parseJSON("2.5"));
        assertEquals(1, ((JSONObject) plugin.parseJSON("{\"a\": 1}")).getInt("a"));
        assertEquals(2, ((JSONArray) plugin.parseJSON(" [1, 2]")).length());
        // Exponent notation is not read as a number, so the original string is returned.
        assertEquals("1e3", plugin.parseJSON("1e3"));
    }
}
