/*
 * Downloads an event's server data as a chain of jobs and then merges it into the state. Each
 * job's done callback hops to the FX thread, stores the result in a field, moves jobIndex on and
 * starts the next job. The chain therefore runs strictly in constructor order, with only one job
 * in flight at a time. The result fields are written only by those callbacks and read only by
 * merge(). setProgress and sendMessage are the SyncRequestContext side: jobs report through them,
 * and they turn each job's percentage into overall progress and forward it to the listener on the
 * FX thread.
 */
package com.dormerix.timer.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.dormerix.model.DeferredPaymentSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.model.LatestEventUpdateSchema;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.fetch.GetEventDataJob;
import com.dormerix.timer.state.fetch.GetMembershipFiltersJob;
import com.dormerix.timer.state.fetch.MembershipFilterData;

import javafx.application.Platform;

/**
 * One download of everything the server holds for an event: one fetch job after the other, then,
 * only when every fetch succeeded, one merge into the event state and a save. Objects from the
 * server replace the local copies; objects with a pending local change stay as they are (new ones
 * are kept, changed ones keep their local values, deleted ones are not brought back), so nothing
 * waiting for upload is lost. The tail cursor moves to the server's latest update.
 *
 * Start and listener calls on the FX thread.
 */
public class AppStateFetchRequest implements SyncRequestContext {
    public final EventState state;

    private final AppRequestCallback listener;

    /**
     * Execution order is the order the constructor adds the jobs.
     */
    private final List<RequestJob<AppStateFetchRequest, ?>> jobs = new ArrayList<>();

    /**
     * Written on the FX thread in the done callback but read in setProgress, which a job may call
     * from another thread.
     */
    private volatile int jobIndex;

    // What the server sent. FX thread only.
    private LatestEventUpdateSchema latest;
    /**
     * Each field stays null until its job succeeds. merge() treats a null list as empty and a null
     * event as "keep the current one".
     */
    private EventSchema event;
    private List<GetCompClassSchema> compClasses;
    private List<GetEventEntrySchema> entries;
    private List<GetRunResultSchema> runResults;
    private List<GetPenaltySchema> penalties;
    private List<GetCompetitorSchema> competitors;
    private List<GetVehicleSchema> vehicles;
    private List<EventSegmentSchema> segments;
    private List<RegistrationSchema> registrations;
    private List<DeferredPaymentSchema> deferredPayments;
    private List<GetPaymentSchema> payments;
    private MembershipFilterData memberships;

    /**
     * The listener hears the progress and messages, then success() or failed().
     */
    public AppStateFetchRequest(EventState state, AppRequestCallback listener) {
        this.state = state;
        this.listener = listener;

        // The latest update id is taken first, so what changes while the rest is fetched is
        // repeated by the tail rather than missed.
        this.<LatestEventUpdateSchema>add("latest update",
                (d, t, id, cb) -> API.instance.dormerixApiEventUpdateApiGetLatestEventUpdateIdAsync(d, t, id, cb), r -> latest = r);
        // Each add only registers a job; nothing is requested until start(). The lambdas pass
        // their four arguments unchanged to the matching API method.
        this.<EventSchema>add("event",
                (d, t, id, cb) -> API.instance.dormerixApiEventApiGetEventAsync(d, t, id, cb), r -> event = r);
        this.<List<GetCompClassSchema>>add("classes",
                (d, t, id, cb) -> API.instance.dormerixApiCompClassApiListEventCompClassesAsync(d, t, id, cb), r -> compClasses = r);
        this.<List<GetEventEntrySchema>>add("entries",
                (d, t, id, cb) -> API.instance.dormerixApiEntryApiListEventEntriesAsync(d, t, id, cb), r -> entries = r);
        this.<List<GetRunResultSchema>>add("run results",
                (d, t, id, cb) -> API.instance.dormerixApiRunResultApiListEventRunResultsAsync(d, t, id, cb), r -> runResults = r);
        this.<List<GetPenaltySchema>>add("penalties",
                (d, t, id, cb) -> API.instance.dormerixApiPenaltyApiListEventPenaltiesAsync(d, t, id, cb), r -> penalties = r);
        this.<List<GetCompetitorSchema>>add("competitors",
                (d, t, id, cb) -> API.instance.dormerixApiCompetitorApiListEventCompetitorsAsync(d, t, id, cb), r -> competitors = r);
        this.<List<GetVehicleSchema>>add("vehicles",
                (d, t, id, cb) -> API.instance.dormerixApiVehicleApiListEventVehiclesAsync(d, t, id, cb), r -> vehicles = r);
        this.<List<EventSegmentSchema>>add("segments",
                (d, t, id, cb) -> API.instance.dormerixApiEventSegmentApiListEventSegmentsAsync(d, t, id, cb), r -> segments = r);
        this.<List<RegistrationSchema>>add("registrations",
                (d, t, id, cb) -> API.instance.dormerixApiRegistrationApiListEventRegistrationsAsync(d, t, id, cb), r -> registrations = r);
        this.<List<DeferredPaymentSchema>>add("deferred payments",
                (d, t, id, cb) -> API.instance.dormerixApiDeferredPaymentApiListEventDeferredPaymentsAsync(d, t, id, cb), r -> deferredPayments = r);
        this.<List<GetPaymentSchema>>add("payments",
                (d, t, id, cb) -> API.instance.dormerixApiPaymentApiListEventPaymentsAsync(d, t, id, cb), r -> payments = r);
        // The membership filters use their own job type, built with the event id, rather than
        // GetEventDataJob.
        add(new GetMembershipFiltersJob(this, state.eventId), r -> memberships = r);
    }

