package com.dormerix.timer.state;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent.AppEventType;
import com.dormerix.timer.state.upload.AddAudioRecordingJob;
import com.dormerix.timer.state.upload.AddTimerDiagnosticJob;
import com.dormerix.timer.state.upload.CreateJob;
import com.dormerix.timer.state.upload.DeleteEventEntryJob;
import com.dormerix.timer.state.upload.DeleteJob;
import com.dormerix.timer.state.upload.UpdateJob;

import javafx.application.Platform;

/**
 * One upload of an event's pending changes: one job per recorded change, one job at a time,
 * oldest change first, so a new entry is on the server (and its shared ID holder has the server
 * id) before its runs and penalties are sent. A change waits, and stays pending, while an object
 * it refers to has no server id yet (its creation failed or waits too). Each uploaded change
 * leaves the pending set and the state is saved at once. Changes recorded while the upload runs
 * are taken on by it.
 *
 * Runs on the FX thread; jobs end on OkHttp threads and their messages, progress and results are
 * passed back to the FX thread. One upload runs per event state: asking again while one runs only
 * adds the listener to it.
 */
public class AppStateUploadRequest implements SyncRequestContext {
    /** Told about every upload, on the FX thread. An observer may remove itself when called. */
    static public final List<AppRequestCallback> observers = new CopyOnWriteArrayList<>();

    static private final Set<AppEventType> CREATES = EnumSet.of(AppEventType.AddRunResult, AppEventType.AddPenalty,
            AppEventType.AddEntry, AppEventType.AddClass, AppEventType.AddVehicle, AppEventType.AddRegistration,
            AppEventType.AddRegistrationAddOn);

    static private final Set<AppEventType> DELETES = EnumSet.of(AppEventType.DeleteRunResult, AppEventType.DeletePenalty,
            AppEventType.DeleteEntry, AppEventType.DeleteClass, AppEventType.DeleteRegistrationAddOn);

    // The upload running for each event state. FX thread only.
    static private final Map<EventState, AppStateUploadRequest> running = new IdentityHashMap<>();

    public final EventState state;

    // Told about this upload only, besides the observers.
    private final List<AppRequestCallback> listeners = new CopyOnWriteArrayList<>();

    // Changes this upload has taken on (uploaded, failed or waiting).
    private final Set<AppEvent> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    // The ID holders of objects whose creation did not reach the server in this upload; later
    // changes to them wait. Held by ID holder because a deleted object's pending changes read back
    // from the file are separate copies that share only their (still local) ID holder.
    private final Set<ID> notOnServer = Collections.newSetFromMap(new IdentityHashMap<>());

    private boolean anyLeftPending;

    // For the overall progress: jobs ended so far, and changes still to come when the current job
    // started.
    private volatile int jobsEnded;
    private volatile int toCome;

    private AppStateUploadRequest(EventState state) {
        this.state = state;
    }

