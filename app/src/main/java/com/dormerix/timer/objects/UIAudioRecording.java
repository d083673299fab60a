package com.dormerix.timer.objects;

import com.dormerix.model.AudioSegmentSchema;

/**
 * One recorded audio segment of an event. The raw .wav path is kept apart from the local file
 * path, which stays empty until the recording is compressed to a .zip; only the .zip is uploaded.
 */
public class UIAudioRecording {
    /** The server's id, null until uploaded. */
    private Long id;

    private long eventId;

    private String wavFilePath;

    private String createdAt;

    private String localFilePath;

    private String filename;

    private UIAudioRecording() {
        this.id = null;
    }

    /** createdAt is the segment's start, ISO local date-time. */
    public UIAudioRecording(long eventId, String wavFilePath, String createdAt) {
        this.eventId = eventId;
        this.wavFilePath = wavFilePath;
        this.createdAt = createdAt;
    }

    /** Takes the server id and stored file name once uploaded. */
    public void updateFrom(AudioSegmentSchema s) {
        id = s.getId();

        if (s.getFilename() != null) {
            filename = s.getFilename();
        }
    }

    public long getEventId() {
        return eventId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /** The compressed .zip, null until compressed. */
    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String toReadable() {
        return "recording from " + createdAt + (filename != null ? " (" + filename + ")" : "");
    }
}
