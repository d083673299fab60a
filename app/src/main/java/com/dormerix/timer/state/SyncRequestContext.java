package com.dormerix.timer.state;

/**
 * What a RequestJob reports to while it runs: its status messages and its progress (0 to 100).
 * Both may be called from any thread.
 */
public interface SyncRequestContext {
    default void sendMessage(String message) {
    }

    default void setProgress(float progress) {
    }
}
