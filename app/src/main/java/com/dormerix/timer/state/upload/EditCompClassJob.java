package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Sends one class's current names to the server. A class that is not on the server is skipped.
 */
public class EditCompClassJob extends RequestJob<AppStateUploadRequest, UICompClass> {
    private final UICompClass compClass;

    public EditCompClassJob(AppStateUploadRequest request_, UICompClass compClass_) {
        super("class", request_);
        this.compClass = compClass_;
    }

    @Override
    public EditCompClassJob execute() {
        try {
            String readable = compClass.toString();
            // A null server id means the class never reached the server. The job resolves with
            // success false but still carries the class, and no request is sent.
            if (compClass.getId().id == null) {
                sendMessage("Skipped updating class " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, compClass));
                return this;
            }

            API.instance.dormerixApiCompClassApiUpdateCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    compClass.getId().id,
                    compClass.toUpdate(),
                    new ApiCallback<GetCompClassSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404: the class is gone from the server, so there is nothing left
                            // to update; the result still carries it.
                            if (statusCode == 404) {
                                sendMessage("Skipped updating class " + readable + " (no longer on server).");
                                resolve(new RequestJobResult<>(false, compClass));
                            } else {
                                sendMessage("Warning: Failed to update class " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetCompClassSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Updated class " + readable);
                            resolve(new RequestJobResult<>(true, compClass));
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
