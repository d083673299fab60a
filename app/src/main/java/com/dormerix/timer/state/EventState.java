package com.dormerix.timer.state;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIAudioRecording;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Everything known locally about one event: the event, its classes, entries, runs, penalties,
 * competitors, vehicles, segments, registrations and payments, plus the local changes not yet
 * uploaded. Saved as one JSON file per event (event-<eventId>.json) in the data folder. Changes go
 * through AppEvent; use on the FX thread.
 *
 * Objects refer to each other through shared ID holders. A local ID is shared again after a load,
 * so a server id written into it later reaches every object that refers to it.
 */
public class EventState {
    static private EventState activeInstance;

    public long eventId;

    public UIEvent event;

    public List<UIEventEntry> entries = new ArrayList<>();
    public List<UIRunResult> runResults = new ArrayList<>();
    public List<UIPenalty> penalties = new ArrayList<>();
    public List<UICompClass> compClasses = new ArrayList<>();
    public Map<ID, UICompetitor> competitorsById = new HashMap<>();
    // Vehicles owned by a competitor, by competitor id.
    public Map<ID, List<UIVehicle>> vehiclesByCompetitor = new HashMap<>();
    // Vehicles without an owner, offered to every entry.
    public List<UIVehicle> globalVehicles = new ArrayList<>();
    public List<UIEventSegment> segments = new ArrayList<>();
    public List<UIRegistration> registrations = new ArrayList<>();
    public List<UIDeferredPayment> deferredPayments = new ArrayList<>();
    public List<UIPayment> payments = new ArrayList<>();
    public List<UIAudioRecording> audioRecordings = new ArrayList<>();

    // Membership filter type -> competitor ids, and -> trimmed lower-case driver names. Null until
    // fetched.
    public Map<String, List<Long>> membershipFilters;
    public Map<String, List<String>> membershipDriverNameFilters;

    // Class id -> run numbers shown in results; null means no filter. Not saved.
    public transient Map<ID, Set<Integer>> runNumberFilter;

    // Vehicle number -> the entry last picked for it. Not saved.
    public transient Map<Integer, UIEventEntry> lastSelectedByNumber = new HashMap<>();

    // Id of the last server update applied by the tail; null before the first one.
    public Long lastTailedId;

    // Grows with every change; saveIfChanged saves when it moved since the last save.
    public int changeCounter;

    // Recorded local changes not yet uploaded, in the order they were made.
    private List<AppEvent> pendingEvents = new ArrayList<>();

    private transient int savedChangeCounter = -1;

    private transient Deque<EmptyCallback> undoStack = new ArrayDeque<>();

    private EventState() {
    }

    public EventState(UIEvent event) {
        this.event = event;
        this.eventId = event.getId();
    }

    static public void setActiveInstance(EventState state) {
        activeInstance = state;
    }

    // ---- Persistence ----

    static private File getFile(long eventId) {
        return FileSystem.getFile("event-" + eventId + ".json");
    }

    /**
     * Gson for the state file. Map keys that are IDs are written as objects. Reading makes local
     * IDs (no server id yet) that are equal into one shared holder again.
     */
    static private Gson createGson() {
        return new GsonBuilder()
                .enableComplexMapKeySerialization()
                .registerTypeAdapterFactory(new LocalIdSharing())
                .create();
    }

    public synchronized void save() {
        File file = getFile(eventId);
        try {
            Files.writeString(file.toPath(), createGson().toJson(this), StandardCharsets.UTF_8);
            savedChangeCounter = changeCounter;
        } catch (IOException e) {
            Logger.log("EventState", "Could not write " + file + ": " + e.getMessage());
        }
    }

    public void saveIfChanged() {
        if (changeCounter != savedChangeCounter) {
            save();
        }
    }

