/*
 * Stand-in for the Capacitor runtime, the host that loads these plugins in an app; it is not
 * served as a library here. Only what the plugins and the example host use.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray(String json) throws JSONException {
        super(json);
    }

    /**
     * The entries in order, each cast to the element type when it is read.
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> toList() throws JSONException {
        List<E> list = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            list.add((E) get(i));
        }
        return list;
    }
}
