/*
 * Applies one change to an EventState and announces it as an AppEvent, along one of two paths.
 * Recorded edits go through record(), which writes the log line, adds the change to the pending
 * list and saves before publishing. Server changes go through applyLocal(), which only bumps
 * changeCounter and publishes. Every static method changes the state's lists first and builds the
 * event afterwards, so the save, the log line and every subscriber see the state with the change
 * already in it. The server-side adds use addIfNew to skip IDs the state already holds.
 */
package com.dormerix.timer.state;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UITimerDiagnostic;
import com.dormerix.timer.objects.UIVehicle;
import com.google.gson.Gson;

import javafx.application.Platform;

/**
 * One change to an event's state. The static methods apply the change to the EventState and
 * publish the event on GlobalState.eventBus on the FX thread.
 *
 * A recorded change (a local edit) is also appended as one JSON line to log-<eventId>.jsonl (read
 * back by LogReader), kept in the state's pending changes until it is uploaded, counted in
 * changeCounter and saved. The ...LocalNoSave variants apply changes that came from the server:
 * they are neither logged nor pending, and the caller saves once per batch.
 *
 * An edit is made on the object in place before the event is raised; the edit event only records
 * and announces it. Exactly one payload field is set, the one matching the type.
 */
public class AppEvent {
    /**
     * The type names the action; the constructor picks the payload field from the payload's class,
     * not from the type. Among this class's methods, EditVehicle, AddCompetitor, EditRegistration,
     * DeleteRegistration, EditRegistrationAddOn, AddPayment, AddDeferredPayment and
     * EditDeferredPayment are raised only by the LocalNoSave variants, so they never reach the log
     * or the pending list.
     */
    public enum AppEventType {
        AddRunResult,
        EditRunResult,
        DeleteRunResult,
        AddPenalty,
        EditPenalty,
        DeletePenalty,
        AddEntry,
        EditEntry,
        DeleteEntry,
        AddClass,
        EditClass,
        DeleteClass,
        AddVehicle,
        EditVehicle,
        AddCompetitor,
        AddRegistration,
        EditRegistration,
        DeleteRegistration,
        AddRegistrationAddOn,
        EditRegistrationAddOn,
        DeleteRegistrationAddOn,
        AddPayment,
        AddDeferredPayment,
        EditDeferredPayment,
        AddAudioRecording,
        AddTimerDiagnostic
    }

    /**
     * One shared instance serializes every event. With Gson's default settings null fields are
     * left out, so a log line holds the type, the one payload that is set, and the reason only
     * when it is not null.
     */
    static private final Gson gson = new Gson();

    public AppEventType type;

    /**
     * At most one of these is non-null. A payload whose class has no field here, or a null
     * payload, leaves all of them null.
     */
    public UIRunResult uiRunResult;
    public UIPenalty uiPenalty;
    public UIEventEntry uiEventEntry;
    public UICompClass uiCompClass;
    public UIVehicle uiVehicle;
    public UICompetitor uiCompetitor;
    public UIRegistration uiRegistration;
    public UIRegistrationAddOn uiRegistrationAddOn;
    public UIPayment uiPayment;
    public UIDeferredPayment uiDeferredPayment;
    public UIAudioRecording uiAudioRecording;
    public UITimerDiagnostic uiTimerDiagnostic;

    // Why the change was made, e.g. "Tossed" or "from undo"; may be null.
    public String reason;

    /**
     * No-argument constructor that Gson can use when it builds an AppEvent from JSON; every field
     * starts null.
     */
    private AppEvent() {
    }

    /**
     * The payload goes into the field of its class.
     */
    private AppEvent(AppEventType type, Object payload, String reason) {
        this.type = type;
        this.reason = reason;
        // Pattern switch on the payload's runtime class. The combined null/default branch means a
        // null payload does not throw; the event is still built with only its type and reason.
        switch (payload) {
            case UIRunResult o -> uiRunResult = o;
            case UIPenalty o -> uiPenalty = o;
            case UIEventEntry o -> uiEventEntry = o;
            case UICompClass o -> uiCompClass = o;
            case UIVehicle o -> uiVehicle = o;
            case UICompetitor o -> uiCompetitor = o;
            case UIRegistration o -> uiRegistration = o;
            case UIRegistrationAddOn o -> uiRegistrationAddOn = o;
            case UIPayment o -> uiPayment = o;
            case UIDeferredPayment o -> uiDeferredPayment = o;
            case UIAudioRecording o -> uiAudioRecording = o;
            case UITimerDiagnostic o -> uiTimerDiagnostic = o;
            case null, default -> {
            }
        }
    }

