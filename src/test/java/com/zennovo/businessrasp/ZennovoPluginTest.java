/*
 * Tests the RASP bridge plugin: its published event ids, the delivery of engine callbacks as
 * threatEvent notifications, and that the RemoteConfigSource getters throw for an empty handler.
 */
package com.zennovo.businessrasp;

import static com.zennovo.PluginCalls.call;
import static com.zennovo.PluginCalls.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rasp.ThreatListener;

@RunWith(RobolectricTestRunner.class)
public class ZennovoPluginTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Each test gets a freshly loaded plugin, and loading makes it the static instance that
     * receives raised events; notifications land in events as "name data".
     */
    private final ZennovoPlugin plugin = load(new ZennovoPlugin(), (name, data) -> events.add(name + " " + data));

    private JSONArray eventIds() throws Exception {
        return call(plugin::getEventIds, new JSObject()).getResult().getJSONArray("ids");
    }

    @Test
    public void eventIdsAreThirteenDistinctStableIds() throws Exception {
        JSONArray ids = eventIds();
        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.getInt(i);
            assertTrue(id >= 10000 && id <= 999999999);
            distinct.add(id);
        }
        // Thirteen distinct values are required; a second call returning identical text shows that
        // the list and its order are stable.
        assertEquals(13, distinct.size());
        assertEquals(ids.toString(), eventIds().toString());
    }

    @Test
    public void engineCallbacksReachJavaScriptWithTheirEventIds() throws Exception {
        JSONArray ids = eventIds();

        ThreatListener.raise("onEventA");
        ThreatListener.raise("onEventC2");

        // Traced: onEventA arrives as ids[0] and onEventC2 as ids[2], each wrapped as {"id": n},
        // in the order raised.
        assertEquals(List.of("threatEvent {\"id\":" + ids.getInt(0) + "}", "threatEvent {\"id\":" + ids.getInt(2) + "}"), events);
    }

    @Test
    public void remoteConfigSourceCannotBeRead() {
        RemoteConfigSource source = new RemoteConfigSource(new ZennovoRemoteConfigHandler());

        // Each getter is expected to throw NullPointerException when the source is built on a
        // handler that carries nothing.
        assertThrows(NullPointerException.class, source::getRefreshInterval);
        assertThrows(NullPointerException.class, source::getConfigKey);
        assertThrows(NullPointerException.class, source::getConfigUrl);
    }
}
