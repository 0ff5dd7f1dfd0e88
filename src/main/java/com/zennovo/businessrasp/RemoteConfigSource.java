package com.zennovo.businessrasp;

import kotlin.jvm.internal.Intrinsics;

import rasp.ConfigProvider;

/**
 * Every getter throws, so this provider can be passed where a ConfigProvider is required, but none
 * of its values can ever be read.
 */
public final class RemoteConfigSource implements ConfigProvider {

    public RemoteConfigSource(ZennovoRemoteConfigHandler zennovoRemoteConfigHandler) {
        Intrinsics.checkNotNullParameter(zennovoRemoteConfigHandler, "zennovoRemoteConfigHandler");

    }

    // Not supported: always throws a NullPointerException.
    @Override
    public Long getRefreshInterval() {
        throw null;
    }

    // Not supported: always throws a NullPointerException.
    @Override
    public String getConfigKey() {
        throw null;
    }

    // Not supported: always throws a NullPointerException.
    @Override
    public String getConfigUrl() {
        throw null;
    }
}