    /**
     * The payload's own description, followed by the reason in parentheses when there is one.
     * Shown in the history window.
     */
    public String toReadable(EventState state) {
        // Fields are tested in a fixed order and the first non-null one supplies the text, which
        // is enough because only one is ever set. For example, a run result with reason "Tossed"
        // gives the run's own text followed by " (Tossed)". An event with no payload and no reason
        // gives "".
        String text = "";
        if (uiRunResult != null) {
            text = uiRunResult.toReadable(state);
        } else if (uiPenalty != null) {
            text = uiPenalty.toReadable(state);
        } else if (uiEventEntry != null) {
            text = uiEventEntry.toReadable(state);
        } else if (uiCompClass != null) {
            text = uiCompClass.toString();
        } else if (uiVehicle != null) {
            text = uiVehicle.toString();
        } else if (uiCompetitor != null) {
            text = uiCompetitor.getName();
        } else if (uiRegistration != null) {
            text = "Registration " + uiRegistration.getId();
        } else if (uiRegistrationAddOn != null) {
            // An add-on is described by its payment option, looked up in the state by id, rather
            // than by anything on the add-on itself.
            text = state.getPaymentOptionDescription(uiRegistrationAddOn.getPaymentOptionId());
        } else if (uiPayment != null) {
            text = uiPayment.getDescription(state) + " " + uiPayment.getSubTotalDisplay();
        } else if (uiDeferredPayment != null) {
            text = uiDeferredPayment.getAmountDisplay() + " " + uiDeferredPayment.getStatusDisplay();
        } else if (uiAudioRecording != null) {
            text = uiAudioRecording.toReadable();
        } else if (uiTimerDiagnostic != null) {
            text = uiTimerDiagnostic.toReadable(state);
        }

        if (reason != null) {
            text += " (" + reason + ")";
        }
        return text;
    }

    // ---- Recorded local changes ----

    static public void newRunResult(EventState state, UIRunResult runResult) {
        // The overloads without a reason pass null, so the history text gets no parenthesised
        // suffix.
        newRunResult(state, runResult, null);
    }

    static public void newRunResult(EventState state, UIRunResult runResult, String reason) {
        // The run is added before record() so the save that record() performs, and any subscriber,
        // already include it.
        state.runResults.add(runResult);
        record(state, AppEventType.AddRunResult, runResult, reason);
    }

    static public void editRunResult(EventState state, UIRunResult runResult) {
        editRunResult(state, runResult, null);
    }

    static public void editRunResult(EventState state, UIRunResult runResult, String reason) {
        // No list changes here. The event holds the same object reference, so the log line written
        // inside record() captures the object's values as they are at this call.
        record(state, AppEventType.EditRunResult, runResult, reason);
    }

    static public void deleteRunResult(EventState state, UIRunResult runResult) {
        deleteRunResult(state, runResult, null);
    }

    static public void deleteRunResult(EventState state, UIRunResult runResult, String reason) {
        // List.remove matches by equals and drops only the first match. If the run is not in the
        // list, nothing is removed but the delete is still logged, made pending and published.
        state.runResults.remove(runResult);
        record(state, AppEventType.DeleteRunResult, runResult, reason);
    }

    static public void newPenalty(EventState state, UIPenalty penalty) {
        newPenalty(state, penalty, null);
    }

    static public void newPenalty(EventState state, UIPenalty penalty, String reason) {
        state.penalties.add(penalty);
        record(state, AppEventType.AddPenalty, penalty, reason);
    }

    static public void editPenalty(EventState state, UIPenalty penalty) {
        editPenalty(state, penalty, null);
    }

    static public void editPenalty(EventState state, UIPenalty penalty, String reason) {
        record(state, AppEventType.EditPenalty, penalty, reason);
    }

    static public void deletePenalty(EventState state, UIPenalty penalty) {
        deletePenalty(state, penalty, null);
    }

    static public void deletePenalty(EventState state, UIPenalty penalty, String reason) {
        state.penalties.remove(penalty);
        record(state, AppEventType.DeletePenalty, penalty, reason);
    }

    static public void newEventEntry(EventState state, UIEventEntry entry) {
        newEventEntry(state, entry, null);
    }

    static public void newEventEntry(EventState state, UIEventEntry entry, String reason) {
        state.entries.add(entry);
        record(state, AppEventType.AddEntry, entry, reason);
    }

    static public void editEventEntry(EventState state, UIEventEntry entry) {
        // Entries have no overload that takes a reason, so this always records null.
        record(state, AppEventType.EditEntry, entry, null);
    }

    static public void deleteEventEntry(EventState state, UIEventEntry entry) {
        state.entries.remove(entry);
        record(state, AppEventType.DeleteEntry, entry, null);
    }

    static public void newClass(EventState state, UICompClass compClass) {
        state.compClasses.add(compClass);
        record(state, AppEventType.AddClass, compClass, null);
    }

    static public void editClass(EventState state, UICompClass compClass) {
        record(state, AppEventType.EditClass, compClass, null);
    }

