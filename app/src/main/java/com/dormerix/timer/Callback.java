package com.dormerix.timer;

/**
 * A callback that takes one value.
 */
public interface Callback<T> {
    void call(T value);
}
