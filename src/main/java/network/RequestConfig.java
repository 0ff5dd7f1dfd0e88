/*
 * Immutable settings passed to PinnedHttpClient's constructor: the SSLContext supplies the socket
 * factory, and the trust manager array supplies the X509TrustManager that OkHttp also needs.
 */
package network;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Settings of one pinned request. Timeouts are in milliseconds; null keeps OkHttp's default.
 */
public final class RequestConfig {
    private final Long connectTimeout;
    private final Long readTimeout;
    private final SSLContext sslContext;
    private final TrustManager[] trustManagers;

    public RequestConfig(Long connectTimeout, Long readTimeout, SSLContext sslContext, TrustManager[] trustManagers) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.sslContext = sslContext;
        // The array is kept as passed, not copied, so later changes to it show through
        // getTrustManagers.
        this.trustManagers = trustManagers;
    }

    public final Long getConnectTimeout() {
        return this.connectTimeout;
    }

    public final Long getReadTimeout() {
        return this.readTimeout;
    }

    public final SSLContext getSslContext() {
        return this.sslContext;
    }

    public final TrustManager[] getTrustManagers() {
        return this.trustManagers;
    }
}
