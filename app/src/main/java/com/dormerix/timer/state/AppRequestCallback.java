package com.dormerix.timer.state;

/**
 * Follows an upload (see AppStateUploadRequest.observers) or a download. Every method is called
 * on the FX thread. Progress runs from 0 to 100.
 */
public abstract class AppRequestCallback {
    public void setProgress(float progress) {
    }

    public void sendMessage(String message) {
    }

    /** The upload ended with changes still pending. */
    public abstract void failed();

    /** The upload ended with every change it took on uploaded. */
    public abstract void success();
}
