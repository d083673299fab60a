package com.dormerix.timer.state.fetch;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.SyncRequestContext;

/**
 * The context of sync jobs that run without a window (the tail's competitor and vehicle fetch):
 * their messages go to the log, their progress nowhere.
 */
public class SimpleSyncRequestContext implements SyncRequestContext {
    @Override
    public void sendMessage(String message) {
        Logger.log("Sync", message);
    }
}
