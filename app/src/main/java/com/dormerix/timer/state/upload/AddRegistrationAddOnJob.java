package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateRegistrationAddOnSchema;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Creates one new registration add-on on the server, for the registration's server id. A failed
 * result carries null.
 */
public class AddRegistrationAddOnJob extends RequestJob<AppStateUploadRequest, UIRegistrationAddOn> {
    private final UIRegistrationAddOn addOn;

    public AddRegistrationAddOnJob(AppStateUploadRequest request_, UIRegistrationAddOn addOn_) {
        super("registration add-on", request_);
        this.addOn = addOn_;
    }

    @Override
    public AddRegistrationAddOnJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = "for option " + addOn.getPaymentOptionId();
            CreateRegistrationAddOnSchema body = addOn.toCreate();

            API.instance.dormerixApiRegistrationAddOnApiCreateRegistrationAddOnAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<RegistrationAddOnSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload add-on " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(RegistrationAddOnSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // add-on now sends its server id.
                            addOn.getId().id = result.getId();
                            sendMessage("Uploaded add-on " + readable);
                            resolve(new RequestJobResult<>(true, addOn));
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