    static public void deleteClass(EventState state, UICompClass compClass) {
        state.compClasses.remove(compClass);
        record(state, AppEventType.DeleteClass, compClass, null);
    }

    static public void addVehicle(EventState state, UIVehicle vehicle) {
        // A vehicle is not added to a single list. addVehicleToLists files it into the state's
        // vehicle collections, which merge in AppStateFetchRequest rebuilds as
        // vehiclesByCompetitor and globalVehicles.
        state.addVehicleToLists(vehicle);
        record(state, AppEventType.AddVehicle, vehicle, null);
    }

    static public void newRegistration(EventState state, UIRegistration registration) {
        state.registrations.add(registration);
        record(state, AppEventType.AddRegistration, registration, null);
    }

    static public void newRegistrationAddOn(EventState state, UIRegistrationAddOn addOn) {
        // Add-ons are held inside their registration, so the state helper finds the registration
        // and adds the add-on there.
        state.addAddOnToRegistration(addOn);
        record(state, AppEventType.AddRegistrationAddOn, addOn, null);
    }

    static public void deleteRegistrationAddOn(EventState state, UIRegistrationAddOn addOn) {
        state.removeAddOnFromRegistration(addOn);
        record(state, AppEventType.DeleteRegistrationAddOn, addOn, null);
    }

    /**
     * The caller has already added the recording to state.audioRecordings.
     */
    static public void newAudioRecording(EventState state, UIAudioRecording recording) {
        record(state, AppEventType.AddAudioRecording, recording, null);
    }

    /**
     * A timer report is kept only as a pending change until it is uploaded.
     */
    static public void newTimerDiagnostic(EventState state, UITimerDiagnostic diagnostic) {
        record(state, AppEventType.AddTimerDiagnostic, diagnostic, null);
    }

    // ---- Changes from the server, applied locally without upload, log or save ----
    // A new object whose ID the state already holds (e.g. our own upload coming back through the
    // tail) is not added a second time.

    static public void newRunResultLocalNoSave(EventState state, UIRunResult runResult) {
        // The AddRunResult event is published even when the ID was already present. For example, a
        // run this device uploaded that comes back through the tail is not added again, yet
        // subscribers still hear the add and changeCounter still rises by one.
        addIfNew(state.runResults, runResult, UIRunResult::getId);
        applyLocal(state, AppEventType.AddRunResult, runResult);
    }

    static public void editRunResultLocalNoSave(EventState state, UIRunResult runResult) {
        applyLocal(state, AppEventType.EditRunResult, runResult);
    }

    static public void deleteRunResultLocalNoSave(EventState state, UIRunResult runResult) {
        // Unlike the adds, the server deletes use List.remove, so they depend on the payload
        // class's equals and not on an ID lookup.
        state.runResults.remove(runResult);
        applyLocal(state, AppEventType.DeleteRunResult, runResult);
    }

    static public void newPenaltyLocalNoSave(EventState state, UIPenalty penalty) {
        addIfNew(state.penalties, penalty, UIPenalty::getId);
        applyLocal(state, AppEventType.AddPenalty, penalty);
    }

    static public void editPenaltyLocalNoSave(EventState state, UIPenalty penalty) {
        applyLocal(state, AppEventType.EditPenalty, penalty);
    }

    static public void deletePenaltyLocalNoSave(EventState state, UIPenalty penalty) {
        state.penalties.remove(penalty);
        applyLocal(state, AppEventType.DeletePenalty, penalty);
    }

    static public void newEventEntryLocalNoSave(EventState state, UIEventEntry entry) {
        addIfNew(state.entries, entry, UIEventEntry::getId);
        applyLocal(state, AppEventType.AddEntry, entry);
    }

    static public void editEventEntryLocalNoSave(EventState state, UIEventEntry entry) {
        applyLocal(state, AppEventType.EditEntry, entry);
    }

    static public void deleteEventEntryLocalNoSave(EventState state, UIEventEntry entry) {
        state.entries.remove(entry);
        applyLocal(state, AppEventType.DeleteEntry, entry);
    }

    static public void addVehicleLocalNoSave(EventState state, UIVehicle vehicle) {
        // Vehicles have no single list to pass to addIfNew, so the ID check runs against
        // getVehicles() and the add goes through addVehicleToLists.
        if (EventState.findById(state.getVehicles(), vehicle.getId(), UIVehicle::getId) == null) {
            state.addVehicleToLists(vehicle);
        }
        applyLocal(state, AppEventType.AddVehicle, vehicle);
    }

    static public void editVehicleLocalNoSave(EventState state, UIVehicle vehicle) {
        applyLocal(state, AppEventType.EditVehicle, vehicle);
    }

    static public void addClassLocalNoSave(EventState state, UICompClass compClass) {
        addIfNew(state.compClasses, compClass, UICompClass::getId);
        applyLocal(state, AppEventType.AddClass, compClass);
    }

