package com.dormerix.timer.state.fetch;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the drivers and co-drivers of the given entries that the state does not hold yet, one
 * GetCompetitorJob each, all at once. Resolves with the competitors found; one that cannot be
 * fetched is left out. With nothing to fetch it resolves at once with an empty list.
 */
public class GetCompetitorsJobSync extends RequestJob<SyncRequestContext, List<GetCompetitorSchema>> {
    private final List<ID> missing = new ArrayList<>();

    /**
     * Call on the FX thread: the missing competitors are found here, from the state.
     */
    public GetCompetitorsJobSync(SyncRequestContext request_, List<UIEventEntry> entries, EventState state) {
        super("competitors", request_);
        for (UIEventEntry entry : entries) {
            for (ID id : new ID[] { entry.getDriverId(), entry.getCoDriverId() }) {
                if (id != null && id.id != null && !state.competitorsById.containsKey(id) && !missing.contains(id)) {
                    missing.add(id);
                }
            }
        }
    }

    @Override
    public GetCompetitorsJobSync execute() {
        List<GetCompetitorSchema> found = new ArrayList<>();
        if (missing.isEmpty()) {
            resolve(new RequestJobResult<>(true, found));
            return this;
        }

        AtomicInteger left = new AtomicInteger(missing.size());
        for (ID id : missing) {
            new GetCompetitorJob(request, id).setOnDone(result -> {
                synchronized (found) {
                    if (result.success && result.result != null) {
                        found.add(result.result);
                    }
                }
                if (left.decrementAndGet() == 0) {
                    resolve(new RequestJobResult<>(true, found));
                }
            }).execute();
        }
        return this;
    }
}
