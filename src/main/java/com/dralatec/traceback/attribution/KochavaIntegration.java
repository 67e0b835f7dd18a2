package com.dralatec.traceback.attribution;

import com.kochava.base.Tracker;

/**
 * Collects the attribution that the Kochava SDK holds.
 */
final class KochavaIntegration {
    static final String SOURCE = "kochava";

    static Configuration getConfiguration() {
        return new Configuration(Tracker.class);
    }

    /**
     * What the lookup of the attribution searches.
     */
    static final class Configuration {
        /** The class whose static JSON field holds the attribution. */
        final Class trackerClass;

        Configuration(Class trackerClass) {
            this.trackerClass = trackerClass;
        }
    }
}
