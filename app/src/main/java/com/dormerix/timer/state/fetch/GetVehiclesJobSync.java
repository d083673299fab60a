/*
 * Fetches the missing vehicles in parallel. The constructor reads the state and collects distinct
 * vehicle ids. Then execute starts one asynchronous get per id, and those calls share the found
 * list and a countdown. Whichever outcome brings the countdown to zero resolves the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the vehicles of the given entries that the state does not hold yet, all at once.
 * Resolves with the vehicles found, in every outcome (a vehicle that cannot be fetched is left
 * out), so its onDone always runs, also when it follows a failed job.
 */
public class GetVehiclesJobSync extends RequestJob<SyncRequestContext, List<UIVehicle>> {
    /**
     * Distinct ids in the order the entries list them, filled only by the constructor. Two entries
     * sharing a vehicle give one request.
     */
    private final List<ID> missing = new ArrayList<>();

    /**
     * Call on the FX thread: the missing vehicles are found here, from the state.
     */
    public GetVehiclesJobSync(SyncRequestContext request_, List<UIEventEntry> entries, EventState state) {
        super("vehicles", request_);
        for (UIEventEntry entry : entries) {
            ID id = entry.getVehicleId();
            // An ID whose id is null has no server number to ask for, so it is skipped.
            if (id != null && id.id != null && state.getVehicle(null, id) == null && !missing.contains(id)) {
                missing.add(id);
            }
        }
    }

    @Override
    public GetVehiclesJobSync execute() {
        List<UIVehicle> found = new ArrayList<>();
        // Resolved at once here because with no requests, no callback would ever bring the counter
        // to zero.
        if (missing.isEmpty()) {
            resolve(new RequestJobResult<>(true, found));
            return this;
        }

        // Starts at the number of requests. Each request counts down exactly once, through
        // failure, success or a failed start. Example: with three ids and one failure, the counter
        // goes 3, 2, 1, 0 and the job resolves with two vehicles.
        AtomicInteger left = new AtomicInteger(missing.size());
        for (ID id : missing) {
            try {
                API.instance.dormerixApiVehicleApiGetVehicleAsync(
                        GlobalState.getInstance().deviceCode,
                        GlobalState.getInstance().token,
                        id.id,
                        new ApiCallback<GetVehicleSchema>() {
                            @Override
                            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                sendMessage("Warning: Failed to get vehicle <internal id " + id.id + ">!");
                                countDown();
                            }

                            @Override
                            public void onSuccess(GetVehicleSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                                // Callbacks may arrive on different threads, so adds to the shared
                                // list are made under its lock.
                                synchronized (found) {
                                    found.add(new UIVehicle(result));
                                }
                                countDown();
                            }

                            @Override
                            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            }

                            @Override
                            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            }

                            private void countDown() {
                                if (left.decrementAndGet() == 0) {
                                    resolve(new RequestJobResult<>(true, found));
                                }
                            }
                        });
            } catch (Throwable t) {
                t.printStackTrace();
                // A call that could not start counts as finished, so the other requests can still
                // resolve the job.
                if (left.decrementAndGet() == 0) {
                    resolve(new RequestJobResult<>(true, found));
                }
            }
        }
        return this;
    }
}