    /**
     * Wraps a single API call in a GetEventDataJob under the given name and registers it like any
     * other job.
     */
    private <T> void add(String name, GetEventDataJob.Fetch<T> fetch, Callback<T> keep) {
        add(new GetEventDataJob<>(this, name, fetch), keep);
    }

    /**
     * A failed job ends the download; the state is left untouched.
     */
    private <T> void add(RequestJob<AppStateFetchRequest, T> job, Callback<T> keep) {
        // The done callback may arrive on any thread, so the handling runs on the FX thread. On
        // failure it returns without advancing jobIndex or calling next(). No later job runs and
        // merge() never happens; results already stored in the fields are simply not used.
        job.setOnDone(result -> Platform.runLater(() -> {
            if (!result.success) {
                sendMessage("Download failed; nothing was changed.");
                listener.failed();
                return;
            }
            keep.call(result.result);
            // The increment comes before next(), so next() starts the following job, and any later
            // progress report counts the finished job as whole.
            jobIndex++;
            next();
        }));
        jobs.add(job);
    }

    public void start() {
        next();
    }

    private void next() {
        // The constructor registers 13 jobs, so indexes 0 to 12 each start a job, and reaching 13
        // leads to the merge.
        if (jobIndex < jobs.size()) {
            jobs.get(jobIndex).timeAndExecute();
            return;
        }

        merge();
        // The listener is called directly here. Going through this.setProgress would compute (13 +
        // 1) / 13 * 100, about 107.7, because jobIndex already equals the job count.
        listener.setProgress(100);
        sendMessage("Download complete.");
        listener.success();
    }

    private void merge() {
        // Objects with a pending change, and the ids of those deleted locally by kind of object
        // (a run and an entry may have the same server id).
        Set<Object> pending = Collections.newSetFromMap(new IdentityHashMap<>());
        // The pending set compares by identity, so only the exact instance held by a pending event
        // counts. An equal copy from the server does not.
        Map<Class<?>, List<ID>> deleted = new HashMap<>();
        List<UIRegistrationAddOn> pendingAddOns = new ArrayList<>();
        for (AppEvent e : state.getPendingEvents()) {
            pending.add(AppStateUploadRequest.payloadOf(e));
            if (AppStateUploadRequest.isDelete(e)) {
                // Deleted IDs are grouped by the payload's class, so each merged list is checked
                // only against deletions of its own kind.
                deleted.computeIfAbsent(AppStateUploadRequest.payloadOf(e).getClass(), c -> new ArrayList<>()).add(idOfDeleted(e));
            } else if (e.uiRegistrationAddOn != null) {
                // Add and edit events for add-ons are kept so they can be applied again once the
                // registrations have been replaced.
                pendingAddOns.add(e.uiRegistrationAddOn);
            }
        }

        if (event != null) {
            state.event = new UIEvent(event);
        }
        state.compClasses = merged(state.compClasses, wrap(compClasses, UICompClass::new), UICompClass::getId, pending, deleted.getOrDefault(UICompClass.class, List.of()));
        state.entries = merged(state.entries, wrap(entries, UIEventEntry::new), UIEventEntry::getId, pending, deleted.getOrDefault(UIEventEntry.class, List.of()));

        // Queue position and waiting for the timer are known on this device only.
        List<UIRunResult> serverRuns = wrap(runResults, UIRunResult::new);
        // Device-only fields are copied from the local run with the same ID onto the server copy.
        // For example, a local run with queueOrder 4 and no pending change is replaced by the
        // server copy, which still carries queueOrder 4. A pending local run is kept whole by
        // merged() anyway.
        for (UIRunResult run : serverRuns) {
            UIRunResult local = EventState.findById(state.runResults, run.getId(), UIRunResult::getId);
            if (local != null) {
                run.isAutoTiming = local.isAutoTiming;
                run.queueOrder = local.queueOrder;
            }
        }
        state.runResults = merged(state.runResults, serverRuns, UIRunResult::getId, pending, deleted.getOrDefault(UIRunResult.class, List.of()));
        state.penalties = merged(state.penalties, wrap(penalties, UIPenalty::new), UIPenalty::getId, pending, deleted.getOrDefault(UIPenalty.class, List.of()));

        Map<ID, UICompetitor> competitorsById = new HashMap<>();
        // Competitors are not merged; the map is rebuilt from the server alone, and a later entry
        // with the same ID wins. AppEvent records no competitor change, so there is never a
        // pending competitor to lose here.
        for (UICompetitor competitor : wrap(competitors, UICompetitor::new)) {
            competitorsById.put(competitor.getId(), competitor);
        }
        state.competitorsById = competitorsById;

        // Vehicles are merged against the state's full vehicle list. Both collections are then
        // rebuilt from empty through addVehicleToLists, so the old collections are dropped.
        List<UIVehicle> allVehicles = merged(state.getVehicles(), wrap(vehicles, UIVehicle::new), UIVehicle::getId, pending, deleted.getOrDefault(UIVehicle.class, List.of()));
        state.vehiclesByCompetitor = new HashMap<>();
        state.globalVehicles = new ArrayList<>();
        for (UIVehicle vehicle : allVehicles) {
            state.addVehicleToLists(vehicle);
        }

        // Segments, deferred payments and payments are replaced wholesale. AppEvent only ever
        // applies changes to these from the server and never records them as pending.
        state.segments = wrap(segments, UIEventSegment::new);

        // Add-ons come inside their registration; local add-on changes are applied again.
        state.registrations = merged(state.registrations, wrap(registrations, UIRegistration::new), UIRegistration::getId, pending, deleted.getOrDefault(UIRegistration.class, List.of()));
        for (UIRegistration registration : state.registrations) {
            // An add-on deleted locally is removed from every registration, because the server's
            // registrations may still contain it.
            registration.getAddOns().removeIf(addOn -> deleted.getOrDefault(UIRegistrationAddOn.class, List.of()).contains(addOn.getId()));
        }
        for (UIRegistrationAddOn addOn : pendingAddOns) {
            state.addAddOnToRegistration(addOn);
        }

        state.deferredPayments = wrap(deferredPayments, UIDeferredPayment::new);
        state.payments = wrap(payments, UIPayment::new);
        state.membershipFilters = memberships.competitorIdsByType;
        state.membershipDriverNameFilters = memberships.driverNamesByType;

        Long latestId = latest != null ? latest.getLatestId() : null;
        // The cursor only moves forward. With lastTailedId 120, a server value of 118 leaves 120
        // and a value of 130 sets 130; a missing value leaves the cursor unchanged.
        if (latestId != null && (state.lastTailedId == null || latestId > state.lastTailedId)) {
            state.lastTailedId = latestId;
        }

        // The whole merge counts as one change and is saved once, after every list has been
        // replaced.
        state.changeCounter++;
        state.save();
    }

