package com.zenlavex.irhost.constants;

/**
 * Shared constants.
 */
public class Constant {
    /**
     * Action of the local broadcast MinaService sends (extra "flag" 254) when the network changes
     * while the configuration screen is in front.
     */
    public final static String config_action = "com.zenlavex.irhost.config";
}
