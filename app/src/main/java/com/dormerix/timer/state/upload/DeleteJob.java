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
 * Deletes one object on the server through the given operation. A 404 counts as success because
 * the object is already gone.
 */
public class DeleteJob<T> extends RequestJob<AppStateUploadRequest, T> {
    /**
     * An operation of API.instance taking device code, token, event id and the object's server id.
     */
    public interface Delete {
        void start(String deviceCode, String token, Long eventId, Long id, ApiCallback<Void> callback) throws ApiException;
    }

    private final String noun;
    private final T object;
    private final ID id;
    private final Supplier<String> readable;
    private final Delete delete;

    /**
     * The name is the job's, the noun goes into the messages; readable is taken when the job
     * starts.
     */
    public DeleteJob(AppStateUploadRequest request, String name, String noun, T object, ID id,
            Supplier<String> readable, Delete delete) {
        super(name, request);
        this.noun = noun;
        this.object = object;
        this.id = id;
        this.readable = readable;
        this.delete = delete;
    }

    @Override
    public DeleteJob<T> execute() {
        try {
            String text = readable.get();
            // A null server id means the object never reached the server. The job resolves with
            // success false but still carries the object, and no request is sent.
            if (id.id == null) {
                sendMessage("Skipped deleting " + noun + " " + text + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, object));
                return this;
            }

            delete.start(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    id.id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 counts as success: the object is already gone.
                            if (statusCode == 404) {
                                sendMessage(Character.toUpperCase(noun.charAt(0)) + noun.substring(1) + " already deleted " + text);
                                resolve(new RequestJobResult<>(true, object));
                            } else {
                                sendMessage("Warning: Failed to delete " + noun + " " + text + "!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(Void _v, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted " + noun + " " + text);
                            resolve(new RequestJobResult<>(true, object));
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
