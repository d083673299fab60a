package com.dormerix.timer.state;

import java.util.List;
import java.util.Map;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.PingResponseSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;

/**
 * Whether the cloud server answers, found out with its ping call.
 */
public class ServerAvailableChecker {
    public enum ServerStatus {
        AVAILABLE,
        NOT_AVAILABLE
    }

    /** The answer of the latest check; null before the first one has answered. */
    static public volatile ServerStatus status;

    private ServerAvailableChecker() {
    }

    /**
     * Pings the server, updates status and hands it to the callback, which runs off the FX thread.
     */
    static public void checkIsServerAvailable(Callback<ServerStatus> callback) {
        try {
            API.instance.dormerixApiStatusApiPingAsync(new ApiCallback<PingResponseSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    status = ServerStatus.NOT_AVAILABLE;
                    callback.call(ServerStatus.NOT_AVAILABLE);
                }

                @Override
                public void onSuccess(PingResponseSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    status = ServerStatus.AVAILABLE;
                    callback.call(ServerStatus.AVAILABLE);
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            status = ServerStatus.NOT_AVAILABLE;
            callback.call(ServerStatus.NOT_AVAILABLE);
        }
    }
}
