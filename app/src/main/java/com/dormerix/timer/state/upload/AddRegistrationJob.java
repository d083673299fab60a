package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateRegistrationSchema;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Creates one new registration on the server with the server ids of its entries. Its add-ons
 * follow as changes of their own. A failed result carries null.
 */
public class AddRegistrationJob extends RequestJob<AppStateUploadRequest, UIRegistration> {
    private final UIRegistration registration;

    public AddRegistrationJob(AppStateUploadRequest request_, UIRegistration registration_) {
        super("registration", request_);
        this.registration = registration_;
    }

    @Override
    public AddRegistrationJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = "with " + registration.toCreate().getEntryIds().size() + " entries";
            CreateRegistrationSchema body = registration.toCreate();
            // Created locally without an event id; the held schema keeps it from now on.
            if (body.getEventId() == null) {
                body.setEventId(request.state.eventId);
            }

            API.instance.dormerixApiRegistrationApiCreateRegistrationAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<RegistrationSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload registration " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(RegistrationSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // registration now sends its server id.
                            registration.getId().id = result.getId();
                            sendMessage("Uploaded registration " + readable);
                            resolve(new RequestJobResult<>(true, registration));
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
