package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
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
 * Sends one penalty's current values to the server. A penalty that is not on the server is
 * skipped.
 */
public class EditPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    private final UIPenalty penalty;

    public EditPenaltyJob(AppStateUploadRequest request_, UIPenalty penalty_) {
        super("penalty", request_);
        this.penalty = penalty_;
    }

    @Override
    public EditPenaltyJob execute() {
        try {
            String readable = penalty.toReadable(request.state);
            // A null server id means the penalty never reached the server. The job resolves with
            // success false but still carries the penalty, and no request is sent.
            if (penalty.getId().id == null) {
                sendMessage("Skipped updating penalty " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, penalty));
                return this;
            }

            API.instance.dormerixApiPenaltyApiUpdatePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    penalty.getId().id,
                    penalty.toUpdate(),
                    new ApiCallback<GetPenaltySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404: the penalty is gone from the server, so there is nothing left
                            // to update; the result still carries it.
                            if (statusCode == 404) {
                                sendMessage("Skipped updating penalty " + readable + " (no longer on server).");
                                resolve(new RequestJobResult<>(false, penalty));
                            } else {
                                sendMessage("Warning: Failed to update penalty " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetPenaltySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Updated penalty " + readable);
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
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
