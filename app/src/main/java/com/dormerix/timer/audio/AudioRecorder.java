package com.dormerix.timer.audio;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.state.EventState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Handles audio recording with automatic 1-minute segmentation.
 * Each segment is saved, compressed, and handed to the segment-ready callback.
 */
public class AudioRecorder {

    /**
     * Both the first rotation delay and the rotation period, so segments begin one minute apart
     * after the first.
     */
    private static final int SEGMENT_DURATION_MS = 60_000; // 1 minute
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private final EventState eventState;
    private final Consumer<UIAudioRecording> onSegmentReady;

    private TargetDataLine microphone;
    private AudioFormat audioFormat;
    private boolean isRecording = false;
    private Timer segmentTimer;
    private Timer autoStopTimer;
    private int segmentCounter = 0;
    private File currentSegmentFile;
    private AudioInputStream currentAudioStream;
    private Thread recordingThread;

    // Single threaded executor for compressing files to avoid concurrent file operations
    private final ExecutorService compressionExecutor;

    // Track when current segment started
    private String currentSegmentStartTime;

    public AudioRecorder(EventState eventState, Consumer<UIAudioRecording> onSegmentReady) {
        this.eventState = eventState;
        this.onSegmentReady = onSegmentReady;
        // Daemon thread, so pending compressions never keep the JVM alive at exit; tasks run one
        // at a time in submission order.
        this.compressionExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("AudioCompressionThread");
            return t;
        });
    }

    /**
     * Start recording audio.
     * Recording will continue until stopRecording() is called or 12 hours have passed.
     */
    public void startRecording() {
        if (isRecording) {
            Logger.log("AudioRecorder", "Already recording");
            return;
        }

        try {
            // Set up audio format: 16-bit, mono, 44.1kHz
            audioFormat = new AudioFormat(44100.0f, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);

            if (!AudioSystem.isLineSupported(info)) {
                Logger.log("AudioRecorder", "Audio line not supported");
                throw new LineUnavailableException("Audio recording not supported on this system");
            }

            microphone = (TargetDataLine) AudioSystem.getLine(info);
            microphone.open(audioFormat);
            microphone.start();

            isRecording = true;
            // Numbering restarts at 1 for every recording session.
            segmentCounter = 0;

            // Schedule segment rotation every minute
            segmentTimer = new Timer("AudioSegmentTimer", true);
            segmentTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    rotateSegment();
                }
            }, SEGMENT_DURATION_MS, SEGMENT_DURATION_MS);

            // Auto-stop after 12 hours
            autoStopTimer = new Timer("AudioAutoStopTimer", true);
            autoStopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.log("AudioRecorder", "Auto-stopping recording after 12 hours");
                    stopRecording();
                }
            }, 12 * 60 * 60 * 1000); // 12 hours

            // Start first segment
            startNewSegment();

            Logger.log("AudioRecorder", "Recording started");

        } catch (LineUnavailableException e) {
            Logger.log("AudioRecorder", "Failed to start recording: " + e.getMessage());
            e.printStackTrace();
            stopRecording();
        }
    }

    /**
     * Stop recording audio.
     */
    public void stopRecording() {
        if (!isRecording) {
            return;
        }

        // Cleared first so a rotation already fired on the timer thread returns at its own guard.
        isRecording = false;

        // Cancel timers
        if (segmentTimer != null) {
            segmentTimer.cancel();
            segmentTimer = null;
        }

        if (autoStopTimer != null) {
            autoStopTimer.cancel();
            autoStopTimer = null;
        }

        // Stop the microphone first - this will stop all recording threads
        if (microphone != null) {
            // Must come before the join below: the writer thread only returns once reads from the
            // line end, and the interrupt alone does not end them.
            microphone.stop();
            microphone.close();
            microphone = null;
        }

        // Stop the current recording thread gracefully
        if (recordingThread != null) {
            recordingThread.interrupt();
            try {
                // Wait for the thread to finish writing
                while (recordingThread.isAlive()) {
                    recordingThread.join(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Finalize the last segment (now safely, after thread has stopped)
        if (currentSegmentFile != null) {
            finalizeSegment(currentSegmentFile);
        }

        Logger.log("AudioRecorder", "Recording stopped");
    }

    /**
     * Rotate to a new audio segment - finalize current and start new one.
     */
    private void rotateSegment() {
        if (!isRecording) {
            return;
        }

        // Stop current recording thread gracefully
        if (recordingThread != null) {
            // Stopping the line ends the writer's reads; the interrupt alone does not end them.
            microphone.stop();
            recordingThread.interrupt();
            try {
                // Wait for thread to finish writing, so no old writer reads the restarted line
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Finalize current segment
        if (currentSegmentFile != null) {
            finalizeSegment(currentSegmentFile);
        }

        // Start new segment
        microphone.start();
        startNewSegment();
    }

    /**
     * Start a new audio segment file and begin recording to it.
     */
    private void startNewSegment() {
        segmentCounter++;
        currentSegmentStartTime = LocalDateTime.now().format(TIMESTAMP_FORMATTER);

        String segmentFileName = String.format(
                "event_%d_audio_segment_%d_%s.wav",
                eventState.eventId,
                segmentCounter,
                currentSegmentStartTime.replace(":", "-")
        );

        // Create audio directory if needed
        File audioDir = new File(FileSystem.getFile("audio").getAbsolutePath());
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }

        currentSegmentFile = new File(audioDir, segmentFileName);

        // Create the audio input stream wrapping the microphone
        recordingThread = new Thread(() -> {
            // The lambda reads the currentSegmentFile field when it runs, not a captured copy.
            // The stream is not closed: that would close the line, which the next segment reads.
            try {
                AudioInputStream audioInputStream = new AudioInputStream(microphone);
                AudioSystem.write(
                        audioInputStream,
                        AudioFileFormat.Type.WAVE,
                        currentSegmentFile
                );
            } catch (IOException e) {
                // An IOException that follows a deliberate interrupt is expected and not logged.
                if (!Thread.currentThread().isInterrupted()) {
                    Logger.log("AudioRecorder", "Error writing audio segment: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        recordingThread.setDaemon(true);
        recordingThread.setName("AudioRecordingThread-" + segmentCounter);
        recordingThread.start();

        Logger.log("AudioRecorder", "Started segment " + segmentCounter + ": " + segmentFileName);
    }

    /**
     * Finalize a segment (compress and hand to the callback).
     */
    private void finalizeSegment(File segmentFile) {
        if (!segmentFile.exists()) {
            Logger.log("AudioRecorder", "Segment file does not exist: " + segmentFile.getAbsolutePath());
            return;
        }

        long fileSize = segmentFile.length();
        // An empty segment is deleted and never reaches the callback.
        if (fileSize == 0) {
            Logger.log("AudioRecorder", "Segment file is empty: " + segmentFile.getAbsolutePath());
            segmentFile.delete();
            return;
        }

        // Capture the start time before it gets overwritten
        String capturedStartTime = currentSegmentStartTime;

        Logger.log("AudioRecorder", "Finalizing segment: " + segmentFile.getName() +
                " (" + fileSize + " bytes)");

        // Create audio recording object
        UIAudioRecording audioRecording = new UIAudioRecording(
                eventState.eventId,
                segmentFile.getAbsolutePath(),
                capturedStartTime
        );

        // Compress segment on dedicated background thread
        compressionExecutor.submit(() -> compressSegment(audioRecording, segmentFile));
    }

    /**
     * Compress a segment file to ZIP format.
     */
    private void compressSegment(UIAudioRecording audioRecording, File segmentFile) {
        String zipFileName = segmentFile.getName().replace(".wav", ".zip");
        File zipFile = new File(segmentFile.getParentFile(), zipFileName);

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(segmentFile)) {

            ZipEntry zipEntry = new ZipEntry(segmentFile.getName());
            // ZipOutputStream deflates entries by default.
            zos.putNextEntry(zipEntry);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, length);
            }

            zos.closeEntry();
            // Completes the zip, so the file is whole before it is reported or the WAV deleted.
            zos.finish();

            Logger.log("AudioRecorder", "Compressed segment: " + zipFile.getName() +
                    " (original: " + segmentFile.length() + " bytes, compressed: " +
                    zipFile.length() + " bytes)");

            // Update audio recording with zip file
            audioRecording.setLocalFilePath(zipFile.getAbsolutePath());
            audioRecording.setFilename(zipFile.getName());

            // Delete original wav file
            if (segmentFile.delete()) {
                Logger.log("AudioRecorder", "Deleted original WAV file: " + segmentFile.getName());
            }

            // Notify that compression is complete and ready
            Platform.runLater(() -> onSegmentReady.accept(audioRecording));

        } catch (IOException e) {
            Logger.log("AudioRecorder", "Failed to compress segment: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check if currently recording.
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Clean up resources.
     */
    public void shutdown() {
        stopRecording();
        // Already-queued compressions still run; no new ones are accepted.
        compressionExecutor.shutdown();
    }
}
