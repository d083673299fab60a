package com.dormerix.timer.auto_timing;

/**
 * A display or split timer reported online or offline by the base station.
 */
public record DisplayStatus(String id, boolean online, StatusType type) {
    public enum StatusType {
        DISPLAY,
        SPLIT_TIMER
    }
}
