/*
 * Fetches one competitor by its ID from the server as a step of a sync request, passing the device
 * code and token held in GlobalState. The call is asynchronous: execute starts it and returns this
 * at once, and the callback later reports the outcome through sendMessage and resolve, with
 * download progress fed to setProgress. A 404 and any other server failure both resolve with an
 * unsuccessful, empty result and differ only in the message text. Only an exception thrown while
 * starting the call goes to reject.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.List;
import java.util.Map;

public class GetCompetitorJob extends RequestJob<SyncRequestContext, GetCompetitorSchema> {
    /**
     * Server-side competitor ID; id.id is both the request key and the number quoted in the status
     * messages.
     */
    private final ID id;

    public GetCompetitorJob(SyncRequestContext request, ID id) {
        super("competitor", request);
        this.id = id;
    }

    @Override
    public GetCompetitorJob execute() {
        try {
            API.instance.dormerixApiCompetitorApiGetCompetitorAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    id.id,
                    true, true,
                    new ApiCallback<GetCompetitorSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            // A 404 means the server has no such competitor, so the message reads
                            // as a skip rather than a warning, though the resolved result is the
                            // same as for other failures.
                            if (statusCode == 404) {
                                sendMessage("Could not find competitor <internal id " + id.id + ">, continuing.");
                                resolve(new RequestJobResult<>(false, null));
                            } else {
                                sendMessage("Warning: Failed to get competitor <internal id " + id.id + ">!");
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetCompetitorSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The fetched schema itself becomes the job's value, so callers
                            // receive the raw GetCompetitorSchema.
                            sendMessage("Got competitor " + result.getName());

                            resolve(new RequestJobResult<>(true, result));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Both operands are cast to float before dividing, so fractions
                            // survive; for example 512 of 2048 bytes gives 0.25 times 100, which
                            // is 25.0.
                            setProgress((float) bytesRead / (float) contentLength * 100.0f);
                        }
                    });
        } catch (Throwable t) {
            // Only errors raised while building or starting the call land here, before any
            // callback can run, and they end in reject rather than resolve.
            t.printStackTrace();
            reject();
        }
        // The job is returned before the result exists; the outcome arrives later through the
        // callback.
        return this;
    }
}
