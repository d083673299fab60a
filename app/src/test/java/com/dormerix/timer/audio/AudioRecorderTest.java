package com.dormerix.timer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.UIAudioRecording;

/**
 * Records from the stand-in microphone (stubs, on the test class path).
 */
class AudioRecorderTest {
    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    @Test
    void segmentIsWrittenZippedAndHandedOver() throws Exception {
        BlockingQueue<UIAudioRecording> ready = new LinkedBlockingQueue<>();
        // Finished segments reach the test through the queue's add, so the test thread can wait on
        // poll.
        AudioRecorder recorder = new AudioRecorder(FxTestSupport.newState(42), ready::add);
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        Thread.sleep(1000);
        recorder.stopRecording();

        // Waits up to ten seconds, as the segment may be handed over after stopRecording returns.
        UIAudioRecording segment = ready.poll(10, TimeUnit.SECONDS);
        assertNotNull(segment);
        assertEquals(42, segment.getEventId());
        LocalDateTime.parse(segment.getCreatedAt());
        File zip = new File(segment.getLocalFilePath());
        // The WAV's name is the zip's with the extension swapped. The zip's first entry must carry
        // that name.
        String wavName = zip.getName().replace(".zip", ".wav");
        assertTrue(zip.getName().startsWith("event_42_audio_segment_1_"), zip.getName());
        assertFalse(new File(zip.getParentFile(), wavName).exists());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertEquals(wavName, in.getNextEntry().getName());
            AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(in.readAllBytes()));
            assertEquals(44100f, wav.getFormat().getSampleRate());
            // About a second of sound, as the WAV header says once the writer has finished.
            long frames = wav.getFrameLength();
            // At 44100 frames per second, 22050 and 88200 frames are half a second and two
            // seconds. That range leaves room around the one-second sleep.
            assertTrue(frames > 22050 && frames < 88200, "frames: " + frames);
        }
        recorder.shutdown();
    }

    @Test
    void withoutAnyAudioLineRecordingDoesNotStart() {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // AudioSystem finds mixer providers through the context class loader; this one hides the
        // stand-in microphone's registration, as when the program runs without it.
        thread.setContextClassLoader(new ClassLoader(loader) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.equals("META-INF/services/" + MixerProvider.class.getName())
                        ? Collections.emptyEnumeration() : super.getResources(name);
            }
        });
        try {
            assumeTrue(AudioSystem.getTargetLineInfo(new Line.Info(TargetDataLine.class)).length == 0,
                    "this machine has a microphone");
            AudioRecorder recorder = new AudioRecorder(FxTestSupport.newState(43), segment -> { });
            recorder.startRecording();
            assertFalse(recorder.isRecording());
            // list gives null when the audio folder does not exist, which also counts as no files.
            String[] files = FileSystem.getFile("audio").list((dir, name) -> name.startsWith("event_43_"));
            assertTrue(files == null || files.length == 0);
        } finally {
            thread.setContextClassLoader(loader);
        }
    }
}
