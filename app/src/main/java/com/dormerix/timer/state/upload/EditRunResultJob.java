package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Sends one run's current values to the server. A run that is not on the server is skipped.
 */
public class EditRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {
    private final UIRunResult runResult;

    public EditRunResultJob(AppStateUploadRequest request_, UIRunResult runResult_) {
        super("run result", request_);
        this.runResult = runResult_;
    }

    @Override
    public EditRunResultJob execute() {
        try {
            String readable = runResult.toReadable(request.state);
            // A null server id means the run never reached the server. The job resolves with
            // success false but still carries the run, and no request is sent.
            if (runResult.getId().id == null) {
                sendMessage("Skipped updating run " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, runResult));
                return this;
            }

            API.instance.dormerixApiRunResultApiUpdateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    runResult.getId().id,
                    runResult.toUpdate(),
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404: the run is gone from the server, so there is nothing left
                            // to update; the result still carries it.
                            if (statusCode == 404) {
                                sendMessage("Skipped updating run " + readable + " (no longer on server).");
                                resolve(new RequestJobResult<>(false, runResult));
                            } else {
                                sendMessage("Warning: Failed to update run " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Updated run " + readable);
                            resolve(new RequestJobResult<>(true, runResult));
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
