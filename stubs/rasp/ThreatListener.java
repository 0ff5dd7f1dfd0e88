/*
 * Stand-in for the RASP (runtime self-protection) detection engine that the app links; its
 * detections are not rebuilt here. Only what the plugins and the example host use.
 */
package rasp;

import android.content.Context;

/**
 * The engine reports each detection to the callbacks of the listener that was registered last.
 */
public class ThreatListener {

    public interface ThreatCallback {
        void onEventK();

        void onEventF();

        void onEventN();

        void onEventI();

        void onEventA();

        void onEventG();

        void onEventJ();

        void onEventL();

        void onEventM();

        void onEventD();
    }

    public interface StatusCallback {
        void onEventE3();

        void onEventC2();
    }

    private static ThreatListener registered;

    private final ThreatCallback threatCallback;
    private final StatusCallback statusCallback;

    public ThreatListener(ThreatCallback threatCallback, StatusCallback statusCallback) {
        this.threatCallback = threatCallback;
        this.statusCallback = statusCallback;
    }

    public void registerListener(Context context) {
        registered = this;
    }

    /**
     * The engine's part: calls the callback of that name, such as "onEventA", on the registered
     * listener.
     */
    public static void raise(String callback) throws ReflectiveOperationException {
        try {
            ThreatCallback.class.getMethod(callback).invoke(registered.threatCallback);
        } catch (NoSuchMethodException e) {
            StatusCallback.class.getMethod(callback).invoke(registered.statusCallback);
        }
    }
}
