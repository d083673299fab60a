package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Deletes one registration add-on on the server. A 404 counts as success because the add-on is
 * already gone.
 */
public class DeleteRegistrationAddOnJob extends RequestJob<AppStateUploadRequest, UIRegistrationAddOn> {
    private final UIRegistrationAddOn addOn;

    public DeleteRegistrationAddOnJob(AppStateUploadRequest request_, UIRegistrationAddOn addOn_) {
        super("registration add-on", request_);
        this.addOn = addOn_;
    }

    @Override
    public DeleteRegistrationAddOnJob execute() {
        try {
            String readable = "for option " + addOn.getPaymentOptionId();
            // A null server id means the add-on never reached the server. The job resolves with
            // success false but still carries the add-on, and no request is sent.
            if (addOn.getId().id == null) {
                sendMessage("Skipped deleting add-on " + readable + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, addOn));
                return this;
            }

            API.instance.dormerixApiRegistrationAddOnApiDeleteRegistrationAddOnAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    addOn.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 counts as success: the add-on is already gone.
                            if (statusCode == 404) {
                                sendMessage("Add-on already deleted " + readable);
                                resolve(new RequestJobResult<>(true, addOn));
                            } else {
                                sendMessage("Warning: Failed to delete add-on " + readable + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(Void _v, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted add-on " + readable);
                            resolve(new RequestJobResult<>(true, addOn));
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
