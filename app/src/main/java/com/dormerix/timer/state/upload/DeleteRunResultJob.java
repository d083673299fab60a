package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Deletes one run on the server. A 404 counts as success because the run is already gone.
 */
public class DeleteRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {
    private final UIRunResult runResult;

    public DeleteRunResultJob(AppStateUploadRequest request_, UIRunResult runResult_) {
        super("run result", request_);
        this.runResult = runResult_;
    }

    @Override
    public DeleteRunResultJob execute() {
        try {
            String readable = runResult.toReadable(request.state);
            // A null server id means the run never reached the server. The job resolves with
            // success false but still carries the run, and no request is sent.
            if (runResult.getId().id == null) {
                sendMessage("Skipped deleting run " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, runResult));
                return this;
            }

            API.instance.dormerixApiRunResultApiDeleteRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    runResult.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 counts as success: the run is already gone.
                            if (statusCode == 404) {
                                sendMessage("Run already deleted " + readable);
                                resolve(new RequestJobResult<>(true, runResult));
                            } else {
                                sendMessage("Warning: Failed to delete run " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(Void _v, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted run " + readable);
                            resolve(new RequestJobResult<>(true, runResult));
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
