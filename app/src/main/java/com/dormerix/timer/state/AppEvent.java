package com.dormerix.timer.state;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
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

    static private final Gson gson = new Gson();

    public AppEventType type;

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

    private AppEvent() {
    }

    private AppEvent(AppEventType type, String reason) {
        this.type = type;
        this.reason = reason;
    }

    /**
     * The payload's own description, followed by the reason in parentheses when there is one.
     * Shown in the history window.
     */
    public String toReadable(EventState state) {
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
        newRunResult(state, runResult, null);
    }

    static public void newRunResult(EventState state, UIRunResult runResult, String reason) {
        state.runResults.add(runResult);
        AppEvent e = new AppEvent(AppEventType.AddRunResult, reason);
        e.uiRunResult = runResult;
        e.record(state);
    }

    static public void editRunResult(EventState state, UIRunResult runResult) {
        editRunResult(state, runResult, null);
    }

    static public void editRunResult(EventState state, UIRunResult runResult, String reason) {
        AppEvent e = new AppEvent(AppEventType.EditRunResult, reason);
        e.uiRunResult = runResult;
        e.record(state);
    }

    static public void deleteRunResult(EventState state, UIRunResult runResult) {
        deleteRunResult(state, runResult, null);
    }

    static public void deleteRunResult(EventState state, UIRunResult runResult, String reason) {
        state.runResults.remove(runResult);
        AppEvent e = new AppEvent(AppEventType.DeleteRunResult, reason);
        e.uiRunResult = runResult;
        e.record(state);
    }

    static public void newPenalty(EventState state, UIPenalty penalty) {
        newPenalty(state, penalty, null);
    }

    static public void newPenalty(EventState state, UIPenalty penalty, String reason) {
        state.penalties.add(penalty);
        AppEvent e = new AppEvent(AppEventType.AddPenalty, reason);
        e.uiPenalty = penalty;
        e.record(state);
    }

    static public void editPenalty(EventState state, UIPenalty penalty) {
        editPenalty(state, penalty, null);
    }

    static public void editPenalty(EventState state, UIPenalty penalty, String reason) {
        AppEvent e = new AppEvent(AppEventType.EditPenalty, reason);
        e.uiPenalty = penalty;
        e.record(state);
    }

    static public void deletePenalty(EventState state, UIPenalty penalty) {
        deletePenalty(state, penalty, null);
    }

    static public void deletePenalty(EventState state, UIPenalty penalty, String reason) {
        state.penalties.remove(penalty);
        AppEvent e = new AppEvent(AppEventType.DeletePenalty, reason);
        e.uiPenalty = penalty;
        e.record(state);
    }

    static public void newEventEntry(EventState state, UIEventEntry entry) {
        state.entries.add(entry);
        AppEvent e = new AppEvent(AppEventType.AddEntry, null);
        e.uiEventEntry = entry;
        e.record(state);
    }

    static public void editEventEntry(EventState state, UIEventEntry entry) {
        AppEvent e = new AppEvent(AppEventType.EditEntry, null);
        e.uiEventEntry = entry;
        e.record(state);
    }

    static public void deleteEventEntry(EventState state, UIEventEntry entry) {
        state.entries.remove(entry);
        AppEvent e = new AppEvent(AppEventType.DeleteEntry, null);
        e.uiEventEntry = entry;
        e.record(state);
    }

    static public void newClass(EventState state, UICompClass compClass) {
        state.compClasses.add(compClass);
        AppEvent e = new AppEvent(AppEventType.AddClass, null);
        e.uiCompClass = compClass;
        e.record(state);
    }

    static public void editClass(EventState state, UICompClass compClass) {
        AppEvent e = new AppEvent(AppEventType.EditClass, null);
        e.uiCompClass = compClass;
        e.record(state);
    }

    static public void deleteClass(EventState state, UICompClass compClass) {
        state.compClasses.remove(compClass);
        AppEvent e = new AppEvent(AppEventType.DeleteClass, null);
        e.uiCompClass = compClass;
        e.record(state);
    }

    static public void addVehicle(EventState state, UIVehicle vehicle) {
        state.addVehicleToLists(vehicle);
        AppEvent e = new AppEvent(AppEventType.AddVehicle, null);
        e.uiVehicle = vehicle;
        e.record(state);
    }

    static public void newRegistration(EventState state, UIRegistration registration) {
        state.registrations.add(registration);
        AppEvent e = new AppEvent(AppEventType.AddRegistration, null);
        e.uiRegistration = registration;
        e.record(state);
    }

    static public void newRegistrationAddOn(EventState state, UIRegistrationAddOn addOn) {
        state.addAddOnToRegistration(addOn);
        AppEvent e = new AppEvent(AppEventType.AddRegistrationAddOn, null);
        e.uiRegistrationAddOn = addOn;
        e.record(state);
    }

    static public void deleteRegistrationAddOn(EventState state, UIRegistrationAddOn addOn) {
        state.removeAddOnFromRegistration(addOn);
        AppEvent e = new AppEvent(AppEventType.DeleteRegistrationAddOn, null);
        e.uiRegistrationAddOn = addOn;
        e.record(state);
    }

    /**
     * The caller has already added the recording to state.audioRecordings.
     */
    static public void newAudioRecording(EventState state, UIAudioRecording recording) {
        AppEvent e = new AppEvent(AppEventType.AddAudioRecording, null);
        e.uiAudioRecording = recording;
        e.record(state);
    }

    /**
     * A timer report is kept only as a pending change until it is uploaded.
     */
    static public void newTimerDiagnostic(EventState state, UITimerDiagnostic diagnostic) {
        AppEvent e = new AppEvent(AppEventType.AddTimerDiagnostic, null);
        e.uiTimerDiagnostic = diagnostic;
        e.record(state);
    }

    // ---- Changes from the server, applied locally without upload, log or save ----
    // A new object whose ID the state already holds (e.g. our own upload coming back through the
    // tail) is not added a second time.

    static public void newRunResultLocalNoSave(EventState state, UIRunResult runResult) {
        if (EventState.findById(state.runResults, runResult.getId(), UIRunResult::getId) == null) {
            state.runResults.add(runResult);
        }
        AppEvent e = new AppEvent(AppEventType.AddRunResult, null);
        e.uiRunResult = runResult;
        e.applyLocal(state);
    }

    static public void editRunResultLocalNoSave(EventState state, UIRunResult runResult) {
        AppEvent e = new AppEvent(AppEventType.EditRunResult, null);
        e.uiRunResult = runResult;
        e.applyLocal(state);
    }

    static public void deleteRunResultLocalNoSave(EventState state, UIRunResult runResult) {
        state.runResults.remove(runResult);
        AppEvent e = new AppEvent(AppEventType.DeleteRunResult, null);
        e.uiRunResult = runResult;
        e.applyLocal(state);
    }

    static public void newPenaltyLocalNoSave(EventState state, UIPenalty penalty) {
        if (EventState.findById(state.penalties, penalty.getId(), UIPenalty::getId) == null) {
            state.penalties.add(penalty);
        }
        AppEvent e = new AppEvent(AppEventType.AddPenalty, null);
        e.uiPenalty = penalty;
        e.applyLocal(state);
    }

    static public void editPenaltyLocalNoSave(EventState state, UIPenalty penalty) {
        AppEvent e = new AppEvent(AppEventType.EditPenalty, null);
        e.uiPenalty = penalty;
        e.applyLocal(state);
    }

    static public void deletePenaltyLocalNoSave(EventState state, UIPenalty penalty) {
        state.penalties.remove(penalty);
        AppEvent e = new AppEvent(AppEventType.DeletePenalty, null);
        e.uiPenalty = penalty;
        e.applyLocal(state);
    }

    static public void newEventEntryLocalNoSave(EventState state, UIEventEntry entry) {
        if (EventState.findById(state.entries, entry.getId(), UIEventEntry::getId) == null) {
            state.entries.add(entry);
        }
        AppEvent e = new AppEvent(AppEventType.AddEntry, null);
        e.uiEventEntry = entry;
        e.applyLocal(state);
    }

    static public void editEventEntryLocalNoSave(EventState state, UIEventEntry entry) {
        AppEvent e = new AppEvent(AppEventType.EditEntry, null);
        e.uiEventEntry = entry;
        e.applyLocal(state);
    }

    static public void deleteEventEntryLocalNoSave(EventState state, UIEventEntry entry) {
        state.entries.remove(entry);
        AppEvent e = new AppEvent(AppEventType.DeleteEntry, null);
        e.uiEventEntry = entry;
        e.applyLocal(state);
    }

    static public void addVehicleLocalNoSave(EventState state, UIVehicle vehicle) {
        if (EventState.findById(state.getVehicles(), vehicle.getId(), UIVehicle::getId) == null) {
            state.addVehicleToLists(vehicle);
        }
        AppEvent e = new AppEvent(AppEventType.AddVehicle, null);
        e.uiVehicle = vehicle;
        e.applyLocal(state);
    }

    static public void editVehicleLocalNoSave(EventState state, UIVehicle vehicle) {
        AppEvent e = new AppEvent(AppEventType.EditVehicle, null);
        e.uiVehicle = vehicle;
        e.applyLocal(state);
    }

    static public void addClassLocalNoSave(EventState state, UICompClass compClass) {
        if (EventState.findById(state.compClasses, compClass.getId(), UICompClass::getId) == null) {
            state.compClasses.add(compClass);
        }
        AppEvent e = new AppEvent(AppEventType.AddClass, null);
        e.uiCompClass = compClass;
        e.applyLocal(state);
    }

    static public void editClassLocalNoSave(EventState state, UICompClass compClass) {
        AppEvent e = new AppEvent(AppEventType.EditClass, null);
        e.uiCompClass = compClass;
        e.applyLocal(state);
    }

    static public void deleteClassLocalNoSave(EventState state, UICompClass compClass) {
        state.compClasses.remove(compClass);
        AppEvent e = new AppEvent(AppEventType.DeleteClass, null);
        e.uiCompClass = compClass;
        e.applyLocal(state);
    }

    static public void newCompetitorLocalNoSave(EventState state, UICompetitor competitor) {
        state.competitorsById.put(competitor.getId(), competitor);
        AppEvent e = new AppEvent(AppEventType.AddCompetitor, null);
        e.uiCompetitor = competitor;
        e.applyLocal(state);
    }

    static public void newRegistrationLocalNoSave(EventState state, UIRegistration registration) {
        if (EventState.findById(state.registrations, registration.getId(), UIRegistration::getId) == null) {
            state.registrations.add(registration);
        }
        AppEvent e = new AppEvent(AppEventType.AddRegistration, null);
        e.uiRegistration = registration;
        e.applyLocal(state);
    }

    static public void editRegistrationLocalNoSave(EventState state, UIRegistration registration) {
        AppEvent e = new AppEvent(AppEventType.EditRegistration, null);
        e.uiRegistration = registration;
        e.applyLocal(state);
    }

    static public void deleteRegistrationLocalNoSave(EventState state, UIRegistration registration) {
        state.registrations.remove(registration);
        AppEvent e = new AppEvent(AppEventType.DeleteRegistration, null);
        e.uiRegistration = registration;
        e.applyLocal(state);
    }

    static public void newRegistrationAddOnLocalNoSave(EventState state, UIRegistrationAddOn addOn) {
        state.addAddOnToRegistration(addOn);
        AppEvent e = new AppEvent(AppEventType.AddRegistrationAddOn, null);
        e.uiRegistrationAddOn = addOn;
        e.applyLocal(state);
    }

    static public void editRegistrationAddOnLocalNoSave(EventState state, UIRegistrationAddOn addOn) {
        AppEvent e = new AppEvent(AppEventType.EditRegistrationAddOn, null);
        e.uiRegistrationAddOn = addOn;
        e.applyLocal(state);
    }

    static public void deleteRegistrationAddOnLocalNoSave(EventState state, UIRegistrationAddOn addOn) {
        state.removeAddOnFromRegistration(addOn);
        AppEvent e = new AppEvent(AppEventType.DeleteRegistrationAddOn, null);
        e.uiRegistrationAddOn = addOn;
        e.applyLocal(state);
    }

    static public void newPaymentLocalNoSave(EventState state, UIPayment payment) {
        state.payments.add(payment);
        AppEvent e = new AppEvent(AppEventType.AddPayment, null);
        e.uiPayment = payment;
        e.applyLocal(state);
    }

    static public void newDeferredPaymentLocalNoSave(EventState state, UIDeferredPayment payment) {
        if (EventState.findById(state.deferredPayments, payment.getId(), UIDeferredPayment::getId) == null) {
            state.deferredPayments.add(payment);
        }
        AppEvent e = new AppEvent(AppEventType.AddDeferredPayment, null);
        e.uiDeferredPayment = payment;
        e.applyLocal(state);
    }

    static public void editDeferredPaymentLocalNoSave(EventState state, UIDeferredPayment payment) {
        AppEvent e = new AppEvent(AppEventType.EditDeferredPayment, null);
        e.uiDeferredPayment = payment;
        e.applyLocal(state);
    }

    // ---- Recording and publishing ----

    private void record(EventState state) {
        appendToLog(state);
        state.addPending(this);
        state.save();
        publish();
    }

    private void applyLocal(EventState state) {
        state.changeCounter++;
        publish();
    }

    private void appendToLog(EventState state) {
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
        if (Platform.isFxApplicationThread()) {
            GlobalState.getInstance().eventBus.publish(this);
        } else {
            Platform.runLater(() -> GlobalState.getInstance().eventBus.publish(this));
        }
    }
}
