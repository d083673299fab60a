/*
 * STAND-IN for a microphone: a javax.sound.sampled mixer provider, so the program's audio
 * recording (AudioRecorder) runs on machines without a sound card. It offers one mixer
 * (MicMixer) whose TargetDataLine (ToneLine) captures a 440 Hz sine tone in real time.
 *
 * AudioSystem finds it through META-INF/services when the stubs classes are on the program's
 * class path, e.g. java --module-path <the program's module path> -cp stubs/target/classes
 * -m DormeRixTimer/com.dormerix.timer.DormeRixApplication (or with the stubs jar on the module
 * path as the automatic module "stubs").
 */
package com.dormerix.stubs.mic;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
public class MicMixerProvider extends MixerProvider {
    /**
     * One mixer for the whole JVM; AudioSystem makes a new provider for every look-up.
     */
    static private final MicMixer MIXER = new MicMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER.getMixerInfo()};
    }

    /**
     * A null info asks for this provider's default mixer.
     */
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
