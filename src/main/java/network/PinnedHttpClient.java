/*
 * Sends HTTP requests over OkHttp, with TLS trust taken from a RequestConfig. The constructor
 * builds one OkHttpClient from the config's SSLContext, its first X509TrustManager and the
 * optional timeouts. Every verb method goes through execute, which builds the request, copies the
 * headers and runs the call synchronously. Bodies come only from toRequestBody, so the choice of
 * media type lives in one place.
 */
package network;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An OkHttp client whose TLS connections trust only what the config's trust managers trust. Each
 * method sends the caller's headers and returns the executed response with its body unread.
 */
public final class PinnedHttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    private final OkHttpClient client;

    public PinnedHttpClient(RequestConfig config) {
        // OkHttp's sslSocketFactory overload takes the trust manager separately from the factory;
        // the loop picks the first X509TrustManager in the config's array and stops there.
        X509TrustManager trustManager = null;
        for (TrustManager candidate : config.getTrustManagers()) {
            if (candidate instanceof X509TrustManager) {
                trustManager = (X509TrustManager) candidate;
                break;
            }
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(config.getSslContext().getSocketFactory(), trustManager);
        if (config.getConnectTimeout() != null) {
            // Values are milliseconds, so 5000 means a five second connect timeout.
            builder.connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS);
        }
        if (config.getReadTimeout() != null) {
            builder.readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
        }
        // Built once per instance, so every request from this object shares its connection pool
        // and TLS settings.
        this.client = builder.build();
    }

    public final Response get(String url, Map<String, String> headers) throws IOException {
        return execute(url, "GET", null, headers);
    }

    public final Response head(String url, Map<String, String> headers) throws IOException {
        return execute(url, "HEAD", null, headers);
    }

    public final Response patch(String url, String body, String dataType, Map<String, String> headers) throws IOException {
        return execute(url, "PATCH", toRequestBody(body, dataType), headers);
    }

    public final Response post(String url, String body, String dataType, Map<String, String> headers) throws IOException {
        return execute(url, "POST", toRequestBody(body, dataType), headers);
    }

    public final Response put(String url, String body, String dataType, Map<String, String> headers) throws IOException {
        return execute(url, "PUT", toRequestBody(body, dataType), headers);
    }

    /**
     * A null body sends the request without one.
     */
    public final Response delete(String url, String body, String dataType, Map<String, String> headers) throws IOException {
        return execute(url, "DELETE", body != null ? toRequestBody(body, dataType) : null, headers);
    }

    /**
     * "json" sends the body as JSON; every other data type sends it as plain text.
     */
    private static RequestBody toRequestBody(String body, String dataType) {
        // The match is exact and case sensitive, so "JSON" is sent as text/plain; the string is
        // encoded as UTF-8, following the media type's charset.
        return RequestBody.create(body, "json".equals(dataType) ? JSON : TEXT);
    }

    private Response execute(String url, String method, RequestBody body, Map<String, String> headers) throws IOException {
        // OkHttp's method() rejects a body on GET and HEAD and requires one for POST, PUT and
        // PATCH, which is why only delete may pass null while the others always build a body.
        Request.Builder request = new Request.Builder().url(url).method(method, body);
        // addHeader appends rather than replaces, so each map entry becomes one header line.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        // Blocks the calling thread until the response headers arrive; the caller owns the
        // Response and must close it to release the connection.
        return client.newCall(request.build()).execute();
    }
}