    static private ID idOfDeleted(AppEvent e) {
        // The fields are tested in order: run, penalty, entry, class, and otherwise the add-on.
        if (e.uiRunResult != null) return e.uiRunResult.getId();
        if (e.uiPenalty != null) return e.uiPenalty.getId();
        if (e.uiEventEntry != null) return e.uiEventEntry.getId();
        if (e.uiCompClass != null) return e.uiCompClass.getId();
        return e.uiRegistrationAddOn.getId();
    }

    /**
     * The server's objects in server order, each replaced by the local one when that has a pending
     * change, leaving out those deleted locally; then the local objects with a pending change that
     * the server does not have (new ones).
     */
    static private <T> List<T> merged(List<T> local, List<T> fromServer, Function<T, ID> getId, Set<Object> pending, List<ID> deleted) {
        // Example: local [A(1) pending, B(2), C(5) pending], server [B'(2), A'(1), D'(3)], deleted
        // [3]. Result: B' from the server, A kept as the local copy, D' skipped, then C appended,
        // giving [B', A, C].
        List<T> out = new ArrayList<>();
        // Tracks by identity the local copies already placed, so a pending object the server also
        // has is not appended a second time in the second loop.
        Set<T> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        for (T serverCopy : fromServer) {
            ID id = getId.apply(serverCopy);
            if (deleted.contains(id)) {
                continue;
            }
            T localCopy = EventState.findById(local, id, getId);
            if (localCopy != null && pending.contains(localCopy)) {
                out.add(localCopy);
                kept.add(localCopy);
            } else {
                out.add(serverCopy);
            }
        }
        for (T localCopy : local) {
            // kept.add returns false for a copy already placed in the first loop, which filters
            // those out.
            if (pending.contains(localCopy) && kept.add(localCopy)) {
                out.add(localCopy);
            }
        }
        return out;
    }

    /**
     * A missing list counts as empty.
     */
    static private <S, T> List<T> wrap(List<S> schemas, Function<S, T> wrapper) {
        // A fresh list is built on every call, so the state never shares a list with the schema
        // data.
        List<T> out = new ArrayList<>();
        if (schemas != null) {
            for (S schema : schemas) {
                out.add(wrapper.apply(schema));
            }
        }
        return out;
    }

    @Override
    public void sendMessage(String message) {
        // Off the FX thread the call re-posts itself, so the listener is always called on the FX
        // thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> sendMessage(message));
            return;
        }
        listener.sendMessage(message);
    }

    @Override
    public void setProgress(float percent) {
        // Computed before the thread hop, with jobIndex as it stands at this call. Example: 13
        // jobs, jobIndex 2, percent 50 gives (2 + 0.5) / 13 * 100, about 19.2.
        float overall = (jobIndex + percent / 100f) / jobs.size() * 100f;
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> listener.setProgress(overall));
            return;
        }
        listener.setProgress(overall);
    }
}
