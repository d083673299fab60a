package com.dormerix.timer.state;

/**
 * How a RequestJob ended: whether it succeeded, and what it produced (may be null, also on
 * success).
 */
public class RequestJobResult<T> {
    public final boolean success;
    public final T result;

    public RequestJobResult(boolean success, T result) {
        this.success = success;
        this.result = result;
    }
}
