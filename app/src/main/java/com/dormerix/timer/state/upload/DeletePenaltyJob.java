package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Deletes one penalty on the server. A 404 counts as success because the penalty is already gone.
 */
public class DeletePenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    private final UIPenalty penalty;

    public DeletePenaltyJob(AppStateUploadRequest request_, UIPenalty penalty_) {
        super("penalty", request_);
        this.penalty = penalty_;
    }

    @Override
    public DeletePenaltyJob execute() {
        try {
            String readable = penalty.toReadable(request.state);
            // A null server id means the penalty never reached the server. The job resolves with
            // success false but still carries the penalty, and no request is sent.
            if (penalty.getId().id == null) {
                sendMessage("Skipped deleting penalty " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, penalty));
                return this;
            }

            API.instance.dormerixApiPenaltyApiDeletePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    penalty.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 counts as success: the penalty is already gone.
                            if (statusCode == 404) {
                                sendMessage("Penalty already deleted " + readable);
                                resolve(new RequestJobResult<>(true, penalty));
                            } else {
                                sendMessage("Warning: Failed to delete penalty " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(Void _v, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted penalty " + readable);
                            resolve(new RequestJobResult<>(true, penalty));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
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
