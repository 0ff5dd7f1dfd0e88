/*
 * Receives threat and status callbacks through ThreatListener and turns each one into a
 * notifyListeners call on the current ZennovoPlugin instance. It keeps no state of its own, so the
 * callbacks can arrive in any order and any number of times.
 */
package com.zennovo.businessrasp;

import rasp.ThreatListener;

/**
 * One shared listener for both callback interfaces. Each onEvent method forwards exactly its
 * matching ZennovoEvent singleton, so JavaScript receives the same id that toJsonArray publishes.
 */
public final class ThreatEventForwarder implements ThreatListener.ThreatCallback, ThreatListener.StatusCallback {

    /**
     * This is the only instance, because the constructor below is private. It implements both
     * callback interfaces, so this one object can be passed wherever either callback type is
     * required.
     */
    public static final ThreatEventForwarder instance = new ThreatEventForwarder();

    private ThreatEventForwarder() {
    }

    @Override
    public void onEventK() {
        // The plugin instance is looked up on every callback rather than held in a field, so each
        // event goes to whatever instance getInstance returns at that moment.
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventK.INSTANCE);
    }

    @Override
    public void onEventF() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventF.INSTANCE);
    }

    @Override
    public void onEventN() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventN.INSTANCE);
    }

    @Override
    public void onEventI() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventI.INSTANCE);
    }

    @Override
    public void onEventA() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventA.INSTANCE);
    }

    @Override
    public void onEventG() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventG.INSTANCE);
    }

    @Override
    public void onEventJ() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventJ.INSTANCE);
    }

    @Override
    public void onEventL() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventL.INSTANCE);
    }

    @Override
    public void onEventM() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventM.INSTANCE);
    }

    @Override
    public void onEventD() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventD.INSTANCE);
    }

    @Override
    public void onEventE3() {
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventE3.INSTANCE);
    }

    @Override
    public void onEventC2() {
        // Like every method above, this returns nothing and does no filtering, so the event is
        // forwarded each time the callback fires.
        ZennovoPlugin.Companion.getInstance().notifyListeners(ZennovoEvent.ThreatEventC2.INSTANCE);
    }
}
