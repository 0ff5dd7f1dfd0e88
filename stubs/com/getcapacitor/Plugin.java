/*
 * Stand-in for the Capacitor runtime, the host that loads these plugins in an app; it is not
 * served as a library here. Only what the plugins and the example host use.
 */
package com.getcapacitor;

import android.content.Context;

import java.util.function.BiConsumer;

/**
 * Base of every plugin. The host attaches the app's Context and the receiver of events, then calls
 * load.
 */
public class Plugin {
    private Context context;
    private BiConsumer<String, JSObject> listeners;

    /**
     * The host's part: hands the plugin its Context and what receives its events.
     */
    public void attach(Context context, BiConsumer<String, JSObject> listeners) {
        this.context = context;
        this.listeners = listeners;
    }

    public void load() {
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sends an event to the JavaScript listeners of eventName.
     */
    protected void notifyListeners(String eventName, JSObject data) {
        // Here every event reaches the attached consumer; Capacitor drops events that no
        // JavaScript listener has subscribed to.
        listeners.accept(eventName, data);
    }
}
