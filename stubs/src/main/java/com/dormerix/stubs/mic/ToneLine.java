package com.dormerix.stubs.mic;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.TargetDataLine;

/**
 * Stand-in for a microphone's capture line (see MicMixerProvider): while started it captures a
 * 440 Hz sine tone in real time, at the sample rate it was opened with, into a buffer of half a
 * second by default (older frames are lost when readers fall behind).
 * <p>
 * Like a sound card's line, read blocks until the requested frames are captured, and returns
 * what it has (possibly nothing) once the line is stopped or closed; interrupts don't end it.
 */
class ToneLine implements TargetDataLine {
    static private final double TONE_HZ = 440.0;
    static private final double AMPLITUDE = 0.3 * Short.MAX_VALUE;

    private final DataLine.Info info;
    private AudioFormat format;
    private int bufferFrames;
    private boolean open = false;
    private boolean running = false;
    /**
     * Frames captured before the latest start, and when that start was.
     */
    private long capturedBeforeStart;
    private long runningSince;
    /**
     * Frames handed to readers or lost to overrun.
     */
    private long position;

    ToneLine(DataLine.Info info) {
        this.info = info;
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) {
        if (open) {
            return;
        }
        this.format = format;
        this.bufferFrames = Math.max(1, bufferSize / format.getFrameSize());
        capturedBeforeStart = 0;
        position = 0;
        open = true;
    }

    @Override
    public void open(AudioFormat format) {
        open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
    }

    @Override
    public void open() {
        open(new AudioFormat(44100.0f, 16, 1, true, false));
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            runningSince = System.nanoTime();
            running = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            capturedBeforeStart = getLongFramePosition();
            running = false;
            notifyAll();
        }
    }

    @Override
    public synchronized void close() {
        stop();
        open = false;
        notifyAll();
    }

    /**
     * Frames captured and not yet read; when more than the buffer holds, the oldest are dropped.
     */
    private long ready() {
        long captured = getLongFramePosition();
        if (captured - position > bufferFrames) {
            position = captured - bufferFrames;
        }
        return captured - position;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        int frames = len / frameSize;
        int done = 0;
        while (done < frames && open) {
            long ready = ready();
            if (ready == 0) {
                if (!running) {
                    break;
                }
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    // Ignored, as a sound card's line does.
                }
                continue;
            }
            int n = (int) Math.min(ready, frames - done);
            for (int i = 0; i < n; i++) {
                short sample = (short) (AMPLITUDE
                        * Math.sin(2 * Math.PI * TONE_HZ * (position + i) / format.getSampleRate()));
                int at = off + (done + i) * frameSize;
                b[at] = (byte) sample;
                b[at + 1] = (byte) (sample >> 8);
            }
            position += n;
            done += n;
        }
        return done * frameSize;
    }

    @Override
    public synchronized int available() {
        return open ? (int) ready() * format.getFrameSize() : 0;
    }

    /**
     * Nothing waits for output on a capture line; readers take what was captured.
     */
    @Override
    public void drain() {
    }

    @Override
    public synchronized void flush() {
        if (open) {
            position = getLongFramePosition();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    /**
     * Frames captured since the line was opened.
     */
    @Override
    public synchronized long getLongFramePosition() {
        if (!running) {
            return capturedBeforeStart;
        }
        return capturedBeforeStart
                + (long) ((System.nanoTime() - runningSince) * (double) format.getFrameRate() / 1e9);
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public DataLine.Info getLineInfo() {
        return info;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
