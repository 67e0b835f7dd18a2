package com.dralatec.traceback.integrations.ogury;

/**
 * Version numbers of the Ogury integration.
 */
public final class TracebackOgury extends OguryListener {
    /**
     * The version number of the integration.
     */
    public static final String INTEGRATION_VERSION = "2.0.3";

    /**
     * The minimum SDK version supported by the integration.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "3.0.13";

    /**
     * The maximum SDK version supported by the integration.
     */
    public static final String SDK_MAX_SUPPORTED_VERSION = "3.0.19";

    /**
     * The minimum agent version supported by the integration.
     */
    public static final String MIN_AGENT_VERSION = "2.6.0";
}