    /**
     * The saved state of the event, or null when none is saved or it cannot be read.
     */
    static public EventState load(long eventId) {
        File file = getFile(eventId);
        if (!file.exists()) {
            return null;
        }

        try {
            EventState state = createGson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), EventState.class);
            if (state == null) {
                return null;
            }
            state.setDefaults();
            state.relinkPendingEvents();
            state.savedChangeCounter = state.changeCounter;
            return state;
        } catch (Exception e) {
            Logger.log("EventState", "Could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Missing lists and maps become empty ones.
     */
    public void setDefaults() {
        if (entries == null) entries = new ArrayList<>();
        if (runResults == null) runResults = new ArrayList<>();
        if (penalties == null) penalties = new ArrayList<>();
        if (compClasses == null) compClasses = new ArrayList<>();
        if (competitorsById == null) competitorsById = new HashMap<>();
        if (vehiclesByCompetitor == null) vehiclesByCompetitor = new HashMap<>();
        if (globalVehicles == null) globalVehicles = new ArrayList<>();
        if (segments == null) segments = new ArrayList<>();
        if (registrations == null) registrations = new ArrayList<>();
        if (deferredPayments == null) deferredPayments = new ArrayList<>();
        if (payments == null) payments = new ArrayList<>();
        if (audioRecordings == null) audioRecordings = new ArrayList<>();
        if (pendingEvents == null) pendingEvents = new ArrayList<>();
        if (lastSelectedByNumber == null) lastSelectedByNumber = new HashMap<>();
        if (undoStack == null) undoStack = new ArrayDeque<>();
    }

    /**
     * A pending change read from the file holds a copy of its object. It is pointed back at the
     * object in the state, so the upload sends the current values and the state sees the server
     * id. Objects no longer in the state (deleted ones) keep the copy.
     */
    private void relinkPendingEvents() {
        for (AppEvent e : pendingEvents) {
            if (e.uiRunResult != null) {
                e.uiRunResult = orSame(findById(runResults, e.uiRunResult.getId(), UIRunResult::getId), e.uiRunResult);
            }
            if (e.uiPenalty != null) {
                e.uiPenalty = orSame(findById(penalties, e.uiPenalty.getId(), UIPenalty::getId), e.uiPenalty);
            }
            if (e.uiEventEntry != null) {
                e.uiEventEntry = orSame(findById(entries, e.uiEventEntry.getId(), UIEventEntry::getId), e.uiEventEntry);
            }
            if (e.uiCompClass != null) {
                e.uiCompClass = orSame(findById(compClasses, e.uiCompClass.getId(), UICompClass::getId), e.uiCompClass);
            }
            if (e.uiVehicle != null) {
                e.uiVehicle = orSame(findById(getVehicles(), e.uiVehicle.getId(), UIVehicle::getId), e.uiVehicle);
            }
            if (e.uiRegistration != null) {
                e.uiRegistration = orSame(findById(registrations, e.uiRegistration.getId(), UIRegistration::getId), e.uiRegistration);
            }
            if (e.uiRegistrationAddOn != null) {
                List<UIRegistrationAddOn> addOns = new ArrayList<>();
                for (UIRegistration r : registrations) {
                    addOns.addAll(r.getAddOns());
                }
                e.uiRegistrationAddOn = orSame(findById(addOns, e.uiRegistrationAddOn.getId(), UIRegistrationAddOn::getId), e.uiRegistrationAddOn);
            }
            if (e.uiAudioRecording != null) {
                for (UIAudioRecording r : audioRecordings) {
                    if (Objects.equals(r.getCreatedAt(), e.uiAudioRecording.getCreatedAt())) {
                        e.uiAudioRecording = r;
                        break;
                    }
                }
            }
        }
    }

    static private <T> T orSame(T found, T same) {
        return found != null ? found : same;
    }

    /**
     * The first item whose ID equals id, or null (also for a null id).
     */
    static <T> T findById(List<T> items, ID id, Function<T, ID> getId) {
        if (id == null) {
            return null;
        }
        for (T item : items) {
            if (id.equals(getId.apply(item))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Keeps one holder per local ID while a state file is read.
     */
    static private class LocalIdSharing implements TypeAdapterFactory {
        static private final ID EMPTY = new ID(null);

        private final Map<ID, ID> seen = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (type.getRawType() != ID.class) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    ID id = (ID) delegate.read(in);
                    // Only local ids still waiting for a server id are shared; empty holders stay
                    // apart.
                    if (id == null || id.id != null || id.equals(EMPTY)) {
                        return (T) id;
                    }
                    return (T) seen.computeIfAbsent(id, k -> id);
                }
            };
        }
    }

    // ---- Pending changes ----

    void addPending(AppEvent event) {
        pendingEvents.add(event);
        changeCounter++;
    }

    /**
     * Number of recorded local changes not yet uploaded.
     */
    public int getUnsavedDataEventCount() {
        return pendingEvents.size();
    }

    /**
     * The recorded local changes not yet uploaded, oldest first (a copy). Each holds its object in
     * the field matching its type.
     */
    public List<AppEvent> getPendingEvents() {
        return new ArrayList<>(pendingEvents);
    }

    /**
     * Uploads the pending changes without a window; the outcome reaches
     * AppStateUploadRequest.observers.
     */
    public void upload() {
        AppStateUploadRequest.upload(this, null);
    }

    /**
     * The change leaves the pending changes. The caller saves.
     */
    public void markUploaded(AppEvent event) {
        if (pendingEvents.remove(event)) {
            changeCounter++;
        }
    }

    // ---- Undo of times table actions ----

    public void addUndoableTimingAction(EmptyCallback undo) {
        undoStack.push(undo);
    }

    /**
     * Runs the most recent undo action; false when there is none.
     */
    public boolean undoLastTimingAction() {
        EmptyCallback undo = undoStack.poll();
        if (undo == null) {
            return false;
        }
        undo.call();
        return true;
    }

    // ---- Lookups ----

    /**
     * Scores add up over runs when the event type's scoring type is missing or "CM".
     */
    public boolean isScoringCumulative() {
        if (event == null || event.getType() == null) {
            return false;
        }
        String scoringType = event.getType().getScoringType();
        return scoringType == null || scoringType.equals("CM");
    }

    public UIEventEntry getEntry(ID entryId) {
        return findById(entries, entryId, UIEventEntry::getId);
    }

    public UICompClass getCompClass(ID classId) {
        return findById(compClasses, classId, UICompClass::getId);
    }

    /**
     * With a competitor id only that competitor's vehicles are searched, otherwise all of them.
     */
    public UIVehicle getVehicle(ID competitorId, ID vehicleId) {
        List<UIVehicle> vehicles = competitorId != null ? vehiclesByCompetitor.get(competitorId) : getVehicles();
        return vehicles != null ? findById(vehicles, vehicleId, UIVehicle::getId) : null;
    }

    /**
     * Vehicles without an owner first, then every competitor's.
     */
    public List<UIVehicle> getVehicles() {
        List<UIVehicle> all = new ArrayList<>(globalVehicles);
        for (List<UIVehicle> vehicles : vehiclesByCompetitor.values()) {
            all.addAll(vehicles);
        }
        return all;
    }

    /**
     * A copy of the entries ordered by vehicle number; entries without a number come last.
     */
    public List<UIEventEntry> getEntriesSortedByNumber() {
        List<UIEventEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing(UIEventEntry::getVehicleNumber, Comparator.nullsLast(Comparator.naturalOrder())));
        return sorted;
    }

    /**
     * The add-ons of the entry's registration, by payment option description, comma separated.
     */
    public String getEntryAdditionalItems(UIEventEntry entry) {
        UIRegistration registration = getOwningRegistrationForEntry(entry);
        if (registration == null) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (UIRegistrationAddOn addOn : registration.getAddOns()) {
            items.add(getPaymentOptionDescription(addOn.getPaymentOptionId()));
        }
        return String.join(", ", items);
    }

    /**
     * The registration listing the entry, or null.
     */
    public UIRegistration getOwningRegistrationForEntry(UIEventEntry entry) {
        for (UIRegistration registration : registrations) {
            if (registration.hasEntry(entry.getId())) {
                return registration;
            }
        }
        return null;
    }

    /**
     * Payments for any entry of the registration.
     */
    public List<UIPayment> getPaymentsForRegistration(UIRegistration registration) {
        List<UIPayment> result = new ArrayList<>();
        for (UIPayment payment : payments) {
            if (payment.getEntryId() != null && registration.hasEntry(payment.getEntryId())) {
                result.add(payment);
            }
        }
        return result;
    }

    public List<UIPayment> getPaymentsForEntry(Long entryServerId) {
        List<UIPayment> result = new ArrayList<>();
        for (UIPayment payment : payments) {
            if (payment.getEntryId() != null && Objects.equals(payment.getEntryId().id, entryServerId)) {
                result.add(payment);
            }
        }
        return result;
    }

    /**
     * The event's description of the payment option, or "" when it is not known.
     */
    String getPaymentOptionDescription(Long paymentOptionId) {
        if (event != null && event.getPaymentOptions() != null) {
            for (EventPaymentOptionSchema option : event.getPaymentOptions()) {
                if (Objects.equals(option.getId(), paymentOptionId)) {
                    return option.getDescription();
                }
            }
        }
        return "";
    }

    // ---- Changes used by AppEvent ----

    void addVehicleToLists(UIVehicle vehicle) {
        ID owner = vehicle.getCompetitorId();
        if (owner != null && owner.id != null) {
            vehiclesByCompetitor.computeIfAbsent(owner, k -> new ArrayList<>()).add(vehicle);
        } else {
            globalVehicles.add(vehicle);
        }
    }

    void addAddOnToRegistration(UIRegistrationAddOn addOn) {
        UIRegistration registration = findById(registrations, addOn.getRegistrationId(), UIRegistration::getId);
        if (registration == null) {
            Logger.log("EventState", "No registration " + addOn.getRegistrationId() + " for add-on " + addOn.getId());
            return;
        }
        if (findById(registration.getAddOns(), addOn.getId(), UIRegistrationAddOn::getId) == null) {
            registration.getAddOns().add(addOn);
        }
    }

    void removeAddOnFromRegistration(UIRegistrationAddOn addOn) {
        for (UIRegistration registration : registrations) {
            registration.getAddOns().remove(addOn);
        }
    }
}
