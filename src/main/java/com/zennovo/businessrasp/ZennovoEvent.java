/*
 * Defines a fixed set of thirteen threat event types, each a singleton that carries an integer id.
 * The id is drawn at random once, when the subclass is first initialized, so it stays the same for
 * the life of the process but differs from one run to the next. toJsonArray gathers all thirteen
 * ids into a JSON array, and ThreatEventForwarder passes these same singletons to the plugin, so
 * the ids on both sides agree within one run.
 */
package com.zennovo.businessrasp;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;

/**
 * The private constructor limits subclasses to the nested classes below, so the set of event types
 * is closed.
 */
public abstract class ZennovoEvent {

    public static final EventIdsProvider Companion = new EventIdsProvider();
    /**
     * This field is final and set only by the constructor, so an event's id never changes after
     * creation.
     */
    private final int id;

    private ZennovoEvent(int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }

    public static final class EventIdsProvider {

        private EventIdsProvider() {
        }

        /**
         * Reading each INSTANCE here runs that subclass's static initializer if it has not run
         * yet, so the first call draws every id not already drawn. Later calls build a new array
         * holding the same values.
         */
        public final JSONArray toJsonArray() {
            return new JSONArray(CollectionsKt.listOf(new Integer[]{
                    Integer.valueOf(ThreatEventA.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventJ.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventC2.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventF.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventI.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventL.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventK.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventM.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventE3.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventN.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventH.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventG.INSTANCE.getId()),
                    Integer.valueOf(ThreatEventD.INSTANCE.getId())
            }));
        }
    }

    // Each event type gets a random id between 10000 and 999999999 when its instance is created.

    public static final class ThreatEventA extends ZennovoEvent {
        /**
         * The instance is built in the static initializer, so the id is fixed on first use of
         * ThreatEventA and every reader sees that same object.
         */
        public static final ThreatEventA INSTANCE = new ThreatEventA();

        private ThreatEventA() {
            // IntRange includes both ends, so 10000 and 999999999 are both possible, out of
            // 999990000 values in all.
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventC2 extends ZennovoEvent {
        public static final ThreatEventC2 INSTANCE = new ThreatEventC2();

        private ThreatEventC2() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventD extends ZennovoEvent {
        public static final ThreatEventD INSTANCE = new ThreatEventD();

        private ThreatEventD() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventE3 extends ZennovoEvent {
        public static final ThreatEventE3 INSTANCE = new ThreatEventE3();

        private ThreatEventE3() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventF extends ZennovoEvent {
        public static final ThreatEventF INSTANCE = new ThreatEventF();

        private ThreatEventF() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventG extends ZennovoEvent {
        public static final ThreatEventG INSTANCE = new ThreatEventG();

        private ThreatEventG() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventH extends ZennovoEvent {
        public static final ThreatEventH INSTANCE = new ThreatEventH();

        private ThreatEventH() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventI extends ZennovoEvent {
        public static final ThreatEventI INSTANCE = new ThreatEventI();

        private ThreatEventI() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventJ extends ZennovoEvent {
        public static final ThreatEventJ INSTANCE = new ThreatEventJ();

        private ThreatEventJ() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventK extends ZennovoEvent {
        public static final ThreatEventK INSTANCE = new ThreatEventK();

        private ThreatEventK() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventL extends ZennovoEvent {
        public static final ThreatEventL INSTANCE = new ThreatEventL();

        private ThreatEventL() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    public static final class ThreatEventM extends ZennovoEvent {
        public static final ThreatEventM INSTANCE = new ThreatEventM();

        private ThreatEventM() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }

    /**
     * A new event type reaches JavaScript only if toJsonArray lists its id; defining the class
     * alone does not publish it.
     */
    public static final class ThreatEventN extends ZennovoEvent {
        public static final ThreatEventN INSTANCE = new ThreatEventN();

        private ThreatEventN() {
            super(RangesKt.random(new IntRange(10000, 999999999), Random.Default));
        }
    }
}
