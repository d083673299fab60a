package com.dormerix.stubs.mic;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a microphone: a javax.sound.sampled mixer provider, so the program's audio
 * recording (AudioRecorder) runs on machines without a sound card. It offers one mixer whose
 * TargetDataLine captures a sine tone in real time (see ToneLine).
 * <p>
 * AudioSystem finds it through META-INF/services when these classes are on the program's class
 * path or, as the automatic module "stubs", on its module path.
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
