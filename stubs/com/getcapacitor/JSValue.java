/*
 * Stand-in for the Capacitor runtime, the host that loads these plugins in an app; it is not
 * served as a library here. Only what the plugins and the example host use.
 */
package com.getcapacitor;

/**
 * One value of a call's data, of whatever JSON type it has.
 */
public class JSValue {
    private final Object value;

    public JSValue(PluginCall call, String name) {
        this.value = call.getData().opt(name);
    }

    public Object getValue() {
        return value;
    }
}
