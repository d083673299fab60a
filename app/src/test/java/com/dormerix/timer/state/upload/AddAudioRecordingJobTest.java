package com.dormerix.timer.state.upload;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;

class AddAudioRecordingJobTest {
    @TempDir
    static Path dataDir;
    static CloudStandIn cloud;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.start(dataDir);
        cloud = FxTestSupport.startCloud();
        FxTestSupport.signIn("audio-test");
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    /** A compressed segment, recorded as MainWindow does, is uploaded and its zip deleted. */
    @Test
    void zipIsUploadedThenDeleted() throws Exception {
        EventState state = FxTestSupport.newState(1);
        // The name follows the segment naming pattern, and the entry written inside the zip uses
        // the same name with .wav.
        File zip = FileSystem.getFile("event_1_audio_segment_1_2026-04-18T08-00-00.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("event_1_audio_segment_1_2026-04-18T08-00-00.wav"));
            // Only a few bytes go in. The assertions check upload and deletion, not the audio
            // content.
            out.write("RIFF".getBytes());
        }
        // The recording's own path is the zip path with .zip swapped for .wav, while the next two
        // setters point it at the zip itself.
        UIAudioRecording recording = new UIAudioRecording(1, zip.getPath().replace(".zip", ".wav"), "2026-04-18T08:00:00");
        recording.setLocalFilePath(zip.getAbsolutePath());
        recording.setFilename(zip.getName());

        // Whichever callback the upload calls completes this future, and the test thread blocks on
        // it.
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        onFx(() -> {
            state.audioRecordings.add(recording);
            AppEvent.newAudioRecording(state, recording);
            AppStateUploadRequest.upload(state, new AppRequestCallback() {
                @Override
                public void failed() {
                    ended.complete(false);
                }

                @Override
                public void success() {
                    ended.complete(true);
                }
            });
        });
        // get throws a TimeoutException if neither callback runs within 20 s. A false from
        // failed() fails the assertion.
        assertTrue(ended.get(20, TimeUnit.SECONDS));
        assertFalse(zip.exists());
        // Zero unsaved events shows that the event queued above was sent.
        assertEquals(0, state.getUnsavedDataEventCount());
    }
}
