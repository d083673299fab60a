package com.dormerix.timer;

/**
 * A callback that takes no value.
 */
public interface EmptyCallback {
    void call();
}
