package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateCompClassSchema;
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
 * Creates one new class on the server; entries and runs of the class share its ID holder. A failed
 * result carries null.
 */
public class AddCompClassJob extends RequestJob<AppStateUploadRequest, UICompClass> {
    private final UICompClass compClass;

    public AddCompClassJob(AppStateUploadRequest request_, UICompClass compClass_) {
        super("class", request_);
        this.compClass = compClass_;
    }

    @Override
    public AddCompClassJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = compClass.toString();
            CreateCompClassSchema body = compClass.toCreate();
            // Created locally without an event id; the held schema keeps it from now on.
            if (body.getEventId() == null) {
                body.setEventId(request.state.eventId);
            }

            API.instance.dormerixApiCompClassApiCreateCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<GetCompClassSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload class " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetCompClassSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // class now sends its server id.
                            compClass.getId().id = result.getId();
                            sendMessage("Uploaded class " + readable);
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
            // Exceptions thrown while starting the call reject the job rather than resolving it.
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
