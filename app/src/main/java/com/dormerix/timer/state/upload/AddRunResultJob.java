package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateRunResultSchema;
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
 * Creates one new run on the server. The server id goes into the run's ID holder, which its
 * penalties share. A failed result carries null.
 */
public class AddRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {
    private final UIRunResult runResult;

    public AddRunResultJob(AppStateUploadRequest request_, UIRunResult runResult_) {
        super("run result", request_);
        this.runResult = runResult_;
    }

    @Override
    public AddRunResultJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = runResult.toReadable(request.state);
            CreateRunResultSchema body = runResult.toCreate();
            // Created locally without an event id; the held schema keeps it from now on.
            if (body.getEventId() == null) {
                body.setEventId(request.state.eventId);
            }

            API.instance.dormerixApiRunResultApiCreateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload run " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // run now sends its server id.
                            runResult.getId().id = result.getId();
                            sendMessage("Uploaded run " + readable);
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
            // Exceptions thrown while starting the call reject the job rather than resolving it.
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
