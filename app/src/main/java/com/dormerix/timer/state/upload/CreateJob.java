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
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Creates one new object (run, penalty, entry, class, vehicle, registration or add-on) on the
 * server through the given operation. The server id goes into the object's ID holder, which
 * everything referring to it shares. A failed result carries null.
 */
public class CreateJob<T, B, R> extends RequestJob<AppStateUploadRequest, T> {
    /**
     * An operation of API.instance taking device code, token, event id and the new object.
     */
    public interface Create<B, R> {
        void start(String deviceCode, String token, Long eventId, B body, ApiCallback<R> callback) throws ApiException;
    }

    private final String noun;
    private final T object;
    private final ID id;
    private final Supplier<String> readable;
    private final Supplier<B> body;
    private final Function<R, Long> serverId;
    private final Create<B, R> create;

    /**
     * The name is the job's, the noun goes into the messages; readable and body are taken when
     * the job starts.
     */
    public CreateJob(AppStateUploadRequest request, String name, String noun, T object, ID id,
            Supplier<String> readable, Supplier<B> body, Function<R, Long> serverId, Create<B, R> create) {
        super(name, request);
        this.noun = noun;
        this.object = object;
        this.id = id;
        this.readable = readable;
        this.body = body;
        this.serverId = serverId;
        this.create = create;
    }

    @Override
    public CreateJob<T, B, R> execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String text = readable.get();

            create.start(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body.get(),
                    new ApiCallback<R>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload " + noun + " " + text + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(R result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // object now sends its server id.
                            id.id = serverId.apply(result);
                            sendMessage("Uploaded " + noun + " " + text);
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
            // Exceptions thrown while starting the call reject the job rather than resolving it.
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
