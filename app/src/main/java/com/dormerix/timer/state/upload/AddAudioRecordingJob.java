/*
 * Uploads one locally stored audio recording to the server under its event and deletes the local
 * file once the server accepts it. execute first requires a non-empty file path and an existing
 * file, and if either check fails it resolves an unsuccessful result at once with no network call.
 * Otherwise the file is sent asynchronously with the device code and token from GlobalState. On
 * success the callback copies the server's segment data into the recording, removes the file and
 * resolves with the recording. Exceptions thrown while starting the upload are also resolved as
 * unsuccessful instead of calling reject.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.AudioSegmentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Job to upload an AudioRecording to the server.
 * On success, the local file is deleted.
 */
public class AddAudioRecordingJob extends RequestJob<AppStateUploadRequest, UIAudioRecording> {
    /**
     * The recording is the upload source and also the job's result value, because onSuccess
     * changes it in place with updateFrom.
     */
    private final UIAudioRecording audioRecording;

    public AddAudioRecordingJob(AppStateUploadRequest request, UIAudioRecording audioRecording) {
        super("audio recording", request);
        this.audioRecording = audioRecording;
    }

    @Override
    public AddAudioRecordingJob execute() {
        try {
            // Get local file path (empty until the recording is compressed)
            String localFilePath = audioRecording.getLocalFilePath();
            // Both null and an empty string mean no compressed file exists yet, so the early
            // return skips the upload entirely.
            if (localFilePath == null || localFilePath.isEmpty()) {
                sendMessage("Warning: Audio recording not yet compressed: " + audioRecording.toReadable());
                resolve(new RequestJobResult<>(false, null));
                return this;
            }

            File audioFile = new File(localFilePath);
            // A path can be set while the file itself is gone, and this check keeps a missing file
            // from being handed to the upload call.
            if (!audioFile.exists()) {
                sendMessage("Warning: Audio recording file not found: " + localFilePath);
                resolve(new RequestJobResult<>(false, null));
                return this;
            }

            Logger.log("AddAudioRecordingJob", "Uploading audio recording: " + audioRecording.toReadable() +
                " (file: " + audioFile.getName() + ", size: " + audioFile.length() + " bytes)");

            // The event ID is narrowed to int by the cast, and the recording's creation time is
            // sent along with the file itself.
            API.instance.dormerixApiAudioSegmentApiUploadAudioSegmentAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    (int) audioRecording.getEventId(),
                    audioRecording.getCreatedAt(),
                    audioFile,
                    new ApiCallback<AudioSegmentSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload audio recording " + audioRecording.toReadable() + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(AudioSegmentSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Update audioRecording with server data
                            audioRecording.updateFrom(result);

                            sendMessage("Uploaded audio recording " + audioRecording.toReadable());

                            // Delete local file after successful upload
                            String filePath = audioRecording.getLocalFilePath();
                            // The path is read again after updateFrom has run, so deletion uses
                            // whatever path the recording holds now; a failed or skipped delete is
                            // silent and the job still resolves as successful.
                            if (filePath != null) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    if (file.delete()) {
                                        Logger.log("AddAudioRecordingJob", "Deleted local file after upload: " + filePath);
                                    }
                                }
                            }

                            // The updated UIAudioRecording is returned rather than the
                            // AudioSegmentSchema, which matches the job's declared result type.
                            resolve(new RequestJobResult<>(true, audioRecording));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage; for example 1,000,000 of 4,000,000
                            // bytes written gives 25.0.
                            setProgress((float) bytesWritten / (float) contentLength * 100.0f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    }
            );
        } catch (Throwable t) {
            // A Throwable from the setup or the call start is logged and reported with the same
            // warning as a server failure, then resolved as unsuccessful.
            t.printStackTrace();
            Logger.log("AddAudioRecordingJob", "Failed to upload audio recording: " + t.getMessage());
            sendMessage("Warning: Failed to upload audio recording " + audioRecording.toReadable() + "!");
            resolve(new RequestJobResult<>(false, null));
        }
        // When the upload has started, this returns before it finishes; the early exits above have
        // already resolved.
        return this;
    }
}
