/*
 * Lets the JS side pin a set of certificates and then send HTTP requests whose TLS trust comes
 * from them. pinCertificates decodes Base64 X.509 certificates and stores them, through Companion,
 * in the static provider that fetchPinning reads at the start of every call. Pinning must
 * therefore succeed once before any fetch can go out. fetchPinning builds trust managers and an
 * SSLContext from the pinned set and sends the request with PinnedHttpClient. It resolves with the
 * status, lowercased headers, request URL and a body that parseBodyData and parseJSON turn into JS
 * values when the response is JSON.
 */
package com.zennovo.capacitor.dynamiccertpinning;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.JSValue;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import network.PinnedHttpClient;
import network.RequestConfig;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pinning.CertificateProvider;
import pinning.PinningTrustManagerFactory;

@CapacitorPlugin(name = "ZennovoTLSPinningCore")
public final class ZennovoTLSPinningCore extends Plugin {

    /**
     * Static, so it is shared by every instance of this plugin class. It is null until a
     * pinCertificates call succeeds, and each later success replaces it as a whole.
     */
    private static CertificateProvider dynamicUpdate;

    /**
     * In the shown code, setDynamicUpdate on this object is the only writer of dynamicUpdate.
     */
    public static final Companion Companion = new Companion();

    /**
     * Expects "certificates" as a non-empty array of Base64 strings, each an encoded X.509
     * certificate. The new set replaces the old one only after every string has been decoded and
     * parsed, so on any failure the call is rejected and the earlier pins stay in force. A missing
     * or empty array is rejected without touching the pins.
     */
    @PluginMethod
    public final void pinCertificates(PluginCall call) {
        JSArray certificateArray = call.getArray("certificates");
        if (certificateArray != null && certificateArray.length() != 0) {
            try {
                Certificate[] certificates = extractCertificates(certificateArray);
                Companion.setDynamicUpdate(new PinnedCertificates(certificates));
                call.resolve(new JSObject().put("response", true));
            } catch (Exception ex) {
                call.reject("Error during processing certificates to pin.");
            }
        } else {
            call.reject("Missing certificates in function call.");
        }
    }

