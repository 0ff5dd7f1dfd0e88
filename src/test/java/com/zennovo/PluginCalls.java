/*
 * Helpers that attach and load a plugin the way the host would, and that run one plugin method on
 * a fresh PluginCall.
 */
package com.zennovo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.function.BiConsumer;

import org.robolectric.RuntimeEnvironment;

/**
 * Joins plugins as the host does, for the tests.
 */
public final class PluginCalls {

    /**
     * Lets tests pass method references such as plugin::getEventIds while still allowing checked
     * exceptions.
     */
    public interface Method {
        void invoke(PluginCall call) throws Exception;
    }

    private PluginCalls() {
    }

    public static <T extends Plugin> T load(T plugin, BiConsumer<String, JSObject> listeners) {
        // attach comes first so that load already has the application context and the listener
        // callback.
        plugin.attach(RuntimeEnvironment.getApplication(), listeners);
        plugin.load();
        return plugin;
    }

    /**
     * Runs one plugin method on a call with this data and returns the call with its outcome.
     */
    public static PluginCall call(Method method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(data);
        method.invoke(call);
        // Returned whether the method resolved, rejected or did neither; callers inspect it.
        return call;
    }
}
