/*
 * A JavaFX window for checking in event entries, built as two phases that take turns in the centre
 * and bottom of one shared BorderPane. The search phase scores every entry in the event state
 * against the typed query and lists the matches, best score first. Choosing an entry, or creating
 * one, opens the detail phase, which shows segment and add-on checkboxes and hands saving and
 * charging to ChargeExecutor. The detail phase stores its entry, Paid checkbox and refresh action
 * in fields, and the event-bus subscriber uses those fields to redraw it when that entry's records
 * change. Each phase switch disables the previous ShortcutManager and enables a new one after 200
 * ms; the caller's callback receives null on cancel and the entry after each check-in.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Two-phase CHECK IN dialog:
 *
 * Phase 1 (search): Search field with real-time filtering of entries.
 *   Arrow keys move between the search field and the list; Enter selects; Escape cancels.
 *
 * Phase 2 (detail): Entry details with segment and add-on checkboxes.
 *   Escape saves and returns to search. Ctrl+Enter checks in, or charges when payment is due.
 */
public class CheckInWindow {
    /**
     * One stage is kept for the window's whole life; the phases only swap the contents of root.
     */
    private final Stage stage;
    private final EventState eventState;
    private final Callback<UIEventEntry> onComplete;
    private final BorderPane root;
    private final StackPane rootStack;
    /**
     * Stacked above root in rootStack, so while it is visible it covers the disabled form.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final Scene scene;
    /**
     * The manager of the phase now on screen; the delayed enable of each phase compares itself
     * against this field.
     */
    private ShortcutManager currentShortcutManager;
    /**
     * Read and cleared by the first showSearchPhase call, so only the first search phase opens
     * with this entry as its result.
     */
    private UIEventEntry initialEntry;
    /**
     * Null throughout the search phase, which makes the subscriber and entryUpdated do nothing.
     */
    private UIEventEntry activeEntry;
    /**
     * Set only in the detail phase; entryUpdated uses it to show paid-state changes made
     * elsewhere.
     */
    private CheckBox activePaidCheckBox;
    // The entry's paid state that the Paid box last took from the entry
    private boolean activePaidShown;
    /**
     * The detail phase's refreshDynamic, which entryUpdated reruns; null during the search phase.
     */
    private Runnable activeRefresh;
    // Refreshes the detail phase when records of the active entry change
    private final Callback<AppEvent> eventBusSubscriber;

    /**
     * Opens the window on an empty search.
     */
    public CheckInWindow(EventState state, Callback<UIEventEntry> onComplete) {
        this(state, null, onComplete);
    }

    /**
     * Builds the window, subscribes to the global event bus and shows the search phase; if
     * initialEntry is not null, it is already listed and selected there.
     */
    public CheckInWindow(EventState state, UIEventEntry initialEntry, Callback<UIEventEntry> onComplete) {
        this.eventState = state;
        this.initialEntry = initialEntry;
        this.onComplete = onComplete;

        stage = StageProvider.createStage();
        root = new BorderPane();
        root.setPadding(new Insets(10));
        loadingIndicator.setVisible(false);
        rootStack = new StackPane(root, loadingIndicator);
        // ShortcutManagers are created on this one scene, so the managers of earlier phases stay
        // attached to it and have to be disabled.
        scene = new Scene(rootStack, 950, 600);

        stage.setTitle("Check In - " + state.event.toString());
        stage.setScene(scene);

        // Maps each bus event to the active entry by its id, so only changes that touch the entry
        // on screen trigger a refresh.
        eventBusSubscriber = new Callback<AppEvent>() {
            @Override
            public void call(AppEvent event) {
                // No entry is on screen during the search phase, so no event needs a refresh.
                if (activeEntry == null)
                    return;
                ID entryId = activeEntry.getId();
                boolean matched = false;
                switch (event.type) {
                    case EditEntry:
                        matched = event.uiEventEntry != null && entryId.equals(event.uiEventEntry.getId());
                        break;
                    case AddPayment:
                        matched = event.uiPayment != null && entryId.equals(event.uiPayment.getEntryId());
                        break;
                    case AddDeferredPayment:
                    case EditDeferredPayment:
                        matched = event.uiDeferredPayment != null
                                && entryId.equals(event.uiDeferredPayment.getEntryId());
                        break;
                    case AddRegistration:
                    case EditRegistration:
                        // A registration can hold several entries, so the match asks it whether it
                        // contains this one.
                        matched = event.uiRegistration != null && event.uiRegistration.hasEntry(entryId);
                        break;
                    case AddRegistrationAddOn:
                    case EditRegistrationAddOn:
                    case DeleteRegistrationAddOn:
                        if (event.uiRegistrationAddOn != null) {
                            // An add-on event carries only its registration id, so the entry's
                            // owning registration is looked up and compared against that id.
                            UIRegistration owning = eventState.getOwningRegistrationForEntry(activeEntry);
                            matched = owning != null && owning.getId().equals(event.uiRegistrationAddOn.getRegistrationId());
                        }
                        break;
                    default:
                        break;
                }
                if (matched) {
                    entryUpdated();
                }
            }
        };
        // From here on, every bus event reaches the subscriber, until the close listener below
        // unsubscribes it.
        GlobalState.getInstance().eventBus.subscribe(eventBusSubscriber);
        // Unsubscribing on close stops bus events from reaching a window that is no longer shown.
        StageCloseManager.addCloseListener(stage, stage -> GlobalState.getInstance().eventBus.unsubscribe(eventBusSubscriber));

        showSearchPhase();
        stage.show();
        // Centring waits until the shown stage has been laid out at its real size.
        Platform.runLater(stage::centerOnScreen);
    }

    /**
     * Called through ChargeExecutor's Host; disabling root blocks input while the indicator spins.
     */
    private void showLoading() {
        root.setDisable(true);
        loadingIndicator.setVisible(true);
    }

    /**
     * Undoes showLoading in reverse order, hiding the indicator before input is enabled again.
     */
    private void hideLoading() {
        loadingIndicator.setVisible(false);
        root.setDisable(false);
    }

