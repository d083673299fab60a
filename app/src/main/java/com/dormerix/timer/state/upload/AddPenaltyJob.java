package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Creates one new penalty on the server, with the server ids of its entry and run read from their
 * holders. A failed result carries null.
 */
public class AddPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    private final UIPenalty penalty;

    public AddPenaltyJob(AppStateUploadRequest request_, UIPenalty penalty_) {
        super("penalty", request_);
        this.penalty = penalty_;
    }

    @Override
    public AddPenaltyJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = penalty.toReadable(request.state);
            CreatePenaltySchema body = penalty.toCreate();
            // Created locally without an event id; the held schema keeps it from now on.
            if (body.getEventId() == null) {
                body.setEventId(request.state.eventId);
            }

            API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<GetPenaltySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload penalty " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetPenaltySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // penalty now sends its server id.
                            penalty.getId().id = result.getId();
                            sendMessage("Uploaded penalty " + readable);
                            resolve(new RequestJobResult<>(true, penalty));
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
