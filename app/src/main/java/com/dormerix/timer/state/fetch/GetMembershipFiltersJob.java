/*
 * Requests an event's membership filter groups in the background and resolves the job with a
 * MembershipFilterData that maps each filter type to competitor ids and driver names. execute
 * starts the call with the global device code and token, and returns before any response arrives;
 * the callback resolves the job later. A failed response still resolves as a success, with two
 * empty maps. Only an exception thrown while starting the call rejects. Download progress is
 * reported as a percentage.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventMembershipFiltersSchema;
import com.dormerix.model.MembershipFilterSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches membership filter data from the backend. On a failed response it resolves with empty data so the app can
 * continue; reject() is only called if the request cannot be started.
 */
public class GetMembershipFiltersJob extends RequestJob<AppStateFetchRequest, MembershipFilterData> {

    /**
     * Held as an int; the constructor's cast keeps only the low 32 bits of the long id.
     */
    private final int eventId;

    public GetMembershipFiltersJob(AppStateFetchRequest request, long eventId) {
        super("memberships", request);
        this.eventId = (int) eventId;
    }

    @Override
    public GetMembershipFiltersJob execute() {
        try {
            // This call runs in the background, so resolve or reject happens later in the
            // callback.
            API.instance.dormerixApiMembershipApiGetEventMembershipsAsync(
                    eventId,
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    new ApiCallback<EventMembershipFiltersSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The status code goes only into the message. The job resolves with
                            // the success flag true and empty maps, so consumers see no groups
                            // rather than an error.
                            sendMessage("Membership filters unavailable (status " + statusCode + "), continuing.");
                            resolve(new RequestJobResult<>(true, new MembershipFilterData(new LinkedHashMap<>(), new LinkedHashMap<>())));
                        }

                        @Override
                        public void onSuccess(EventMembershipFiltersSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            Map<String, List<Long>> map = new LinkedHashMap<>();
                            Map<String, List<String>> driverNamesMap = new LinkedHashMap<>();
                            // A null result or filter list leaves both maps empty. Null filters
                            // and filters with a null type are skipped.
                            if (result != null && result.getFilters() != null) {
                                for (MembershipFilterSchema filter : result.getFilters()) {
                                    if (filter != null && filter.getType() != null) {
                                        // The lists are copied, and a null list becomes an empty
                                        // one. If a type repeats, the later filter replaces the
                                        // earlier lists, and the LinkedHashMap keeps that type at
                                        // its first position.
                                        List<Long> ids = filter.getCompetitorIds() != null
                                                ? new ArrayList<>(filter.getCompetitorIds())
                                                : new ArrayList<>();
                                        map.put(filter.getType(), ids);
                                        List<String> names = filter.getDriverNames() != null
                                                ? new ArrayList<>(filter.getDriverNames())
                                                : new ArrayList<>();
                                        driverNamesMap.put(filter.getType(), names);
                                    }
                                }
                            }
                            // The count is the number of distinct filter types kept.
                            sendMessage("Got " + map.size() + " membership filter group(s)");
                            resolve(new RequestJobResult<>(true, new MembershipFilterData(map, driverNamesMap)));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {}

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                            // Progress is set only when the length is known and positive, which
                            // avoids dividing by zero. Reading 512 of 2048 bytes gives 25.0.
                            if (contentLength > 0) {
                                setProgress(((float) bytesRead / (float) contentLength) * 100.0f);
                            }
                        }
                    });
        } catch (Throwable t) {
            // Any Throwable raised while starting the request prints its stack trace and rejects
            // the job.
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