    static public void editClassLocalNoSave(EventState state, UICompClass compClass) {
        applyLocal(state, AppEventType.EditClass, compClass);
    }

    static public void deleteClassLocalNoSave(EventState state, UICompClass compClass) {
        state.compClasses.remove(compClass);
        applyLocal(state, AppEventType.DeleteClass, compClass);
    }

    static public void newCompetitorLocalNoSave(EventState state, UICompetitor competitor) {
        // Competitors are kept in a map keyed by ID, so put replaces any competitor that has the
        // same ID instead of making a duplicate.
        state.competitorsById.put(competitor.getId(), competitor);
        applyLocal(state, AppEventType.AddCompetitor, competitor);
    }

    static public void newRegistrationLocalNoSave(EventState state, UIRegistration registration) {
        addIfNew(state.registrations, registration, UIRegistration::getId);
        applyLocal(state, AppEventType.AddRegistration, registration);
    }

    static public void editRegistrationLocalNoSave(EventState state, UIRegistration registration) {
        applyLocal(state, AppEventType.EditRegistration, registration);
    }

    static public void deleteRegistrationLocalNoSave(EventState state, UIRegistration registration) {
        state.registrations.remove(registration);
        applyLocal(state, AppEventType.DeleteRegistration, registration);
    }

    static public void newRegistrationAddOnLocalNoSave(EventState state, UIRegistrationAddOn addOn) {
        state.addAddOnToRegistration(addOn);
        applyLocal(state, AppEventType.AddRegistrationAddOn, addOn);
    }

    static public void editRegistrationAddOnLocalNoSave(EventState state, UIRegistrationAddOn addOn) {
        applyLocal(state, AppEventType.EditRegistrationAddOn, addOn);
    }

    static public void deleteRegistrationAddOnLocalNoSave(EventState state, UIRegistrationAddOn addOn) {
        state.removeAddOnFromRegistration(addOn);
        applyLocal(state, AppEventType.DeleteRegistrationAddOn, addOn);
    }

    static public void newPaymentLocalNoSave(EventState state, UIPayment payment) {
        // Payments are appended without the ID check the other adds use, so the same payment
        // delivered twice appears twice.
        state.payments.add(payment);
        applyLocal(state, AppEventType.AddPayment, payment);
    }

    static public void newDeferredPaymentLocalNoSave(EventState state, UIDeferredPayment payment) {
        addIfNew(state.deferredPayments, payment, UIDeferredPayment::getId);
        applyLocal(state, AppEventType.AddDeferredPayment, payment);
    }

    static public void editDeferredPaymentLocalNoSave(EventState state, UIDeferredPayment payment) {
        applyLocal(state, AppEventType.EditDeferredPayment, payment);
    }

    // ---- Recording and publishing ----

    static private void record(EventState state, AppEventType type, Object payload, String reason) {
        // Order of steps: log line, then pending entry, then save, then publish, so subscribers
        // run only after the change has been persisted. If the log write fails, the failure is
        // only logged; the change still becomes pending, is saved and is published.
        AppEvent e = new AppEvent(type, payload, reason);
        e.appendToLog(state);
        state.addPending(e);
        state.save();
        e.publish();
    }

    static private void applyLocal(EventState state, AppEventType type, Object payload) {
        // This path writes no log line and adds no pending entry, so the change is never uploaded
        // again. Raising the counter is its only mark on the state.
        state.changeCounter++;
        new AppEvent(type, payload, null).publish();
    }

    static private <T> void addIfNew(List<T> items, T item, Function<T, ID> getId) {
        // findById returning null is taken to mean no element with that ID, and only then is the
        // item appended.
        if (EventState.findById(items, getId.apply(item), getId) == null) {
            items.add(item);
        }
    }

    private void appendToLog(EventState state) {
        // The file is opened in append mode, and try-with-resources closes it after every event.
        // Gson's default output is compact, single-line JSON, so with the trailing newline each
        // event takes exactly one line of the per-event file.
        try (FileWriter writer = new FileWriter(FileSystem.getFile("log-" + state.eventId + ".jsonl"), StandardCharsets.UTF_8, true)) {
            writer.write(gson.toJson(this) + "\n");
        } catch (IOException e) {
            Logger.log("AppEvent", "Could not write to the event log: " + e.getMessage());
        }
    }

    /**
     * Subscribers touch JavaFX controls, so they are called on the FX thread.
     */
    private void publish() {
        // On the FX thread subscribers run synchronously, before the calling static method
        // returns. From any other thread they run later, after it has returned.
        if (Platform.isFxApplicationThread()) {
            GlobalState.getInstance().eventBus.publish(this);
        } else {
            Platform.runLater(() -> GlobalState.getInstance().eventBus.publish(this));
        }
    }
}
