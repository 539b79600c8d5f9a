package com.melrelix.core;

public final class NetUtils {
    private NetUtils() {
    }

    /** True for the pseudo host {@code echo}, which the server answers itself. */
    public static boolean isEchoHost(String host) {
        return host != null && host.trim().equalsIgnoreCase("echo");
    }
}
