/*
 * Runs a scripted session against the three plugins under Robolectric. run loads each plugin with
 * a listener that prints events and indexes the plugins by their @CapacitorPlugin name. It then
 * reads the script line by line, either raising an engine callback through ThreatListener.raise or
 * invoking a @PluginMethod reflectively with a PluginCall built from the line's JSON. outcome
 * reduces each call to one printed line.
 */
package com.zennovo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.zennovo.businessrasp.ZennovoPlugin;
import com.zennovo.capacitor.dynamiccertpinning.ZennovoDynamicTLSUpdater;
import com.zennovo.capacitor.dynamiccertpinning.ZennovoTLSPinningCore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rasp.ThreatListener;

/**
 * The start: does the Capacitor runtime's part for the three plugins under Robolectric. Each line
 * of the file named by -Dcalls is "Plugin.method {json data}" or "raise onEventX"; '#' lines and
 * blank lines are skipped. One line is printed a call, and one for each event.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // LinkedHashMap keeps load order, so the list of loaded names prints in that order.
        Map<String, Plugin> plugins = new LinkedHashMap<>();
        for (Plugin plugin : new Plugin[]{new ZennovoTLSPinningCore(), new ZennovoDynamicTLSUpdater(), new ZennovoPlugin()}) {
            PluginCalls.load(plugin, (event, data) -> System.out.println("event " + event + " " + data));
            plugins.put(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits only at the first run of whitespace, so JSON containing spaces stays whole:
            // "Zennovo.getEventIds {}" gives ["Zennovo.getEventIds", "{}"].
            String[] parts = line.split("\\s+", 2);
            try {
                if (parts[0].equals("raise")) {
                    // A bare "raise" has no parts[1]; the resulting ArrayIndexOutOfBoundsException
                    // is printed by the last catch.
                    ThreatListener.raise(parts[1]);
                    continue;
                }
                String[] target = parts[0].split("\\.", 2);
                Plugin plugin = plugins.get(target[0]);
                if (plugin == null || target.length < 2) {
                    System.out.println(parts[0] + " -> unknown plugin; these are loaded: " + plugins.keySet());
                    continue;
                }
                // getMethod finds only public methods that take exactly one PluginCall; any other
                // shape throws NoSuchMethodException, which is printed as an error.
                Method method = plugin.getClass().getMethod(target[1], PluginCall.class);
                // Public methods without @PluginMethod are refused, so only methods exposed to
                // JavaScript can be called.
                if (!method.isAnnotationPresent(PluginMethod.class)) {
                    throw new NoSuchMethodException(parts[0]);
                }
                // A missing JSON part means empty data; text that is not valid JSON fails here and
                // is printed as an error.
                PluginCall call = new PluginCall(new JSObject(parts.length > 1 ? parts[1] : "{}"));
                method.invoke(plugin, call);
                System.out.println(parts[0] + " -> " + outcome(call));
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the plugin method threw, so printing the cause shows
                // the method's own exception.
                System.out.println(parts[0] + " -> error " + e.getCause());
            } catch (Exception e) {
                System.out.println(parts[0] + " -> error " + e);
            }
        }
    }

    private static String outcome(PluginCall call) {
        // A result wins over an error. A call with neither prints "no answer", which marks a
        // method that never settled its call.
        if (call.getResult() != null) {
            return "resolve " + call.getResult();
        }
        if (call.getErrorMessage() == null) {
            return "no answer";
        }
        return "reject " + call.getErrorMessage()
                + (call.getErrorCode() != null ? " [" + call.getErrorCode() + "]" : "")
                + (call.getError() != null ? " " + call.getError().getMessage() : "");
    }
}