    /**
     * Uploads the state's pending changes, or joins the upload already running for it. The
     * listener (may be null) is told about this upload only. Any thread.
     */
    static public void upload(EventState state, AppRequestCallback listener) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> upload(state, listener));
            return;
        }

        AppStateUploadRequest request = running.get(state);
        boolean start = request == null;
        if (start) {
            request = new AppStateUploadRequest(state);
            running.put(state, request);
        }
        if (listener != null && !request.listeners.contains(listener)) {
            request.listeners.add(listener);
        }
        if (start) {
            request.next();
        }
    }

    /**
     * Starts the job for the oldest change not taken on yet, or ends the upload.
     */
    private void next() {
        List<AppEvent> pending = state.getPendingEvents();
        for (int i = 0; i < pending.size(); i++) {
            AppEvent e = pending.get(i);
            if (!taken.add(e)) {
                continue;
            }

            Object payload = payloadOf(e);
            boolean waits = mustWait(e, payload);
            RequestJob<AppStateUploadRequest, ?> job = waits ? null : createJob(e);
            if (job == null) {
                anyLeftPending = true;
                if (CREATES.contains(e.type)) {
                    notOnServer.add(idOf(payload));
                }
                sendMessage(waits ? "Waiting: " + e.type + " " + e.toReadable(state) + " is uploaded after what it refers to."
                        : "Warning: " + e.type + " cannot be uploaded!");
                continue;
            }

            toCome = pending.size() - i - 1;
            start(job, e, payload);
            return;
        }

        finish();
    }

    private <T> void start(RequestJob<AppStateUploadRequest, T> job, AppEvent e, Object payload) {
        job.setOnDone(result -> Platform.runLater(() -> {
            // A failed job that still hands back its object found nothing to do on the server (a
            // change to something that never reached it): that change is done with as well.
            if (result.success || result.result != null) {
                state.markUploaded(e);
                state.save();
            } else {
                anyLeftPending = true;
                if (CREATES.contains(e.type)) {
                    notOnServer.add(idOf(payload));
                }
            }
            jobsEnded++;
            next();
        }));
        job.timeAndExecute();
    }

    private void finish() {
        running.remove(state);
        state.saveIfChanged();

        if (jobsEnded > 0) {
            tell(c -> c.setProgress(100));
        }
        if (anyLeftPending) {
            sendMessage(state.getUnsavedDataEventCount() + " changes still to upload.");
            tell(AppRequestCallback::failed);
        } else {
            sendMessage(jobsEnded > 0 ? "Upload complete." : "Nothing to upload.");
            tell(AppRequestCallback::success);
        }
    }

    /**
     * A change waits while its own object's creation did not go through in this upload, and a
     * new or changed object waits while an object it refers to has no server id yet.
     */
    private boolean mustWait(AppEvent e, Object payload) {
        if (notOnServer.contains(idOf(payload))) {
            return true;
        }
        if (DELETES.contains(e.type)) {
            return false;
        }

        List<ID> references = switch (e.type) {
            case AddRunResult, EditRunResult -> Arrays.asList(e.uiRunResult.getEntryId(), e.uiRunResult.getCompClassId());
            case AddPenalty, EditPenalty -> Arrays.asList(e.uiPenalty.getEntryId(), e.uiPenalty.getRunResultId());
            case AddEntry, EditEntry -> Arrays.asList(e.uiEventEntry.getCompClassId(), e.uiEventEntry.getVehicleId());
            case AddRegistrationAddOn -> Arrays.asList(e.uiRegistrationAddOn.getRegistrationId());
            default -> List.of();
        };
        for (ID id : references) {
            if (isWaitingForServerId(id)) {
                return true;
            }
        }

        // A registration lists its entries; only the state's entries can be checked.
        if (e.type == AppEventType.AddRegistration) {
            for (UIEventEntry entry : state.entries) {
                if (isWaitingForServerId(entry.getId()) && e.uiRegistration.hasEntry(entry.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A local id (it has a local key, so a scoring id) that has no server id yet. An empty holder
     * means "none" and does not wait.
     */
    static private boolean isWaitingForServerId(ID id) {
        return id != null && id.id == null && id.toTimingID() != null;
    }

    /**
     * The job that sends the change, or null when no job sends this type. A run, penalty, entry,
     * class or registration created locally has no event id yet; its held schema gets the event's
     * id when it is sent and keeps it from now on.
     */
    private RequestJob<AppStateUploadRequest, ?> createJob(AppEvent e) {
        UIRunResult run = e.uiRunResult;
        UIPenalty penalty = e.uiPenalty;
        UIEventEntry entry = e.uiEventEntry;
        UICompClass compClass = e.uiCompClass;
        UIVehicle vehicle = e.uiVehicle;
        UIRegistration registration = e.uiRegistration;
        UIRegistrationAddOn addOn = e.uiRegistrationAddOn;
        return switch (e.type) {
            case AddRunResult -> new CreateJob<>(this, "run result", "run", run, run.getId(), () -> run.toReadable(state),
                    run::toCreate, GetRunResultSchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiRunResultApiCreateRunResultAsync(d, t, ev, b.getEventId() != null ? b : b.eventId(ev), cb));
            case EditRunResult -> new UpdateJob<>(this, "run result", "run", run, run.getId(), () -> run.toReadable(state),
                    run::toUpdate, API.instance::dormerixApiRunResultApiUpdateRunResultAsync);
            case DeleteRunResult -> new DeleteJob<>(this, "run result", "run", run, run.getId(), () -> run.toReadable(state),
                    API.instance::dormerixApiRunResultApiDeleteRunResultAsync);
            case AddPenalty -> new CreateJob<>(this, "penalty", "penalty", penalty, penalty.getId(), () -> penalty.toReadable(state),
                    penalty::toCreate, GetPenaltySchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(d, t, ev, b.getEventId() != null ? b : b.eventId(ev), cb));
            case EditPenalty -> new UpdateJob<>(this, "penalty", "penalty", penalty, penalty.getId(), () -> penalty.toReadable(state),
                    penalty::toUpdate, API.instance::dormerixApiPenaltyApiUpdatePenaltyAsync);
            case DeletePenalty -> new DeleteJob<>(this, "penalty", "penalty", penalty, penalty.getId(), () -> penalty.toReadable(state),
                    API.instance::dormerixApiPenaltyApiDeletePenaltyAsync);
            case AddEntry -> new CreateJob<>(this, "event entry", "entry", entry, entry.getId(), () -> entry.toReadable(state),
                    entry::toCreate, GetEventEntrySchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiEntryApiCreateEventEntryAsync(d, t, ev, b.getEventId() != null ? b : b.eventId(ev), cb));
            case EditEntry -> new UpdateJob<>(this, "event entry", "entry", entry, entry.getId(), () -> entry.toReadable(state),
                    entry::toUpdate, API.instance::dormerixApiEntryApiUpdateEventEntryAsync);
            case DeleteEntry -> new DeleteEventEntryJob(this, entry);
            case AddClass -> new CreateJob<>(this, "class", "class", compClass, compClass.getId(), compClass::toString,
                    compClass::toCreate, GetCompClassSchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiCompClassApiCreateCompClassAsync(d, t, ev, b.getEventId() != null ? b : b.eventId(ev), cb));
            case EditClass -> new UpdateJob<>(this, "class", "class", compClass, compClass.getId(), compClass::toString,
                    compClass::toUpdate, API.instance::dormerixApiCompClassApiUpdateCompClassAsync);
            case DeleteClass -> new DeleteJob<>(this, "class", "class", compClass, compClass.getId(), compClass::toString,
                    API.instance::dormerixApiCompClassApiDeleteCompClassAsync);
            case AddVehicle -> new CreateJob<>(this, "vehicle", "vehicle", vehicle, vehicle.getId(), vehicle::toString,
                    vehicle::toCreate, GetVehicleSchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiVehicleApiCreateVehicleAsync(d, t, ev, b, cb));
            case AddRegistration -> new CreateJob<>(this, "registration", "registration", registration, registration.getId(),
                    () -> "with " + registration.toCreate().getEntryIds().size() + " entries",
                    registration::toCreate, RegistrationSchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiRegistrationApiCreateRegistrationAsync(d, t, ev, b.getEventId() != null ? b : b.eventId(ev), cb));
            case AddRegistrationAddOn -> new CreateJob<>(this, "registration add-on", "add-on", addOn, addOn.getId(),
                    () -> "for option " + addOn.getPaymentOptionId(),
                    addOn::toCreate, RegistrationAddOnSchema::getId, (d, t, ev, b, cb) ->
                    API.instance.dormerixApiRegistrationAddOnApiCreateRegistrationAddOnAsync(d, t, ev, b, cb));
            case DeleteRegistrationAddOn -> new DeleteJob<>(this, "registration add-on", "add-on", addOn, addOn.getId(),
                    () -> "for option " + addOn.getPaymentOptionId(),
                    API.instance::dormerixApiRegistrationAddOnApiDeleteRegistrationAddOnAsync);
            case AddAudioRecording -> new AddAudioRecordingJob(this, e.uiAudioRecording);
            case AddTimerDiagnostic -> new AddTimerDiagnosticJob(this, e.uiTimerDiagnostic);
            default -> null;
        };
    }

    /**
     * The object the change is about.
     */
    static Object payloadOf(AppEvent e) {
        for (Object o : new Object[] { e.uiRunResult, e.uiPenalty, e.uiEventEntry, e.uiCompClass, e.uiVehicle,
                e.uiCompetitor, e.uiRegistration, e.uiRegistrationAddOn, e.uiPayment, e.uiDeferredPayment,
                e.uiAudioRecording, e.uiTimerDiagnostic }) {
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * The ID of an object that can be created on the server, or null.
     */
    static private ID idOf(Object payload) {
        return switch (payload) {
            case UIRunResult o -> o.getId();
            case UIPenalty o -> o.getId();
            case UIEventEntry o -> o.getId();
            case UICompClass o -> o.getId();
            case UIVehicle o -> o.getId();
            case UIRegistration o -> o.getId();
            case UIRegistrationAddOn o -> o.getId();
            case null, default -> null;
        };
    }

    static boolean isDelete(AppEvent e) {
        return DELETES.contains(e.type);
    }

    @Override
    public void sendMessage(String message) {
        tell(c -> c.sendMessage(message));
    }

    @Override
    public void setProgress(float percent) {
        float overall = (jobsEnded + percent / 100f) / (jobsEnded + toCome + 1) * 100f;
        tell(c -> c.setProgress(overall));
    }

    /**
     * Calls this upload's listeners, then the observers, on the FX thread.
     */
    private void tell(Callback<AppRequestCallback> call) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> tell(call));
            return;
        }
        for (AppRequestCallback c : listeners) {
            call.call(c);
        }
        for (AppRequestCallback c : observers) {
            call.call(c);
        }
    }
}
