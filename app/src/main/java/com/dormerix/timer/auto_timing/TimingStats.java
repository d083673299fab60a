package com.dormerix.timer.auto_timing;

/**
 * Counts from a timing source.
 *
 * @param carsStarted starts still waiting for a finish
 */
public record TimingStats(int carsStarted) {
}
