package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateEventEntrySchema;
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
 * Creates one new event entry on the server. The server id goes into the entry's ID holder, which
 * its runs and penalties share. A failed result carries null.
 */
public class AddEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {
    private final UIEventEntry eventEntry;

    public AddEventEntryJob(AppStateUploadRequest request_, UIEventEntry eventEntry_) {
        super("event entry", request_);
        this.eventEntry = eventEntry_;
    }

    @Override
    public AddEventEntryJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = eventEntry.toReadable(request.state);
            CreateEventEntrySchema body = eventEntry.toCreate();
            // Created locally without an event id; the held schema keeps it from now on.
            if (body.getEventId() == null) {
                body.setEventId(request.state.eventId);
            }

            API.instance.dormerixApiEntryApiCreateEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<GetEventEntrySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload entry " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetEventEntrySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // entry now sends its server id.
                            eventEntry.getId().id = result.getId();
                            sendMessage("Uploaded entry " + readable);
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
            // Exceptions thrown while starting the call reject the job rather than resolving it.
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