    /**
     * Called when the active entry or its related records change. Refreshes
     * the active detail phase UI so the paid checkbox and pending charges
     * section reflect the current state.
     */
    public void entryUpdated() {
        if (activeEntry == null)
            return;
        // Posts the work to the JavaFX application thread, so the controls are touched there
        // whatever thread raised the event.
        Platform.runLater(() -> {
            // Example: a payment event marks the entry paid while activePaidShown is false, so the
            // box is ticked and activePaidShown becomes true. An event that leaves isPaid
            // unchanged skips this block.
            if (activePaidCheckBox != null && activePaidShown != activeEntry.isPaid()) {
                // The paid checkbox has no listener, so this only syncs the display. The entry is
                // not changed by it. Only a change of the entry's paid state reaches the box, so
                // the user's unsaved tick stays.
                activePaidShown = activeEntry.isPaid();
                activePaidCheckBox.setSelected(activePaidShown);
            }
            // Rebuilds the pending charges, the button texts and the total from the entry's
            // current records and the current checkboxes.
            if (activeRefresh != null) {
                activeRefresh.run();
            }
        });
    }

    /**
     * Disable the current ShortcutManager so that shortcuts from the previous
     * phase stop firing when another phase replaces the UI.
     */
    private void disableCurrentShortcutManager() {
        // The manager is only disabled, not removed from the scene; a later phase replaces it as
        // currentShortcutManager.
        if (currentShortcutManager != null) {
            currentShortcutManager.setEnabled(false);
        }
    }

    // =========================================================================
    // Phase 1: Search
    // =========================================================================

