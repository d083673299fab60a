package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreatePaymentLinkSchema;
import com.dormerix.model.PaymentLinkSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;

import java.util.List;
import java.util.Map;

/**
 * Asks the cloud to send a driver a link to pay for an entry online.
 */
public class PaymentLinkHelper {
    private PaymentLinkHelper() {
    }

    /**
     * Either contact may be null, but not both. When the server is reachable and the entry is
     * already on it, the link is requested now. Otherwise (offline, or an entry not uploaded yet),
     * or when the server cannot be reached after all, the request waits for the next upload that
     * gets everything to the server (uploads run every 30 seconds while the server answers), and
     * is sent then. The waiting request lives as long as the program runs. Call on the FX thread.
     */
    static public void createPaymentLink(EventState state, UIEventEntry entry, String email, String phone) {
        if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE || entry.getId().id == null) {
            sendAfterNextUpload(state, entry, email, phone);
        } else {
            send(state, entry, email, phone);
        }
    }

    static private void sendAfterNextUpload(EventState state, UIEventEntry entry, String email, String phone) {
        Logger.log("PaymentLinkHelper", "Payment link for entry " + entry.getId() + " waits for the next upload");
        AppStateUploadRequest.observers.add(new AppRequestCallback() {
            @Override
            public void failed() {
                // Still offline or the entry did not get through; the next upload tries again.
            }

            @Override
            public void success() {
                // An entry deleted in the meantime gets no link.
                if (!state.entries.contains(entry)) {
                    AppStateUploadRequest.observers.remove(this);
                } else if (entry.getId().id != null) {
                    AppStateUploadRequest.observers.remove(this);
                    send(state, entry, email, phone);
                }
            }
        });
    }

    static private void send(EventState state, UIEventEntry entry, String email, String phone) {
        CreatePaymentLinkSchema body = new CreatePaymentLinkSchema().email(email).phone(phone);
        try {
            API.instance.dormerixApiPaymentLinkApiCreatePaymentLinkAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    entry.getId().id,
                    body,
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            Logger.log("PaymentLinkHelper", "Payment link for entry " + entry.getId() + " failed: " + e.getMessage());
                            // Status 0: no answer, so the request waits for the device to be back
                            // online. A refusal by the server would be refused again and is not kept.
                            if (statusCode == 0) {
                                sendAfterNextUpload(state, entry, email, phone);
                            }
                        }

                        @Override
                        public void onSuccess(PaymentLinkSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            Logger.log("PaymentLinkHelper", "Payment link for entry " + entry.getId() + " created: "
                                    + (result != null ? result.getUrl() : ""));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    });
        } catch (ApiException e) {
            Logger.log("PaymentLinkHelper", "Payment link for entry " + entry.getId() + " not started: " + e.getMessage());
            sendAfterNextUpload(state, entry, email, phone);
        }
    }
}
