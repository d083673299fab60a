package com.dormerix.timer;

/**
 * A callback that takes two values.
 */
public interface Callback2P<A, B> {
    void call(A a, B b);
}
