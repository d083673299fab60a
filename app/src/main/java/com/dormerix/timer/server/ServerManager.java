package com.dormerix.timer.server;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventState;

/**
 * Starts the on-site server (Server ▸ Start On-Site Server). The port comes from the system
 * property dormerix.serverPort, 8080 when it is not set; 0 picks a free port.
 */
public final class ServerManager {
    static public final String PORT_PROPERTY = "dormerix.serverPort";
    static public final int DEFAULT_PORT = 8080;

    private ServerManager() {
    }

    /**
     * Returns the running server, or null when it failed to start (the caller then shows "Failed
     * to Start Server"). Called on the FX thread.
     */
    static public OnSiteServer create(EventState state) {
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        try {
            return new OnSiteServer(state, port);
        } catch (Exception e) {
            Logger.log("ServerManager", "Failed to start the on-site server on port " + port + ": " + e);
            return null;
        }
    }
}
