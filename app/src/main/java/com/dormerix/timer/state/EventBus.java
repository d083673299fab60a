package com.dormerix.timer.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dormerix.timer.Callback;

/**
 * A simple publish/subscribe bus. Subscribers are called in order on the publisher's thread. A
 * subscriber may unsubscribe itself, or subscribe others, while it is being called.
 */
public class EventBus<T> {
    private final List<Callback<T>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Callback<T> callback) {
        subscribers.add(callback);
    }

    public void unsubscribe(Callback<T> callback) {
        subscribers.remove(callback);
    }

    public void publish(T value) {
        for (Callback<T> callback : subscribers) {
            callback.call(value);
        }
    }

    public void clear() {
        subscribers.clear();
    }

    public int size() {
        return subscribers.size();
    }
}
