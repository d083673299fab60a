package com.dormerix.timer.auto_timing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one timing interface per device type, so every config of a type shares one connection.
 * A null type may be stored (with a null interface).
 */
public final class DeviceHolder {
    static private final DeviceHolder instance = new DeviceHolder();

    private final Map<TimingDeviceType, TimingInterface> devices = new HashMap<>();

    private DeviceHolder() {
    }

    static public DeviceHolder getInstance() {
        return instance;
    }

    public synchronized boolean hasDevice(TimingDeviceType type) {
        return devices.containsKey(type);
    }

    public synchronized TimingInterface get(TimingDeviceType type) {
        return devices.get(type);
    }

    public synchronized void set(TimingDeviceType type, TimingInterface timingInterface) {
        devices.put(type, timingInterface);
    }

    /**
     * Closes every held interface and forgets them all; the next getTimingInterface() makes a new
     * one.
     */
    public void clearAndCloseAll() {
        ArrayList<TimingInterface> closing;
        synchronized (this) {
            closing = new ArrayList<>(devices.values());
            devices.clear();
        }
        for (TimingInterface ti : closing) {
            if (ti != null) {
                ti.close();
            }
        }
    }
}
