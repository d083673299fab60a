package com.dormerix.timing_core.lib;

/**
 * One line of the fun stats, for example "Cone Killer": "A with 5 cones.".
 */
public class FunStat {
    public String title;
    public String text;

    public FunStat(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
