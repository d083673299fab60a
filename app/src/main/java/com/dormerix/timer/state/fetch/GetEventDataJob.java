package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Fetches one thing the server holds for the download's event (the event itself, one of its
 * collections, or its latest update id) through the given operation. Every server response
 * resolves the job (a failure with success false and no result); only an exception while starting
 * the call rejects it.
 */
public class GetEventDataJob<T> extends RequestJob<AppStateFetchRequest, T> {
    /**
     * An operation of API.instance taking device code, token and event id.
     */
    public interface Fetch<T> {
        void start(String deviceCode, String token, Long eventId, ApiCallback<T> callback) throws ApiException;
    }

    private final Fetch<T> fetch;

    public GetEventDataJob(AppStateFetchRequest request, String name, Fetch<T> fetch) {
        super(name, request);
        this.fetch = fetch;
    }

    @Override
    public GetEventDataJob<T> execute() {
        try {
            fetch.start(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    new ApiCallback<T>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to get " + name + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Got " + name);
                            resolve(new RequestJobResult<>(true, result));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Unknown or zero length is skipped to avoid dividing by zero.
                            if (contentLength > 0) {
                                setProgress((float) bytesRead / (float) contentLength * 100.0f);
                            }
                        }
                    });
        } catch (Throwable t) {
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