    /**
     * Decodes each entry with Base64.NO_WRAP and parses the bytes with an X.509
     * CertificateFactory, keeping array order. Bad Base64 or bad certificate bytes throw out of
     * the loop, and pinCertificates turns that into a reject.
     */
    private final Certificate[] extractCertificates(JSArray jsCertificatesArray) throws CertificateException, JSONException {
        ArrayList<Certificate> result = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X509");
        Iterable<String> certificateStrings = jsCertificatesArray.toList();
        for (String jsCert : certificateStrings) {
            Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(Base64.decode(jsCert, Base64.NO_WRAP)));
            result.add(certificate);
        }
        // A zero-length array argument makes toArray allocate one of the list's size, e.g. three
        // strings give a three-element array.
        return result.toArray(new Certificate[0]);
    }

    /**
     * Options are url (required), headers, dataType (default "text"), method (default "GET", any
     * case) and optional connect and read timeouts in milliseconds. Rejects carry the code
     * "NoCerts" when nothing is pinned and "TLSHandshake" when the handshake fails, so JS can tell
     * these apart from other errors. The pinned array is read once here, so a pinCertificates call
     * made while a request runs does not change that request.
     */
    @PluginMethod
    public final void fetchPinning(PluginCall call) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String urlString = call.getString("url");
        if (urlString == null) {
            call.reject("Missing URL property in function call.");
            return;
        }
        JSObject requestHeaders = call.getObject("headers", new JSObject());
        String dataType = call.getString("dataType", "text");
        String method = call.getString("method", "GET");
        // Root locale makes the case mapping independent of the device language, so e.g. "post"
        // reaches the "POST" case.
        String uppercaseMethod = method.toUpperCase(Locale.ROOT);
        Integer connectTimeoutInMillis = call.getInt("connectTimeoutInMillis");
        Integer readTimeoutInMillis = call.getInt("readTimeoutInMillis");
        // Copied into a local so the null check and getCertificates use the same provider even if
        // Companion swaps it meanwhile.
        CertificateProvider update = dynamicUpdate;
        Certificate[] certificates = null;
        if (update != null) {
            certificates = update.getCertificates();
        }
        // A provider holding an empty array counts as nothing pinned and gets the same "NoCerts"
        // reject as no provider at all.
        if (certificates == null || certificates.length == 0) {
            call.reject("No certificates for pinning available.", "NoCerts");
        } else {
            // The same trust managers go into the SSLContext and into RequestConfig, so both see
            // only trust built from the pinned certificates.
            TrustManager[] trustManager = PinningTrustManagerFactory.INSTANCE.createTrustManagers(certificates);

            // Use the newest TLS version the platform provides
            SSLContext sslContext = SSLContext.getInstance(Security.getProviders("SSLContext.TLSv1.3") != null ? "TLSv1.3" : Security.getProviders("SSLContext.TLSv1.2") != null ? "TLSv1.2" : Security.getProviders("SSLContext.TLSv1.1") != null ? "TLSv1.1" : Security.getProviders("SSLContext.TLSv1") != null ? "TLSv1" : "TLS");
            // Null key managers and a null SecureRandom leave those parts to the platform
            // defaults; only the trust managers are set here.
            sslContext.init(null, trustManager, null);
            // The int is widened to a Long, e.g. 5000 becomes 5000L, and an absent timeout is
            // passed on as null rather than 0.
            Long connectTimeout = connectTimeoutInMillis != null ? Long.valueOf(connectTimeoutInMillis.intValue()) : null;
            Long readTimeout = readTimeoutInMillis != null ? Long.valueOf(readTimeoutInMillis.intValue()) : null;
            RequestConfig requestConfig = new RequestConfig(connectTimeout, readTimeout, sslContext, trustManager);
            PinnedHttpClient client = new PinnedHttpClient(requestConfig);
            // Request header values for which getString gives null are left out of the map instead
            // of being sent.
            Map<String, String> headers = jsObjectToMap(requestHeaders);
            Response response;
            try {
                // GET and HEAD send no body. PATCH, POST and PUT send data as text, "" when
                // absent, with dataType passed along.
                switch (uppercaseMethod) {
                    case "GET":
                        response = client.get(urlString, headers);

                        break;
                    case "HEAD":
                        response = client.head(urlString, headers);

                        break;
                    case "PATCH":
                        response = client.patch(urlString, getRequestBody(call), dataType, headers);
                        break;
                    case "POST":
                        response = client.post(urlString, getRequestBody(call), dataType, headers);

                        break;
                    case "PUT":
                        response = client.put(urlString, getRequestBody(call), dataType, headers);
                        break;
                    case "DELETE":
                        // DELETE reads data itself so that an absent body stays null instead of
                        // becoming the "" that getRequestBody would give.
                        Object data = new JSValue(call, "data").getValue();
                        String requestBody = data != null ? data.toString() : null;
                        response = client.delete(urlString, requestBody, dataType, headers);
                        break;
                    default:
                        // Any other verb, e.g. "OPTIONS", is rejected before a request is sent.
                        call.reject("Method " + uppercaseMethod + " not supported");
                        return;
                }
            } catch (Exception e) {
                // The client methods need not declare SSLHandshakeException, so it is told apart at runtime
                if (e instanceof SSLHandshakeException) {
                    call.reject("Error while establishing secure connection.", "TLSHandshake", e);
                } else {
                    call.reject("Error while fetching the data.", e);
                }
                // Returning here keeps the code below from reading a response that was never
                // assigned.
                return;
            }
            // The result holds the status code, the headers keyed by lowercased name, the URL of
            // the request that produced this response, and the parsed body.
            JSObject result = new JSObject();
            result.put("status", response.code());
            result.put("headers", headersToJSObject(response.headers()));
            result.put("url", response.request().url().toString());
            result.put("data", parseBodyData(response));
            call.resolve(result);
        }
    }

    /**
     * Gives the string form of the call's data, or "" when data is absent, so PATCH, POST and PUT
     * never receive a null body.
     */
    private final String getRequestBody(PluginCall call) {
        Object value = new JSValue(call, "data").getValue();
        if (value != null) {
            String data = value.toString();
            if (data != null) {
                return data;
            }
        }
        return "";
    }

    /**
     * Lowercasing lets JS look up headers without caring about case. Because put overwrites, a
     * repeated name keeps only its last value, e.g. two Set-Cookie headers leave a single
     * "set-cookie" entry.
     */
    private final JSObject headersToJSObject(Headers responseHeaders) {
        JSObject headers = new JSObject();
        for (Pair<? extends String, ? extends String> header : responseHeaders) {
            String name = header.getFirst();
            String key = name.toLowerCase(Locale.ROOT);
            headers.put(key, header.getSecond());
        }
        return headers;
    }

    /**
     * A LinkedHashMap keeps the headers in the order the JSObject yields its keys.
     */
    private final Map<String, String> jsObjectToMap(JSObject jsObject) {
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = jsObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsObject.getString(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Picks the result by the response Content-Type, not by the request's dataType. A null body
     * gives an empty JSObject.
     */
    private final Object parseBodyData(Response response) throws IOException {
        if (response.body() == null) {
            return new JSObject();
        }
        ResponseBody responseBody = response.body();
        // string() consumes the body stream, so the text is read once here and reused for either
        // branch.
        String data = responseBody.string();
        String responseContentType = response.headers().get("Content-Type");
        // Without a Content-Type, the placeholder never matches application/json, so the raw text
        // is returned.
        String contentType = responseContentType == null ? "application/default" : responseContentType;
        String lowerCaseContentType = contentType.toLowerCase(Locale.ROOT);
        // A prefix test after lowercasing, so e.g. "Application/JSON; charset=utf-8" goes to
        // parseJSON while "text/json" stays plain text.
        if (lowerCaseContentType.startsWith("application/json")) {
            return parseJSON(data);
        }
        return data;
    }

    /**
     * Turns response text into the closest JS value, testing the trimmed text in this order.
     * "null" gives JSONObject.NULL, and "true" or "false" give Booleans. Blank text gives "". Text
     * wrapped in double quotes gives its inner part, whole numbers give Integer (Double past the
     * int range) and decimals give Double. Then a JSON object is tried, then a JSON array. If
     * neither parses, the untrimmed input comes back unchanged.
     */
    public final Object parseJSON(String input) {
        Object result;
        // Each check works on the input with leading and trailing chars <= ' ' trimmed off
        try {
            // The loop moves start1 forward past low chars, then, once a kept char is found, walks
            // end1 back. For " \t42\n" it stops at start1=2 and end1=3, giving "42". Empty or
            // all-blank input leaves start1 past end1, so the substring is "".
            String str = input.toString();
            int end1 = str.length() - 1;
            int start1 = 0;
            boolean startFound1 = false;
            while (start1 <= end1) {
                int index1 = !startFound1 ? start1 : end1;
                boolean match1 = Intrinsics.compare(str.charAt(index1), 32) <= 0;
                if (!startFound1) {
                    if (!match1) {
                        startFound1 = true;
                    } else {
                        start1++;
                    }
                } else {
                    if (!match1) {
                        break;
                    }
                    end1--;
                }
            }
            String trim = str.subSequence(start1, end1 + 1).toString();
            // The comparison is exact and case-sensitive, so "NULL" or "Null" falls through and
            // ends up returned as the raw input once both JSON tries fail.
            if (Intrinsics.areEqual("null", trim)) {
                // JSONObject.NULL is the JSON null marker, used instead of a Java null.
                result = JSONObject.NULL;
            } else {
                // Each later test repeats the same trim on the untouched input, so every test
                // compares identical text.
                String str2 = input.toString();
                int end2 = str2.length() - 1;
                int start2 = 0;
                boolean startFound2 = false;
                while (start2 <= end2) {
                    int index2 = !startFound2 ? start2 : end2;
                    boolean match2 = Intrinsics.compare(str2.charAt(index2), 32) <= 0;
                    if (!startFound2) {
                        if (!match2) {
                            startFound2 = true;
                        } else {
                            start2++;
                        }
                    } else {
                        if (!match2) {
                            break;
                        }
                        end2--;
                    }
                }
                String trim2 = str2.subSequence(start2, end2 + 1).toString();
                // Only lowercase "true" and "false" become Booleans; "True" takes the same
                // fallthrough as "Null".
                if (Intrinsics.areEqual("true", trim2)) {
                    result = Boolean.TRUE;
                } else {
                    String str3 = input.toString();
                    int end3 = str3.length() - 1;
                    int start3 = 0;
                    boolean startFound3 = false;
                    while (start3 <= end3) {
                        int index3 = !startFound3 ? start3 : end3;
                        boolean match3 = Intrinsics.compare(str3.charAt(index3), 32) <= 0;
                        if (!startFound3) {
                            if (!match3) {
                                startFound3 = true;
                            } else {
                                start3++;
                            }
                        } else {
                            if (!match3) {
                                break;
                            }
                            end3--;
                        }
                    }
                    String trim3 = str3.subSequence(start3, end3 + 1).toString();
                    if (Intrinsics.areEqual("false", trim3)) {
                        result = Boolean.FALSE;
                    } else {
                        CharSequence chars4 = input;
                        int end4 = chars4.length() - 1;
                        int start4 = 0;
                        boolean startFound4 = false;
                        while (start4 <= end4) {
                            boolean match4 = Intrinsics.compare(chars4.charAt(!startFound4 ? start4 : end4), 32) <= 0;
                            if (!startFound4) {
                                if (!match4) {
                                    startFound4 = true;
                                } else {
                                    start4++;
                                }
                            } else {
                                if (!match4) {
                                    break;
                                }
                                end4--;
                            }
                        }
                        // Blank input, e.g. " \n", gives "" here. Both JSON tries would throw on
                        // it, which would hand back the untrimmed " \n" instead.
                        if (chars4.subSequence(start4, end4 + 1).toString().length() == 0) {
                            result = "";
                        } else {
                            CharSequence chars5 = input;
                            int end5 = chars5.length() - 1;
                            int start5 = 0;
                            boolean startFound5 = false;
                            while (start5 <= end5) {
                                boolean match5 = Intrinsics.compare(chars5.charAt(!startFound5 ? start5 : end5), 32) <= 0;
                                if (!startFound5) {
                                    if (!match5) {
                                        startFound5 = true;
                                    } else {
                                        start5++;
                                    }
                                } else {
                                    if (!match5) {
                                        break;
                                    }
                                    end5--;
                                }
                            }
                            String trimmedText = chars5.subSequence(start5, end5 + 1).toString();
                            // The pattern needs at least two chars with a quote at each end. Its
                            // "." does not match line breaks, so quoted text spanning a newline
                            // goes on to the number and JSON tests.
                            if (new Regex("^\".*\"$").matches(trimmedText)) {
                                String str4 = input.toString();
                                int end6 = str4.length() - 1;
                                int start6 = 0;
                                boolean startFound6 = false;
                                while (start6 <= end6) {
                                    int index6 = !startFound6 ? start6 : end6;
                                    boolean match6 = Intrinsics.compare(str4.charAt(index6), 32) <= 0;
                                    if (!startFound6) {
                                        if (!match6) {
                                            startFound6 = true;
                                        } else {
                                            start6++;
                                        }
                                    } else {
                                        if (!match6) {
                                            break;
                                        }
                                        end6--;
                                    }
                                }
                                String trimmedQuoted = str4.subSequence(start6, end6 + 1).toString();
                                String str5 = input.toString();
                                int end7 = str5.length() - 1;
                                int start7 = 0;
                                boolean startFound7 = false;
                                while (start7 <= end7) {
                                    int index7 = !startFound7 ? start7 : end7;
                                    boolean match7 = Intrinsics.compare(str5.charAt(index7), 32) <= 0;
                                    if (!startFound7) {
                                        if (!match7) {
                                            startFound7 = true;
                                        } else {
                                            start7++;
                                        }
                                    } else {
                                        if (!match7) {
                                            break;
                                        }
                                        end7--;
                                    }
                                }
                                // Both lengths come from the same trim of the same input, so this
                                // drops exactly the first and last char, e.g. "\"hi\"" gives hi.
                                // Escapes inside, such as \n, are left as written.
                                String unquoted = trimmedQuoted.substring(1, str5.subSequence(start7, end7 + 1).toString().length() - 1);
                                result = unquoted;
                            } else {
                                String str6 = input.toString();
                                int end8 = str6.length() - 1;
                                int start8 = 0;
                                boolean startFound8 = false;
                                while (start8 <= end8) {
                                    int index8 = !startFound8 ? start8 : end8;
                                    boolean match8 = Intrinsics.compare(str6.charAt(index8), 32) <= 0;
                                    if (!startFound8) {
                                        if (!match8) {
                                            startFound8 = true;
                                        } else {
                                            start8++;
                                        }
                                    } else {
                                        if (!match8) {
                                            break;
                                        }
                                        end8--;
                                    }
                                }
                                String trimmedInteger = str6.subSequence(start8, end8 + 1).toString();
                                // Matches only an optional minus and digits. "+5" fails and "5.0"
                                // goes on to the decimal test.
                                if (new Regex("^-?\\d+$").matches(trimmedInteger)) {
                                    CharSequence chars9 = input;
                                    int end9 = chars9.length() - 1;
                                    int start9 = 0;
                                    boolean startFound9 = false;
                                    while (start9 <= end9) {
                                        boolean match9 = Intrinsics.compare(chars9.charAt(!startFound9 ? start9 : end9), 32) <= 0;
                                        if (!startFound9) {
                                            if (!match9) {
                                                startFound9 = true;
                                            } else {
                                                start9++;
                                            }
                                        } else {
                                            if (!match9) {
                                                break;
                                            }
                                            end9--;
                                        }
                                    }
                                    String whole = chars9.subSequence(start9, end9 + 1).toString();
                                    try {
                                        // "2147483647" fits an int, while "2147483648" throws and
                                        // becomes Double 2.147483648E9.
                                        result = Integer.parseInt(whole);
                                    } catch (NumberFormatException e) {
                                        // Past the int range the number is kept as a Double, as
                                        // JS holds it
                                        result = Double.parseDouble(whole);
                                    }
                                } else {
                                    CharSequence chars10 = input;
                                    int end10 = chars10.length() - 1;
                                    int start10 = 0;
                                    boolean startFound10 = false;
                                    while (start10 <= end10) {
                                        boolean match10 = Intrinsics.compare(chars10.charAt(!startFound10 ? start10 : end10), 32) <= 0;
                                        if (!startFound10) {
                                            if (!match10) {
                                                startFound10 = true;
                                            } else {
                                                start10++;
                                            }
                                        } else {
                                            if (!match10) {
                                                break;
                                            }
                                            end10--;
                                        }
                                    }
                                    String trimmedDecimal = chars10.subSequence(start10, end10 + 1).toString();
                                    // Digits are required on both sides of the point, so ".5",
                                    // "5." and "1e3" skip this and reach the JSON tries. Since
                                    // whole numbers matched above, only text with a fraction
                                    // arrives here, e.g. "-0.25" gives Double -0.25.
                                    if (new Regex("^-?\\d+(\\.\\d+)?$").matches(trimmedDecimal)) {
                                        CharSequence chars11 = input;
                                        int end11 = chars11.length() - 1;
                                        int start11 = 0;
                                        boolean startFound11 = false;
                                        while (start11 <= end11) {
                                            boolean match11 = Intrinsics.compare(chars11.charAt(!startFound11 ? start11 : end11), 32) <= 0;
                                            if (!startFound11) {
                                                if (!match11) {
                                                    startFound11 = true;
                                                } else {
                                                    start11++;
                                                }
                                            } else {
                                                if (!match11) {
                                                    break;
                                                }
                                                end11--;
                                            }
                                        }
                                        result = Double.parseDouble(chars11.subSequence(start11, end11 + 1).toString());
                                    } else {
                                        try {
                                            // Text is tried as an object first and then as an
                                            // array, e.g. "[1,2]" fails as a JSObject and becomes
                                            // a JSArray. If it is neither, JSArray throws as well
                                            // and the outer catch takes over.
                                            result = new JSObject(input);
                                        } catch (JSONException e) {
                                            result = new JSArray(input);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e2) {
            // This is reached only when the JSArray try throws, and it returns the input as passed
            // in, untrimmed, e.g. " hello " stays " hello ".
            result = input;
        }
        return result;
    }

    /**
     * The private constructor leaves the static Companion field as the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Replaces the provider that every later fetchPinning reads, across all plugin instances.
         * Passing null makes fetchPinning reject with "NoCerts" again.
         */
        public final void setDynamicUpdate(CertificateProvider p) {
            ZennovoTLSPinningCore.dynamicUpdate = p;
        }
    }
}
