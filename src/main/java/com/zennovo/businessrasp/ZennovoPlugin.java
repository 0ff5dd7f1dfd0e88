/*
 * Bridges the RASP engine's callbacks to JavaScript. load stores the plugin in a static field and
 * registers a ThreatListener that gets ThreatEventForwarder.instance for both callback arguments.
 * That forwarder hands each event to the stored plugin, which emits it through
 * notifyListeners(ZennovoEvent). getEventIds gives JavaScript the full id list to match incoming
 * events against.
 */
package com.zennovo.businessrasp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import kotlin.jvm.internal.Intrinsics;

import rasp.ThreatListener;

/**
 * Hands the RASP engine's events to JavaScript as "threatEvent" with the event's id, and
 * publishes the ids so that JavaScript can tell the events apart.
 */
@CapacitorPlugin(name = "Zennovo")
public final class ZennovoPlugin extends Plugin {

    public static final Companion Companion = new Companion();
    /**
     * The plugin loaded last; ThreatEventForwarder sends every event to it.
     */
    private static ZennovoPlugin instance;

    @Override
    public void load() {
        super.load();
        // Stored before the listener is registered, so the instance is in place by the time the
        // engine can raise events.
        instance = this;
        new ThreatListener(ThreatEventForwarder.instance, ThreatEventForwarder.instance).registerListener(this.getContext());
    }

    @PluginMethod
    public final void getEventIds(final PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        call.resolve(new JSObject().put("ids", ZennovoEvent.Companion.toJsonArray()));
    }

    public final void notifyListeners(ZennovoEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.notifyListeners("threatEvent", new JSObject().put("id", event.getId()));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Null until some plugin has run load.
         */
        public final ZennovoPlugin getInstance() {
            return ZennovoPlugin.instance;
        }
    }
}