    private void showSearchPhase() {
        // Clearing the detail-phase state first means bus events that arrive from now on find no
        // active entry, and no refresh runs against the controls being dropped.
        activeEntry = null;
        activePaidCheckBox = null;
        activeRefresh = null;
        disableCurrentShortcutManager();

        // Backs the ListView, and each filtering keystroke rebuilds it from scratch.
        ObservableList<UIEventEntryReadable> filteredItems = FXCollections.observableArrayList();
        ListView<UIEventEntryReadable> listView = new ListView<>();
        VBox topBox = new VBox(10);
        topBox.setPadding(new Insets(0, 0, 10, 0));
        // Letting shortcuts fire inside text inputs makes Enter, Escape and the arrow keys work
        // while the search field has focus.
        ShortcutManager searchShortcuts = new ShortcutManager(scene);
        searchShortcuts.setAllowHandleInTextInputs(true);
        // As in the detail phase, shortcuts are enabled only after a short delay, so the key
        // release that left the detail phase does not fire them too
        searchShortcuts.setEnabled(false);
        // Set before the delay starts, so the delay's check below compares against this phase's
        // manager.
        currentShortcutManager = searchShortcuts;

        PauseTransition delay = new PauseTransition(Duration.millis(200));
        // If another phase has replaced this one within the 200 ms, the check fails and this
        // manager stays disabled.
        delay.setOnFinished(e -> searchShortcuts.setEnabled(currentShortcutManager == searchShortcuts));
        delay.play();

        TextField searchField = new TextField();
        searchField.setPromptText("Enter car #, driver name, or class...");

        listView.setItems(filteredItems);
        listView.setPlaceholder(new Label("Start typing to search entries..."));

        // If there's an initial entry, make it the search result
        UIEventEntry toSelect = initialEntry;
        // Cleared so that returning from a detail phase shows an empty search and not this entry
        // again.
        initialEntry = null;
        if (toSelect != null) {
            UIEventEntryReadable readable = new UIEventEntryReadable(toSelect, eventState);
            // The field shows the entry's readable text, so the next typed key filters from that
            // text.
            searchField.setText(readable.toString());
            filteredItems.add(readable);
            listView.getSelectionModel().select(0);
        }

        // Filter entries as user types
        searchField.setOnKeyTyped(event -> {
            // Handles key-typed events, so the field's text already includes the typed character
            // when the query is read below.
            String typed = event.getCharacter();

            // Typed control characters (code below 32), such as Enter or Escape, leave the current
            // results and selection untouched. Backspace shortens the query, so it filters again.
            if (!typed.isEmpty() && typed.charAt(0) < 32 && typed.charAt(0) != '\b') {
                return;
            }

            // Only an entry's first occurrence in the entries list is scored and listed.
            Set<UIEventEntry> alreadyDisplayed = new HashSet<>();
            filteredItems.clear();
            // Removing '#' makes "#42" and "42" find the same entries; for example "  #42 "
            // becomes the query "42". A query that is empty after trimming leaves the list empty.
            String query = searchField.getText().replaceAll("#", "").trim();
            if (query.isEmpty())
                return;

            Map<UIEventEntry, Integer> matched = new HashMap<>();
            for (UIEventEntry entry : eventState.entries) {
                int score = entry.matchesSearchQuery(eventState, query);
                // A score of zero or below means no match; higher scores rank earlier.
                if (score > 0 && alreadyDisplayed.add(entry)) {
                    matched.put(entry, score);
                }
            }

            // Sorted by descending score. Entries with equal scores keep the HashMap's iteration
            // order, which is unspecified.
            List<UIEventEntry> sorted = matched.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

            for (UIEventEntry e : sorted) {
                filteredItems.add(new UIEventEntryReadable(e, eventState));
            }
            if (!filteredItems.isEmpty()) {
                // Preselecting the top match lets Enter open the best hit without touching the
                // list.
                listView.getSelectionModel().select(filteredItems.get(0));
            }
        });

        // Enter or Select: select entry
        Button selectButton = searchShortcuts.createButton(
            new KeyCodeCombination(KeyCode.ENTER),
            "Select",
            () -> {
                // Uses the selected row, or the first row when nothing is selected (index -1);
                // with an empty list, Enter does nothing.
                int idx = listView.getSelectionModel().getSelectedIndex();
                UIEventEntryReadable selected = null;
                if (idx >= 0 && idx < filteredItems.size()) {
                    selected = filteredItems.get(idx);
                } else if (!filteredItems.isEmpty()) {
                    selected = filteredItems.get(0);
                }
                if (selected != null) {
                    showDetailPhase(selected.entry);
                }
            }
        );
        selectButton.setId("checkin-select-button");

        // Escape or Cancel: exit
        Button cancelButton = searchShortcuts.createButton(
            new KeyCodeCombination(KeyCode.ESCAPE),
            "Cancel",
            () -> {
                // Closing first and passing null tells the caller that no entry was checked in.
                StageCloseManager.close(stage);
                onComplete.call(null);
            },
            false
        );

        // Arrow Up in list: if at first element, move focus back to the search field
        searchShortcuts.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.UP), "Up", () -> {
            // Up on the first row returns focus to the search field. If the list has focus on a
            // lower row, the ListView moves the selection itself. From elsewhere, the selection
            // moves up one row and the list takes focus.
            int idx = listView.getSelectionModel().getSelectedIndex();
            if (idx == 0) {
                searchField.requestFocus();
                return;
            } else if (listView.isFocused()) {
                return;
            } else if (filteredItems.size() > 1 && idx > 0) {
                listView.getSelectionModel().select(idx - 1);
                listView.requestFocus();
            }
        }));

        // Arrow Down: move the selection down and focus the list
        searchShortcuts.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.DOWN), "Down", () -> {
            // With the list focused, the ListView's own Down handling moves the selection, so the
            // shortcut steps aside.
            if (listView.isFocused())
                return;
            int idx = listView.getSelectionModel().getSelectedIndex();
            if (filteredItems.isEmpty() || idx > filteredItems.size() - 1)
                return;
            // From the search field, the first Down only moves focus to the already selected row.
            // From elsewhere, it moves one row on, clamped to the last row. Example: three results
            // with row 2 selected and focus elsewhere gives 3, clamped to 2.
            int selectIdx = searchField.isFocused() ? idx : idx + 1;
            selectIdx = Math.min(selectIdx, filteredItems.size() - 1);
            listView.getSelectionModel().select(selectIdx);
            listView.requestFocus();
        }));

        // New Entry
        Button newEntryButton = searchShortcuts.createButton(
            new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN),
            "New Entry",
            () -> new AddEntryWindow(eventState, result -> {
                // A null result leaves the search phase as it is.
                if (result != null) {
                    // The window records nothing, so the new vehicle and entry are recorded here,
                    // as EntriesTable does.
                    if (result.isNewVehicle) {
                        AppEvent.addVehicle(eventState, result.newVehicle);
                    }
                    AppEvent.newEventEntry(eventState, result.newEntry);
                    if (result.hasPaymentLink()) {
                        PaymentLinkHelper.createPaymentLink(eventState, result.newEntry, result.paymentLinkEmail, result.paymentLinkPhone);
                    }
                    // The caller hears about the new entry before the detail phase opens for it.
                    onComplete.call(result.newEntry);
                    showDetailPhase(result.newEntry);
                }
            })
        );

        // Layout
        topBox.getChildren().addAll(
            searchField,
            listView
        );
        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(selectButton, newEntryButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER);

        VBox bottomBox = new VBox(10);
        bottomBox.getChildren().addAll(buttonBox, searchShortcuts.createStatusBar());

        root.setCenter(topBox);
        root.setBottom(bottomBox);

        // Focus is requested after the new nodes are in the scene; otherwise the request can go to
        // a node that is not shown yet.
        Platform.runLater(searchField::requestFocus);
    }

    // =========================================================================
    // Phase 2: Detail
    // =========================================================================

    private void showDetailPhase(UIEventEntry entry) {
        // Set first so that bus events for this entry trigger entryUpdated while the phase is
        // being built.
        activeEntry = entry;
        activePaidCheckBox = null;
        activeRefresh = null;
        // Stops the previous phase's Enter and Escape bindings from acting on this phase's
        // controls.
        disableCurrentShortcutManager();

        // Create a fresh ShortcutManager for the detail phase
        ShortcutManager shortcuts = new ShortcutManager(scene);
        // Shortcuts are enabled only after a short delay, and only while this phase is shown
        shortcuts.setEnabled(false);
        currentShortcutManager = shortcuts;

        PauseTransition delay = new PauseTransition(Duration.millis(200));
        delay.setOnFinished(e -> shortcuts.setEnabled(currentShortcutManager == shortcuts));
        delay.play();

        // ChargeExecutor drives the loading overlay and phase changes through this Host; its
        // showSearchPhase reports the entry to the caller before going back to the search phase.
        final ChargeExecutor chargeExecutor = new ChargeExecutor(eventState, stage, new ChargeExecutor.Host() {
            @Override public void showLoading() { CheckInWindow.this.showLoading(); }
            @Override public void hideLoading() { CheckInWindow.this.hideLoading(); }
            @Override public void showDetailPhase(UIEventEntry entry) { CheckInWindow.this.showDetailPhase(entry); }
            @Override public void showSearchPhase() { onComplete.call(entry); CheckInWindow.this.showSearchPhase(); }
        }, this::showPaymentLinkPrompt);

        // --- Scene fonts ---
        String fieldFont = "-fx-font-size: 14;";
        String btnFont = "-fx-font-size: 14; -fx-padding: 8 18;";

        VBox detailsContent = new VBox(15);
        detailsContent.setPadding(new Insets(10));

        // --- Entry Details Grid ---
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(8);
        int row = 0;

        // Number
        String displayNumber = entry.getVehicleNumberDisplay();
        // The post-increment gives each shown row the next grid row, so skipped optional rows
        // (co-driver, vehicle, note) leave no gaps.
        addDetailRow(grid, row++, "Number", displayNumber != null ? "#" + displayNumber : "(none)");

        // Driver
        String driverName = entry.getDriverName(eventState);
        addDetailRow(grid, row++, "Driver", driverName != null ? driverName : "(none)");

        // Co-Driver
        String coDriverName = entry.getCoDriverName(eventState);
        if (coDriverName != null && !coDriverName.isEmpty()) {
            addDetailRow(grid, row++, "Co-Driver", coDriverName);
        }

        // Class
        UICompClass compClass = entry.getCompClass(eventState);
        addDetailRow(grid, row++, "Class", compClass != null ? compClass.toString() : "N/A");

        // Vehicle
        String vehicle = entry.getDisplayVehicle(eventState);
        if (vehicle != null && !vehicle.isEmpty()) {
            addDetailRow(grid, row++, "Vehicle", vehicle);
        }

        // Payment Option
        PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        // Looks up the display text by the entry's payment option id; an id with no text shows
        // "N/A".
        String paymentOption = paymentOptionsProvider.paymentOptionText.get(entry.getPaymentOptionId());
        addDetailRow(grid, row++, "Payment Option", paymentOption != null ? paymentOption : "N/A");

        // Paid (editable checkbox)
        Label paidKeyLabel = new Label("Paid:");
        paidKeyLabel.setStyle("-fx-font-weight: bold;");
        CheckBox paidCheckBox = new CheckBox();
        paidCheckBox.setStyle("-fx-font-size: 14;");
        // The box has no listener. Its value is read only when Done, Check In Without Charging or
        // Back runs, and is passed to ChargeExecutor.
        paidCheckBox.setSelected(entry.isPaid());
        activePaidCheckBox = paidCheckBox;
        // Records the entry's paid state as it was when the box was built, which is the baseline
        // entryUpdated compares against.
        activePaidShown = entry.isPaid();
        grid.add(paidKeyLabel, 0, row);
        grid.add(paidCheckBox, 1, row);
        row++;

        // Note
        String note = entry.getNote();
        if (note != null && !note.isEmpty()) {
            addDetailRow(grid, row++, "Note", note);
        }

        detailsContent.getChildren().add(grid);

        // Logs every payment option of the event, with its id, description and segment ids.
        for (EventPaymentOptionSchema option: eventState.event.getPaymentOptions()) {
            Logger.log("CheckInWindow", "paymentOption " +
                "id=" + option.getId() +
                " desc=" + option.getDescription() +
                " segmentIds=" + option.getSegmentIds());
        }

        // Track shortcut number for add-on selection below
        int nextShortcutCounter = 1;

        // --- Segment Checkboxes ---
        List<CheckBox> segmentCheckBoxes = new ArrayList<>();
        if (!eventState.segments.isEmpty()) {
            UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
            // Works out which segments the entry's payment option and the registration's add-ons
            // cover. An entry without a registration is treated as having no add-ons.
            Set<Long> preCheckedSegmentIds = PaymentStatusDeterminator.computePreCheckedSegmentIds(
                eventState.event.getPaymentOptions(),
                entry.getPaymentOptionId(),
                reg != null ? reg.getAddOns() : List.of()
            );

            Label segLabel = new Label("Check In For Segments:");
            segLabel.setStyle("-fx-font-weight: bold;");
            VBox segmentBox = new VBox(5);
            segmentBox.setPadding(new Insets(5, 0, 0, 0));
            for (UIEventSegment segment : UIEventSegment.sortByOrder(eventState.segments)) {
                CheckBox cb = new CheckBox(segment.getName());
                cb.setStyle("-fx-font-size: 14;");
                cb.setUserData(segment);
                // Pre-check if this entry already has this segment OR if paid pre-check applies
                boolean entryHasSegment = entry.hasSegment(segment.getId());
                // A null set pre-checks every segment. A segment with a null id is never
                // pre-checked by the set, only by the entry already having it.
                boolean preCheckApplies = preCheckedSegmentIds == null || (segment.getId().id != null && preCheckedSegmentIds.contains(segment.getId().id));
                cb.setSelected(entryHasSegment || preCheckApplies);
                segmentCheckBoxes.add(cb);
                segmentBox.getChildren().add(cb);

                // Bind shortcut if within 1-9 range
                if (nextShortcutCounter <= 9) {
                    // The counter is shared with the add-on section, so digits run through the
                    // segments first. Example: three segments and two add-ons take 1–3 and 4–5.
                    // With the counter capped at 9, the names DIGIT1 to DIGIT9 always exist.
                    KeyCode code = KeyCode.valueOf("DIGIT" + nextShortcutCounter);
                    cb.setText(cb.getText() + " [" + nextShortcutCounter + "]");
                    String fullName = segment.getName();
                    // The shortcut label drops everything from the first " - " on; for example
                    // "Day 1 - Morning" becomes "Day 1". A name that starts with " - " keeps its
                    // full text because dashIndex is 0.
                    int dashIndex = fullName.indexOf(" - ");
                    if (dashIndex > 0) {
                        fullName = fullName.substring(0, dashIndex);
                    }
                    // The shortcut only toggles the box, so the box's listeners do the rest of the
                    // work, as they would for a click.
                    shortcuts.add(new ShortcutManager.Shortcut(
                        new KeyCodeCombination(code), fullName,
                        () -> cb.setSelected(!cb.isSelected()), true
                    ));
                    nextShortcutCounter++;
                }
            }
            VBox segmentSection = createSection(segLabel, segmentBox);
            detailsContent.getChildren().add(segmentSection);
        }

        // --- Deferred Payments ---
        UIDeferredPayment deferredPayment = entry.getDeferredPayment(eventState);

        // --- Checkbox-able Add-On Payment Options ---
        List<CheckBox> addOnCheckBoxes = new ArrayList<>();
        Label checkInTotalLabel = new Label();
        Logger.log("CheckInWindow", "Add-on gate: deferredPayment=" + (deferredPayment != null ? "status=" + deferredPayment.getStatus() : "null")
            + " paymentOptions=" + (eventState.event.getPaymentOptions() != null ? eventState.event.getPaymentOptions().size() : "null"));

        // Collect add-on payment options
        List<EventPaymentOptionSchema> addOnOptions = new ArrayList<>();
        // Only options whose add-on flag is TRUE are collected; a null flag counts as not an
        // add-on.
        for (EventPaymentOptionSchema opt : eventState.event.getPaymentOptions()) {
            if (Boolean.TRUE.equals(opt.getIsAddOn())) {
                addOnOptions.add(opt);
            }
        }
        Logger.log("CheckInWindow", "addOnOptions=" + addOnOptions.size());

        if (!addOnOptions.isEmpty()) {
            Label addOnLabel = new Label("Add Items to Charge:");
            addOnLabel.setStyle("-fx-font-weight: bold;");
            VBox addOnBox = new VBox(5);
            addOnBox.setPadding(new Insets(5, 0, 0, 0));

            // Looked up again because this section is built only when add-on options exist.
            UIRegistration owningReg = eventState.getOwningRegistrationForEntry(entry);
            Logger.log("CheckInWindow", "getOwningRegistrationForEntry returned: "
                + (owningReg != null ? "id=" + owningReg.getId() + " addOns=" + owningReg.getAddOns().size() : "null")
                + " entry.driverId=" + entry.getDriverId());

            UIRegistration addOnReg;
            if (owningReg != null) {
                addOnReg = owningReg;
            } else {
                // Create an empty registration so add-on checkboxes can toggle
                addOnReg = UIRegistration.createNew(entry.getDriverId(), List.of(entry.getId()));
                AppEvent.newRegistration(eventState, addOnReg);
                Logger.log("CheckInWindow", "Created new empty registration: " + addOnReg.getId());
            }

            Logger.log("CheckInWindow", "Add-on pre-check: registration=" + addOnReg.getId() + " addOns=" + addOnReg.getAddOns().size());

            for (EventPaymentOptionSchema opt : addOnOptions) {
                // Costs are in cents: 2500 shows as "$25.00", and a null cost shows as "$0.00".
                int cost = opt.getCost() != null ? opt.getCost().intValue() : 0;
                // Only type "ON" is labelled Online; every other value, null included, is labelled
                // Cash.
                String typeLabel = "ON".equals(opt.getType()) ? "Online" : "Cash";
                String displayText = opt.getDescription() + " \u2014 " + String.format("$%.2f", cost / 100.0) + " (" + typeLabel + ")";

                CheckBox cb = new CheckBox(displayText);
                cb.setStyle("-fx-font-size: 14;");
                cb.setUserData(opt);

                // Check if this add-on option already has a child record in the registration
                for (UIRegistrationAddOn existingAddOn : addOnReg.getAddOns()) {
                    Logger.log("CheckInWindow", "  checking addOn: id=" + existingAddOn.getId() + " paymentOptionId="
                        + existingAddOn.getPaymentOptionId() + " vs opt.id=" + opt.getId() + " paid=" + existingAddOn.getPaid());
                    // The break means only the first record with this option id decides the box's
                    // initial state.
                    if (Objects.equals(existingAddOn.getPaymentOptionId(), opt.getId())) {
                        if (Boolean.TRUE.equals(existingAddOn.getPaid())) {
                            // Already paid — checked and locked
                            cb.setSelected(true);
                            // A disabled box cannot be unticked and gets no digit shortcut, and
                            // buildDeterminator leaves it out of the charge, so a paid add-on is
                            // not charged again.
                            cb.setDisable(true);
                        } else {
                            // Exists but unpaid — checked
                            cb.setSelected(true);
                        }
                        break;
                    }
                }

                // Selecting adds an add-on record; deselecting removes an unpaid one
                cb.selectedProperty().addListener((o, ov, nv) -> {
                    // This listener is added after the initial setSelected calls, so ticking
                    // existing records does not create duplicates. Each later tick publishes a new
                    // add-on record.
                    if (nv) {
                        // Tick, untick and tick again deletes the first new record and then
                        // creates another.
                        UIRegistrationAddOn newAddOn = UIRegistrationAddOn.createNew(addOnReg.getId(), opt.getId());
                        AppEvent.newRegistrationAddOn(eventState, newAddOn);
                    } else {
                        // DISABLING: find and delete a non-paid record
                        for (UIRegistrationAddOn existingAddOn : addOnReg.getAddOns()) {
                            // Deletes only the first unpaid record for this option found in the
                            // registration's current add-ons; paid records stay.
                            if (Objects.equals(existingAddOn.getPaymentOptionId(), opt.getId()) && !Boolean.TRUE.equals(existingAddOn.getPaid())) {
                                AppEvent.deleteRegistrationAddOn(eventState, existingAddOn);
                                break;
                            }
                        }
                    }
                });
                // Kept so buildDeterminator can read the ticks and refresh listeners can be
                // attached.
                addOnCheckBoxes.add(cb);
                addOnBox.getChildren().add(cb);
                // Disabled (paid) boxes get no shortcut and do not use up a digit.
                if (nextShortcutCounter <= 9 && !cb.isDisabled()) {
                    KeyCode code = KeyCode.valueOf("DIGIT" + nextShortcutCounter);
                    cb.setText(cb.getText() + " [" + nextShortcutCounter + "]");
                    shortcuts.add(new ShortcutManager.Shortcut(
                        new KeyCodeCombination(code), opt.getDescription(),
                        () -> cb.setSelected(!cb.isSelected()), true
                    ));
                    nextShortcutCounter++;
                }
            }
            VBox addOnSection = createSection(addOnLabel, addOnBox);
            detailsContent.getChildren().add(addOnSection);
        }

        // --- Pending Segment Charges (shown in the details tab) ---
        VBox pendingBox = new VBox();
        // An empty placeholder that refreshDynamic fills; it sits above the separator and total.
        detailsContent.getChildren().add(pendingBox);

        // --- Total ---
        Separator sep = new Separator();
        sep.setPadding(new Insets(5, 0, 0, 0));
        checkInTotalLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        checkInTotalLabel.setPadding(new Insets(5, 0, 0, 0));
        // The total label is filled by the first run of refreshDynamic.
        detailsContent.getChildren().addAll(sep, checkInTotalLabel);

        ScrollPane detailsScroll = new ScrollPane(detailsContent);
        detailsScroll.setFitToWidth(true);

        Tab detailsTab = new Tab("Details", detailsScroll);
        detailsTab.setClosable(false);

        // --- Payments Tab (deferred payments + registration payments table) ---
        VBox deferredContent = new VBox(10);
        deferredContent.setPadding(new Insets(10));

        Label deferredTitle = new Label("Deferred Payments");
        deferredTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        deferredContent.getChildren().add(deferredTitle);

        // The deferred payment was read once when the phase was built, so this tab shows its state
        // at that time.
        if (deferredPayment != null) {
            String status = deferredPayment.getStatusDisplay();
            String amount = deferredPayment.getAmountDisplay();
            String errorMsg = deferredPayment.getChargeErrorMessage();

            TableView<String[]> deferredTable = new TableView<>();
            deferredTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

            TableColumn<String[], String> amountCol = new TableColumn<>("Amount");
            amountCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[0]));
            TableColumn<String[], String> statusCol = new TableColumn<>("Status");
            statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[1]));
            deferredTable.getColumns().add(amountCol);
            deferredTable.getColumns().add(statusCol);

            if (errorMsg != null && !errorMsg.isEmpty()) {
                TableColumn<String[], String> errorCol = new TableColumn<>("Error");
                errorCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[2]));
                deferredTable.getColumns().add(errorCol);
            }

            // The row array always has three cells, so the Error column's index 2 exists whenever
            // that column is added.
            deferredTable.getItems().add(new String[]{amount, status, errorMsg != null ? errorMsg : ""});

            deferredTable.setFixedCellSize(25);
            // Height is two cell heights plus 28: 2 × 25 + 28 = 78 pixels for the table with its
            // single row.
            deferredTable.prefHeightProperty().bind(
                deferredTable.fixedCellSizeProperty().multiply(2).add(28)
            );
            deferredTable.setMaxHeight(Region.USE_PREF_SIZE);
            deferredContent.getChildren().add(deferredTable);
        } else {
            Label noDeferredLabel = new Label("No deferred payments");
            noDeferredLabel.setPadding(new Insets(0, 0, 0, 10));
            noDeferredLabel.setStyle("-fx-text-fill: gray;");
            deferredContent.getChildren().add(noDeferredLabel);
        }

        // --- Registration Payment History Table ---
        Label regPaymentsTitle = new Label("Payments");
        regPaymentsTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        regPaymentsTitle.setPadding(new Insets(10, 0, 0, 0));
        deferredContent.getChildren().add(regPaymentsTitle);

        // Payments come from the owning registration when there is one, otherwise from the entry's
        // own id. An entry with no stored id gets an empty list.
        UIRegistration owningReg = eventState.getOwningRegistrationForEntry(entry);
        List<UIPayment> registrationPayments;
        if (owningReg != null) {
            registrationPayments = eventState.getPaymentsForRegistration(owningReg);
        } else if (entry.getId() != null && entry.getId().id != null) {
            registrationPayments = eventState.getPaymentsForEntry(entry.getId().id);
        } else {
            registrationPayments = List.of();
        }

        if (!registrationPayments.isEmpty()) {
            TableView<UIPayment> regPaymentsTable = new TableView<>();
            regPaymentsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

            TableColumn<UIPayment, String> regDescCol = new TableColumn<>("Description");
            regDescCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDescription(eventState)));
            TableColumn<UIPayment, String> regStatusCol = new TableColumn<>("Status");
            regStatusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatusDisplay()));
            TableColumn<UIPayment, String> regAmountCol = new TableColumn<>("Amount");
            regAmountCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSubTotalDisplay()));
            TableColumn<UIPayment, String> regDateCol = new TableColumn<>("Date");
            regDateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCreatedAtDisplay()));

            regPaymentsTable.getColumns().add(regAmountCol);
            regPaymentsTable.getColumns().add(regDescCol);
            regPaymentsTable.getColumns().add(regStatusCol);
            regPaymentsTable.getColumns().add(regDateCol);
            regPaymentsTable.getItems().addAll(registrationPayments);
            regPaymentsTable.setFixedCellSize(25);
            // Height grows with the row count: three payments give 3 × 25 + 28 = 103 pixels. The
            // max height pins the table to that size.
            regPaymentsTable.prefHeightProperty().bind(
                regPaymentsTable.fixedCellSizeProperty().multiply(registrationPayments.size()).add(28)
            );
            regPaymentsTable.setMaxHeight(Region.USE_PREF_SIZE);
            deferredContent.getChildren().add(regPaymentsTable);
        } else {
            Label noPaymentsLabel = new Label("No payments");
            noPaymentsLabel.setPadding(new Insets(0, 0, 0, 10));
            noPaymentsLabel.setStyle("-fx-text-fill: gray;");
            deferredContent.getChildren().add(noPaymentsLabel);
        }

        ScrollPane deferredScroll = new ScrollPane(deferredContent);
        deferredScroll.setFitToWidth(true);

        Tab paymentsTab = new Tab("Payments", deferredScroll);
        paymentsTab.setClosable(false);

        TabPane tabPane = new TabPane(detailsTab, paymentsTab);
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // --- Buttons ---
        boolean[] isChargeMode = {false};
        // isChargeMode is a one-element array so refreshDynamic can set it from inside a lambda;
        // this button reads it at press time to choose between charging and saving.
        Button saveButton = shortcuts.createButton(
            new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN),
            "Done",
            () -> {
                // The determinator and selections are rebuilt at press time from the current
                // checkboxes and the entry's current records.
                PaymentStatusDeterminator det = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                Map<UIEventSegment, Boolean> segmentSelections = getSegmentSelections(segmentCheckBoxes);
                // In charge mode, control passes to chargeEntry, and this handler neither reports
                // the entry nor changes phase itself.
                if (isChargeMode[0]) {
                    boolean anySegmentSelected = segmentSelections.values().stream().anyMatch(v -> v);
                    chargeExecutor.chargeEntry(entry, det, segmentSelections, paidCheckBox.isSelected(), anySegmentSelected);
                } else {
                    // When applyChanges returns false, the detail phase stays open and the caller
                    // is not told.
                    boolean saveSuccessful = chargeExecutor.applyChanges(entry, det, segmentSelections, paidCheckBox.isSelected());
                    if (!saveSuccessful) {
                        return;
                    }
                    onComplete.call(entry);
                    AlertHelper.showInfo("Checked In", null, "Competitor checked in.", stage);
                    showSearchPhase();
                }
            }
        );
        saveButton.setId("checkin-primary-button");
        saveButton.setStyle(btnFont);

        // Check In Without Charging button (Ctrl+Shift+Enter, only shown when charge mode is active)
        Button checkInNoChargeButton = shortcuts.createButton(
            new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN),
            "Check In Without Charging",
            () -> {
                // Runs the same save path as Done outside charge mode, even while charge mode is
                // active.
                PaymentStatusDeterminator det = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                Map<UIEventSegment, Boolean> segmentSelections = getSegmentSelections(segmentCheckBoxes);
                boolean saveSuccessful = chargeExecutor.applyChanges(entry, det, segmentSelections, paidCheckBox.isSelected());
                if (!saveSuccessful) {
                    return;
                }
                onComplete.call(entry);
                AlertHelper.showInfo("Checked In", null, "Competitor checked in.", stage);
                showSearchPhase();
            }
        );
        checkInNoChargeButton.setStyle(btnFont);
        // Hidden and unmanaged, so it takes no room in the button row until refreshDynamic turns
        // charge mode on.
        checkInNoChargeButton.setVisible(false);
        checkInNoChargeButton.setManaged(false);

        // --- Lambda to refresh dynamic UI from current selections ---
        Runnable refreshDynamic = () -> {
            // Built from the live checkboxes and the entry's current paid, deferred-payment and
            // add-on records, so a rerun from entryUpdated reflects changes made elsewhere.
            PaymentStatusDeterminator det = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);

            // Update pending segment charges in the details tab
            pendingBox.getChildren().clear();
            // Every run clears and rebuilds this section, so charges that are no longer pending
            // disappear.
            List<EventPaymentOptionSchema> pending = det.getPendingSegmentCharges();
            if (!pending.isEmpty()) {
                Label pendingLabel = new Label("Pending Segment Charges:");
                pendingLabel.setStyle("-fx-font-weight: bold;");
                VBox pendingChargesBox = new VBox(5);
                pendingChargesBox.setPadding(new Insets(5, 0, 0, 0));
                for (EventPaymentOptionSchema charge : pending) {
                    int cost = charge.getCost() != null ? charge.getCost().intValue() : 0;
                    Label pendingLine = new Label(charge.getDescription() + " \u2014 " + String.format("$%.2f", cost / 100.0));
                    pendingLine.setStyle("-fx-font-size: 14;");
                    pendingChargesBox.getChildren().add(pendingLine);
                }
                VBox pendingSection = createSection(pendingLabel, pendingChargesBox);
                pendingBox.getChildren().add(pendingSection);
            }

            // Update button label based on charge mode
            boolean chargeMode = det.isChargeMode();
            // Shared with the Done handler through the one-element array.
            isChargeMode[0] = chargeMode;
            if (chargeMode) {
                // The total is in cents: 4500 gives "Charge $45.00", while 0 or less gives just
                // "Charge".
                int total = det.getDisplayTotalCents();
                if (total > 0) {
                    saveButton.setText("[Ctrl+Enter] Charge " + String.format("$%.2f", total / 100.0));
                } else {
                    saveButton.setText("[Ctrl+Enter] Charge");
                }
            } else {
                saveButton.setText("[Ctrl+Enter] Done");
            }
            // Visible and managed are set together so the hidden button leaves no gap.
            checkInNoChargeButton.setVisible(chargeMode);
            checkInNoChargeButton.setManaged(chargeMode);

            // Update total label
            checkInTotalLabel.setText(String.format("Total: $%.2f", det.getDisplayTotalCents() / 100.0));
        };
        // Stored so entryUpdated can rerun it when bus events change the entry's records.
        activeRefresh = refreshDynamic;

        // Initial refresh to show correct state (e.g., charge mode from initial paid/segments state)
        refreshDynamic.run();

        // Wire up listeners so the dynamic sections update when segments or add-ons change
        for (CheckBox cb : segmentCheckBoxes) {
            // Attached after the first refresh, so only later ticks, by click or digit shortcut,
            // rerun the refresh.
            cb.selectedProperty().addListener((o, ov, nv) -> refreshDynamic.run());
        }
        for (CheckBox cb : addOnCheckBoxes) {
            cb.selectedProperty().addListener((o, ov, nv) -> refreshDynamic.run());
        }

        // Decided once, when the phase is built: the link button shows only for an unpaid entry
        // whose payment option is an online one, and later refreshes do not change it.
        boolean isOnline = !entry.isPaid() && paymentOptionsProvider.isOnlinePaymentById(entry.getPaymentOptionId());
        Button sendLinkButton = shortcuts.createButton(
            new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN),
            "Send Payment Link",
            () -> showPaymentLinkPrompt(entry)
        );
        sendLinkButton.setStyle(btnFont);
        sendLinkButton.setVisible(isOnline);
        sendLinkButton.setManaged(isOnline);

        Button backButton = shortcuts.createButton(
            new KeyCodeCombination(KeyCode.ESCAPE),
            "Back",
            () -> {
                // Back saves the current ticks with the same applyChanges call; if that fails, the
                // phase stays open. Back never calls onComplete.
                PaymentStatusDeterminator det = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                Map<UIEventSegment, Boolean> segmentSelections = getSegmentSelections(segmentCheckBoxes);
                boolean saveSuccessful = chargeExecutor.applyChanges(entry, det, segmentSelections, paidCheckBox.isSelected());
                if (!saveSuccessful) {
                    return;
                }
                showSearchPhase();
            },
            false
        );
        backButton.setStyle(btnFont);

        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(saveButton, checkInNoChargeButton, sendLinkButton, backButton);
        buttonBox.setAlignment(Pos.CENTER);

        VBox bottomBox = new VBox(10);
        bottomBox.getChildren().addAll(buttonBox, shortcuts.createStatusBar());

        root.setCenter(tabPane);
        root.setBottom(bottomBox);
    }

    /**
     * Opens a modal prompt that sends a payment link for the entry by email, phone or both. Its
     * fields start from the driver's contact details.
     */
    private void showPaymentLinkPrompt(UIEventEntry entry) {
        Stage promptStage = StageProvider.createStage();
        StageProvider.configureAsModal(promptStage);
        promptStage.setTitle("Send Payment Link");

        VBox promptBox = new VBox(10);
        promptBox.setPadding(new Insets(15));

        Label infoLabel = new Label("Enter the driver's email or phone number\n(at least one required):");

        TextField emailField = new TextField();
        emailField.setPromptText("Email");
        TextField phoneField = new TextField();
        phoneField.setPromptText("Phone");

        // Without a driver record, both fields start empty, apart from the invite email below.
        UICompetitor driver = entry.getDriver(eventState);
        if (driver != null) {
            String email = driver.getEmail();
            if (email != null && !email.isEmpty()) {
                emailField.setText(email);
            }
            String phone = driver.getPhone();
            if (phone != null && !phone.isEmpty()) {
                phoneField.setText(phone);
            }
        }

        // The entry's invite email fills the field only when the driver gave no email.
        if (emailField.getText().isEmpty()) {
            String preFilledEmail = entry.getInviteEmail();
            if (preFilledEmail != null && !preFilledEmail.isEmpty()) {
                emailField.setText(preFilledEmail);
            }
        }

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER);
        Button sendButton = new Button("Send");
        Button cancelButton = new Button("Cancel");

        sendButton.setOnAction(e -> {
            String email = emailField.getText().trim();
            String phone = phoneField.getText().trim();
            // At least one field must be filled after trimming; a blank field is passed on as
            // null.
            if (email.isEmpty() && phone.isEmpty()) {
                AlertHelper.showError("Validation", null,
                    "Please enter at least an email or phone number.", promptStage);
                return;
            }
            PaymentLinkHelper.createPaymentLink(eventState, entry,
                email.isEmpty() ? null : email,
                phone.isEmpty() ? null : phone);
            // The prompt closes first, so the follow-up message opens over the check-in stage.
            StageCloseManager.close(promptStage);
            // A NOT_AVAILABLE server status gives an offline notice; any other status gives the
            // plain info message.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                AlertHelper.showError("Payment Link", null,
                    "The device is offline. The payment link will be sent when the device is back online.", stage);
            } else {
                AlertHelper.showInfo("Payment Link", null, "Payment link will be sent to the driver.", stage);
            }
        });

        cancelButton.setOnAction(e -> StageCloseManager.close(promptStage));

        buttonBox.getChildren().addAll(sendButton, cancelButton);

        promptBox.getChildren().addAll(infoLabel, new Label("Email:"), emailField,
            new Label("Phone:"), phoneField, buttonBox);

        promptStage.setScene(new Scene(promptBox, 350, 250));
        promptStage.show();
        // Centring and focus wait until the shown prompt has been laid out.
        Platform.runLater(() -> {
            promptStage.centerOnScreen();
            emailField.requestFocus();
        });
    }

    /**
     * Turns the current ticks into option and segment id sets and combines them with the entry's
     * stored payment state. It runs for each refresh and for each button press.
     */
    private PaymentStatusDeterminator buildDeterminator(UIEventEntry entry,
                                                         List<CheckBox> segmentCheckBoxes,
                                                         List<CheckBox> addOnCheckBoxes) {
        // Segments with a null id cannot go into the id set, so ticking them does not affect the
        // determinator.
        Set<Long> selectedSegmentIds = new HashSet<>();
        for (CheckBox cb : segmentCheckBoxes) {
            if (cb.isSelected()) {
                UIEventSegment segment = (UIEventSegment) cb.getUserData();
                if (segment.getId().id != null) {
                    selectedSegmentIds.add(segment.getId().id);
                }
            }
        }

        Set<Long> newAddOnOptionIdsToCharge = new HashSet<>();
        for (CheckBox cb : addOnCheckBoxes) {
            // Disabled boxes are add-ons already paid, so they are left out of the set of new
            // add-ons to charge.
            if (cb.isSelected() && !cb.isDisabled()) {
                EventPaymentOptionSchema opt = (EventPaymentOptionSchema) cb.getUserData();
                newAddOnOptionIdsToCharge.add(opt.getId());
            }
        }

        // The registration is looked up at call time, so it includes one created earlier in this
        // phase.
        UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
        return new PaymentStatusDeterminator(
            eventState.event.getPaymentOptions(),
            eventState.segments,
            entry.getPaymentOptionId(),
            entry.isPaid(),
            entry.getDeferredPayment(eventState),
            reg != null ? reg.getAddOns() : List.of(),
            selectedSegmentIds,
            newAddOnOptionIdsToCharge
        );
    }

    private static Map<UIEventSegment, Boolean> getSegmentSelections(List<CheckBox> segmentCheckBoxes) {
        // LinkedHashMap keeps the checkbox order, which is the order segments were sorted into
        // when they were built.
        Map<UIEventSegment, Boolean> selections = new LinkedHashMap<>();
        for (CheckBox cb : segmentCheckBoxes) {
            selections.put((UIEventSegment) cb.getUserData(), cb.isSelected());
        }
        return selections;
    }

    private static VBox createSection(Label header, Node content) {
        // Wraps a header and its content in a bordered box, spaced 5 pixels apart inside 8 pixels
        // of padding.
        VBox section = new VBox(5, header, content);
        section.setPadding(new Insets(8));
        section.setStyle("-fx-border-color: #ccc; -fx-border-radius: 4; -fx-background-radius: 4;");
        return section;
    }

    private void addDetailRow(GridPane grid, int row, String key, String value) {
        // Puts a bold "key:" label in column 0 and a wrapping value label in column 1 of the given
        // row.
        Label keyLabel = new Label(key + ":");
        keyLabel.setStyle("-fx-font-weight: bold;");
        Label valueLabel = new Label(value);
        valueLabel.setWrapText(true);
        grid.add(keyLabel, 0, row);
        grid.add(valueLabel, 1, row);
    }

    // --- Helper classes for display ---

    private static class UIEventEntryReadable {
        /**
         * Held so the Select action can open the detail phase for the chosen row; the ListView
         * shows each row through toString.
         */
        final UIEventEntry entry;
        private final EventState eventState;

        public UIEventEntryReadable(UIEventEntry entry, EventState eventState) {
            this.entry = entry;
            this.eventState = eventState;
        }

        @Override
        public String toString() {
            // The readable text shown in the list is also what an initial entry puts into the
            // search field.
            return entry.toReadable(eventState, true, true, null);
        }
    }
}
