package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Sends one entry's current values to the server. An entry that is not on the server is skipped.
 */
public class EditEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {
    private final UIEventEntry eventEntry;

    public EditEventEntryJob(AppStateUploadRequest request_, UIEventEntry eventEntry_) {
        super("event entry", request_);
        this.eventEntry = eventEntry_;
    }

    @Override
    public EditEventEntryJob execute() {
        try {
            String readable = eventEntry.toReadable(request.state);
            // A null server id means the entry never reached the server. The job resolves with
            // success false but still carries the entry, and no request is sent.
            if (eventEntry.getId().id == null) {
                sendMessage("Skipped updating entry " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, eventEntry));
                return this;
            }

            API.instance.dormerixApiEntryApiUpdateEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    eventEntry.getId().id,
                    eventEntry.toUpdate(),
                    new ApiCallback<GetEventEntrySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404: the entry is gone from the server, so there is nothing left
                            // to update; the result still carries it.
                            if (statusCode == 404) {
                                sendMessage("Skipped updating entry " + readable + " (no longer on server).");
                                resolve(new RequestJobResult<>(false, eventEntry));
                            } else {
                                sendMessage("Warning: Failed to update entry " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetEventEntrySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Updated entry " + readable);
                            resolve(new RequestJobResult<>(true, eventEntry));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            setProgress((float) bytesWritten / (float) contentLength * 100.0f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    }
            );
        } catch (Throwable t) {
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
