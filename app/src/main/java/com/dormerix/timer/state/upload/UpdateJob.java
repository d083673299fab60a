package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sends one object's current values to the server through the given operation. An object that is
 * not on the server is skipped.
 */
public class UpdateJob<T, B, R> extends RequestJob<AppStateUploadRequest, T> {
    /**
     * An operation of API.instance taking device code, token, event id, the object's server id
     * and its values.
     */
    public interface Update<B, R> {
        void start(String deviceCode, String token, Long eventId, Long id, B body, ApiCallback<R> callback) throws ApiException;
    }

    private final String noun;
    private final T object;
    private final ID id;
    private final Supplier<String> readable;
    private final Supplier<B> body;
    private final Update<B, R> update;

    /**
     * The name is the job's, the noun goes into the messages; readable and body are taken when
     * the job starts.
     */
    public UpdateJob(AppStateUploadRequest request, String name, String noun, T object, ID id,
            Supplier<String> readable, Supplier<B> body, Update<B, R> update) {
        super(name, request);
        this.noun = noun;
        this.object = object;
        this.id = id;
        this.readable = readable;
        this.body = body;
        this.update = update;
    }

    @Override
    public UpdateJob<T, B, R> execute() {
        try {
            String text = readable.get();
            // A null server id means the object never reached the server. The job resolves with
            // success false but still carries the object, and no request is sent.
            if (id.id == null) {
                sendMessage("Skipped updating " + noun + " " + text + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, object));
                return this;
            }

            update.start(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    id.id,
                    body.get(),
                    new ApiCallback<R>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404: the object is gone from the server, so there is nothing left
                            // to update; the result still carries it.
                            if (statusCode == 404) {
                                sendMessage("Skipped updating " + noun + " " + text + " (no longer on server).");
                                resolve(new RequestJobResult<>(false, object));
                            } else {
                                sendMessage("Warning: Failed to update " + noun + " " + text + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(R result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Updated " + noun + " " + text);
                            resolve(new RequestJobResult<>(true, object));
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
