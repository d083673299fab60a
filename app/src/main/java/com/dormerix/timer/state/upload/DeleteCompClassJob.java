package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Deletes one class on the server. A 404 counts as success because the class is already gone.
 */
public class DeleteCompClassJob extends RequestJob<AppStateUploadRequest, UICompClass> {
    private final UICompClass compClass;

    public DeleteCompClassJob(AppStateUploadRequest request_, UICompClass compClass_) {
        super("class", request_);
        this.compClass = compClass_;
    }

    @Override
    public DeleteCompClassJob execute() {
        try {
            String readable = compClass.toString();
            // A null server id means the class never reached the server. The job resolves with
            // success false but still carries the class, and no request is sent.
            if (compClass.getId().id == null) {
                sendMessage("Skipped deleting class " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, compClass));
                return this;
            }

            API.instance.dormerixApiCompClassApiDeleteCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    compClass.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 counts as success: the class is already gone.
                            if (statusCode == 404) {
                                sendMessage("Class already deleted " + readable);
                                resolve(new RequestJobResult<>(true, compClass));
                            } else {
                                sendMessage("Warning: Failed to delete class " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(Void _v, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted class " + readable);
                            resolve(new RequestJobResult<>(true, compClass));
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
