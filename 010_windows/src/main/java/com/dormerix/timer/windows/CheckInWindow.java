/*
 * Runs a two-step check-in dialog in its own JavaFX stage. The search step ranks event entries
 * against typed text, and the detail step shows one entry with segment and add-on checkboxes plus
 * a payments tab. Both steps swap their content into the same BorderPane and bind keys on the same
 * Scene, so each switch disables the previous ShortcutManager and records the new one in
 * currentShortcutManager. The detail step rebuilds a PaymentStatusDeterminator from the checkbox
 * state whenever totals or the Done label need refreshing. It hands the apply and charge work to a
 * ChargeExecutor, whose Host callbacks route back into this window's loading overlay and step
 * switches.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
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
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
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
 * Check-in window for registered competitors.
 * Phase 1: search the event entries.
 * Phase 2: show details and allow charging additional segments or add-ons.
 */
public class CheckInWindow
{
    /**
     * Created and owned by this window; Cancel closes it through StageCloseManager, and
     * ChargeExecutor and the alerts receive it as their owner.
     */
    private final Stage stage;
    private final EventState eventState;
    /**
     * Receives the checked-in entry, the newly created entry, or null on Cancel. It can fire
     * several times per window, even for the same entry: creating an entry reports it once, and a
     * later Done reports it again.
     */
    private final Callback<UIEventEntry> onComplete;

    /**
     * Holds only the current step's content; each step replaces its center and bottom rather than
     * building a new scene.
     */
    private final BorderPane root;
    /**
     * Layers the loading indicator over root, so the indicator shows on top of whichever step is
     * displayed.
     */
    private final StackPane rootStack;
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();
    private final Scene scene;
    /**
     * The manager of the step now on screen. The delayed enable in showDetailPhase compares
     * against it, so a manager that has been replaced is not switched back on.
     */
    private ShortcutManager currentShortcutManager;

    /**
     * Builds the stage and shows it at once, starting in the search step, so callers only need to
     * construct the window.
     */
    public CheckInWindow(EventState eventState, Callback<UIEventEntry> onComplete)
    {
        this.eventState = eventState;
        this.onComplete = onComplete;

        this.stage = new Stage();
        this.root = new BorderPane();
        root.setPadding(new Insets(10));
        loadingIndicator.setVisible(false);
        rootStack = new StackPane(root, loadingIndicator);

        // Both steps share this one scene, which is why their shortcut managers can collide on the
        // same keys.
        scene = new Scene(rootStack, 550, 600);
        stage.setTitle("Check In - " + eventState.event.toString());
        stage.setScene(scene);
        showSearchPhase();
        stage.show();
        // Centering is queued on the FX thread with runLater, so it runs after show() has
        // returned.
        Platform.runLater(stage::centerOnScreen);
    }

    private void showLoading()
    {
        // Disabling root blocks clicks and typing on every control while the indicator is visible;
        // ChargeExecutor calls this through its Host.
        root.setDisable(true);
        loadingIndicator.setVisible(true);
    }

    private void hideLoading()
    {
        // This reverses showLoading in the opposite order: the indicator is hidden first, then
        // input is re-enabled.
        loadingIndicator.setVisible(false);
        root.setDisable(false);
    }

    private void disableCurrentShortcutManager()
    {
        // The manager is null on the first call from the constructor, so there is nothing to
        // disable then.
        if (currentShortcutManager != null)
        {
            currentShortcutManager.setEnabled(false);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // PHASE 1: SEARCH
    // ═══════════════════════════════════════════════════════════════

    private void showSearchPhase()
    {
        // Disable previous shortcut manager
        disableCurrentShortcutManager();
        // Backs the list view and is rebuilt from scratch on every keystroke. Select, Up and Down
        // read positions from it, so they always act on the latest result set.
        ObservableList<UIEventEntryReadable> filteredEntries = FXCollections.observableArrayList();

        ListView<UIEventEntryReadable> entryListView = new ListView<>();

        VBox searchBox = new VBox(10);
        searchBox.setPadding(new Insets(0, 0, 10, 0));

        ShortcutManager sm = new ShortcutManager(scene);
        // Lets the shortcuts fire while the filter box has focus. The Down handler depends on
        // that, because it branches on filterBox.isFocused().
        sm.setAllowHandleInTextInputs(true);
        currentShortcutManager = sm;

        TextField filterBox = new TextField();
        filterBox.setPromptText("Enter car #, driver name, or class...");
        entryListView.setItems(filteredEntries);
        entryListView.setPlaceholder(new Label("Start typing to search entries..."));

        // Filter only on actual keystrokes, not on programmatic text changes
        filterBox.setOnKeyTyped(event ->
        {
            // Guards against an entry that appears twice in eventState.entries. The first rank
            // found is kept, rather than a later put overwriting it.
            HashSet<UIEventEntry> alreadyAdded = new HashSet<>();
            filteredEntries.clear();
            // Stripping '#' makes "#42" and "42" search alike. Text that is blank after trimming
            // leaves the list cleared and shows the placeholder.
            String filterText = filterBox.getText().replaceAll("#", "").trim();
            if (filterText.isEmpty()) return;

            Map<UIEventEntry, Integer> entryRankMap = new HashMap<>();
            for (UIEventEntry entry : eventState.entries)
            {
                // Only a positive rank counts as a match. For example, ranks A=3, B=1 and C=0
                // produce the list A, B, and C is left out.
                int matchRank = entry.matchesSearchQuery(eventState, filterText);
                if (matchRank > 0 && alreadyAdded.add(entry))
                {
                    entryRankMap.put(entry, matchRank);
                }
            }

            // Sort by rank descending
            List<UIEventEntry> sorted = entryRankMap.entrySet().stream()
                    .sorted((a, b) -> {
                        // Comparing b to a sorts ranks from high to low. Entries with equal ranks
                        // keep the HashMap's iteration order, not their order in
                        // eventState.entries.
                        return b.getValue().compareTo(a.getValue());
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            for (UIEventEntry entry : sorted)
            {
                filteredEntries.add(new UIEventEntryReadable(entry, eventState));
            }

            // Auto-select first item
            if (!filteredEntries.isEmpty())
            {
                // Auto-selecting the top match lets Enter pick it without touching the list.
                entryListView.getSelectionModel().select(filteredEntries.get(0));
            }
        });

        Button selectButton = sm.createButton(new KeyCodeCombination(KeyCode.ENTER), "Select", () ->
        {
            // Uses the selected row when it is in range and otherwise falls back to the first
            // result. An empty list makes Enter do nothing.
            int selectedIndex = entryListView.getSelectionModel().getSelectedIndex();
            UIEventEntryReadable selectedItem = null;
            if (selectedIndex >= 0 && selectedIndex < filteredEntries.size())
            {
                selectedItem = filteredEntries.get(selectedIndex);
            }
            else if (!filteredEntries.isEmpty())
            {
                selectedItem = filteredEntries.get(0);
            }
            if (selectedItem != null)
            {
                showDetailPhase(selectedItem.entry);
            }
        });

        // Cancel closes the whole window and reports null to the caller, not a partial result.
        Button cancelButton = sm.createButton(new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () ->
        {
            StageCloseManager.close(stage);
            onComplete.call(null);
        }, false);

        // Up/Down navigation between the filter box and the list
        sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.UP), "Up", () ->
        {
            // At the top row, Up returns focus to the filter box. When the list already has focus,
            // the handler returns and leaves the move to the list itself. Otherwise it steps the
            // selection up one row and moves focus into the list.
            int selectedIndex = entryListView.getSelectionModel().getSelectedIndex();
            if (selectedIndex == 0)
            {
                filterBox.requestFocus();
                return;
            }
            if (entryListView.isFocused()) return;
            if (filteredEntries.size() > 1 && selectedIndex > 0)
            {
                entryListView.getSelectionModel().select(selectedIndex - 1);
                entryListView.requestFocus();
            }
        }));
        sm.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.DOWN), "Down", () ->
        {
            // This returns early when the list has focus, leaving the move to the list itself.
            if (entryListView.isFocused()) return;
            int selectedIndex = entryListView.getSelectionModel().getSelectedIndex();
            if (!filteredEntries.isEmpty() && selectedIndex <= filteredEntries.size() - 1)
            {
                // From the filter box, the target stays on the current row, so the auto-selected
                // top match is not skipped. For example, with the selection on row 0 the focus
                // enters the list on row 0, while from another control row 2 of 5 moves to row 3.
                // The min call clamps the target at the last row.
                int targetIndex = filterBox.isFocused() ? selectedIndex : selectedIndex + 1;
                targetIndex = Math.min(targetIndex, filteredEntries.size() - 1);
                entryListView.getSelectionModel().select(targetIndex);
                entryListView.requestFocus();
            }
        }));

        // Opens AddEntryWindow. A non-null result is reported to onComplete at once and then
        // opened in the detail step, while a null result leaves the search step unchanged.
        Button createEntryButton = sm.createButton(
                new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN),
                "New Entry",
                () -> new AddEntryWindow(eventState, c ->
                {
                    if (c != null)
                    {
                        // Use the new entry directly
                        UIEventEntry createdEntry = c.newEntry;
                        onComplete.call(createdEntry);
                        showDetailPhase(createdEntry);
                    }
                }));

        searchBox.getChildren().addAll(filterBox, entryListView);

        HBox actionBox = new HBox(10, selectButton, createEntryButton, cancelButton);
        actionBox.setAlignment(Pos.CENTER);

        VBox bottomBox = new VBox(10, actionBox, sm.createStatusBar());

        // Replaces whatever the detail step left in root.
        root.setCenter(searchBox);
        root.setBottom(bottomBox);
        // Focus is requested through runLater so that it applies after the new content has been
        // installed in the scene.
        Platform.runLater(filterBox::requestFocus);
    }

    // ═══════════════════════════════════════════════════════════════
    // PHASE 2: DETAIL
    // ═══════════════════════════════════════════════════════════════

    private void showDetailPhase(UIEventEntry entry)
    {
        // Disable previous shortcut manager; enable the new one after a short delay
        disableCurrentShortcutManager();
        // A fresh manager is made for each detail step; the one from the search step is already
        // disabled above.
        ShortcutManager sm = new ShortcutManager(scene);
        sm.setEnabled(false);
        currentShortcutManager = sm;
        // The new manager stays disabled for 200 ms after the switch. Without this, the keystroke
        // that opened this phase could also fire a shortcut here, since both phases bind keys on
        // the same scene. A phase left before then stays disabled.
        PauseTransition delay = new PauseTransition(Duration.millis(200));
        delay.setOnFinished(event -> sm.setEnabled(currentShortcutManager == sm));
        delay.play();

        // ── ChargeExecutor ───────────────────────────────────────
        ChargeExecutor executor = new ChargeExecutor(eventState, stage, new ChargeExecutor.Host()
        {
            // The executor is built for each detail step and drives the shared overlay and step
            // switches through these callbacks. Returning to search via the Host also reports this
            // entry to onComplete first, so any executor path that ends there counts as a
            // completed check-in.
            @Override public void showLoading() { CheckInWindow.this.showLoading(); }
            @Override public void hideLoading() { CheckInWindow.this.hideLoading(); }
            @Override public void showDetailPhase(UIEventEntry e) { CheckInWindow.this.showDetailPhase(e); }
            @Override public void showSearchPhase()
            {
                onComplete.call(entry);
                CheckInWindow.this.showSearchPhase();
            }
        });

        // ── Build UI ─────────────────────────────────────────────
        final String labelStyle = "-fx-font-size: 14;";
        final String buttonStyle = "-fx-font-size: 14; -fx-padding: 8 18;";

        VBox detailContainer = new VBox(15);
        detailContainer.setPadding(new Insets(10));

        // Detail rows
        GridPane detailPane = new GridPane();
        // Each detail row takes the next grid row, and row only advances for rows actually added,
        // so skipped optional fields leave no gaps.
        detailPane.setHgap(15);
        detailPane.setVgap(8);
        int row = 0;

        String vehicleNumber = entry.getVehicleNumberDisplay();
        addDetailRow(detailPane, row++, "Number", vehicleNumber != null ? "#" + vehicleNumber : "(none)");
        String driverName = entry.getDriverName(eventState);
        addDetailRow(detailPane, row++, "Driver", driverName != null ? driverName : "(none)");
        String coDriverName = entry.getCoDriverName(eventState);
        if (coDriverName != null && !coDriverName.isEmpty())
        {
            addDetailRow(detailPane, row++, "Co-Driver", coDriverName);
        }
        UICompClass compClass = entry.getCompClass(eventState);
        addDetailRow(detailPane, row++, "Class", compClass != null ? compClass.toString() : "N/A");
        String vehicle = entry.getDisplayVehicle(eventState);
        if (vehicle != null && !vehicle.isEmpty())
        {
            addDetailRow(detailPane, row++, "Vehicle", vehicle);
        }
        // Looks up the label text by the entry's payment option id; an id with no text shows
        // "N/A".
        String paymentOption = new PaymentOptionsProvider(eventState.event)
                .paymentOptionText.get(entry.getPaymentOptionId());
        addDetailRow(detailPane, row++, "Payment Option", paymentOption != null ? paymentOption : "N/A");

        // Paid checkbox (inline with details)
        Label paidLabel = new Label("Paid:");
        paidLabel.setStyle("-fx-font-weight: bold;");
        CheckBox paidCheck = new CheckBox();
        paidCheck.setStyle(labelStyle);
        // The checkbox is not bound to the entry; its value is only read when Done or Back passes
        // it to the executor.
        paidCheck.setSelected(entry.isPaid());
        detailPane.add(paidLabel, 0, row);
        detailPane.add(paidCheck, 1, row);
        row++;

        String note = entry.getNote();
        if (note != null && !note.isEmpty())
        {
            addDetailRow(detailPane, row++, "Note", note);
        }

        detailContainer.getChildren().add(detailPane);

        // Per-segment checkboxes (for all event segments)
        for (EventPaymentOptionSchema opt : eventState.event.getPaymentOptions())
        {
            // This loop only writes to the log and changes no state.
            Logger.log("CheckInWindow", "paymentOption id=" + opt.getId()
                    + " desc=" + opt.getDescription()
                    + " segmentIds=" + opt.getSegmentIds());
        }
        List<CheckBox> segmentCheckBoxes = new ArrayList<>();
        // The segment section only appears when the event has segments. Each checkbox carries its
        // UIEventSegment as user data, which buildDeterminator and getSegmentSelections cast back,
        // and it starts checked when the entry already has that segment.
        if (!eventState.segments.isEmpty())
        {
            Label segmentsLabel = new Label("Check In For Segments:");
            segmentsLabel.setStyle("-fx-font-weight: bold;");
            VBox segmentsBox = new VBox(5);
            segmentsBox.setPadding(new Insets(5, 0, 0, 0));
            for (UIEventSegment segment : UIEventSegment.sortByOrder(eventState.segments))
            {
                CheckBox cb = new CheckBox(segment.getName());
                cb.setStyle(labelStyle);
                cb.setUserData(segment);
                cb.setSelected(entry.hasSegment(segment.getId()));
                segmentCheckBoxes.add(cb);
                segmentsBox.getChildren().add(cb);
            }
            VBox segmentsGroup = new VBox(5, segmentsLabel, segmentsBox);
            segmentsGroup.setPadding(new Insets(8));
            segmentsGroup.setStyle("-fx-border-color: #ccc; -fx-border-radius: 4; -fx-background-radius: 4;");
            detailContainer.getChildren().add(segmentsGroup);
        }

        // Add-on checkboxes (event-level items)
        UIDeferredPayment deferredPayment = entry.getDeferredPayment(eventState);
        // The deferred payment may be null, and then the add-on section and the pending totals are
        // left out below.
        List<CheckBox> addOnCheckBoxes = new ArrayList<>();
        // Total label, shown at the end of the add-ons section
        Label totalLabel = new Label();

        Logger.log("CheckInWindow", "Add-on gate: deferredPayment=" + (deferredPayment != null ? "status=" + deferredPayment.getStatus() : "null")
                + " paymentOptions=" + (eventState.event.getPaymentOptions() != null ? eventState.event.getPaymentOptions().size() : "null"));
        // Add-ons can only be offered when a deferred payment exists in the pending, failed or
        // charged state. totalLabel is created either way but is only placed on screen inside the
        // add-on section.
        boolean canAddItems = deferredPayment != null
                && (deferredPayment.isPending() || deferredPayment.isFailed() || deferredPayment.isCharged());
        Logger.log("CheckInWindow", "canAddItems=" + canAddItems);
        if (canAddItems)
        {
            List<EventPaymentOptionSchema> addOnOptions = new ArrayList<>();
            for (EventPaymentOptionSchema opt : eventState.event.getPaymentOptions())
            {
                // Boolean.TRUE.equals treats a null isAddOn as not an add-on.
                if (Boolean.TRUE.equals(opt.getIsAddOn()))
                {
                    addOnOptions.add(opt);
                }
            }
            Logger.log("CheckInWindow", "addOnOptions=" + addOnOptions.size());
            if (!addOnOptions.isEmpty())
            {
                Label addOnsLabel = new Label("Add Items to Charge:");
                addOnsLabel.setStyle("-fx-font-weight: bold;");
                VBox addOnsBox = new VBox(5);
                addOnsBox.setPadding(new Insets(5, 0, 0, 0));
                // Look up existing registration for full add-on list
                UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
                Logger.log("CheckInWindow", "getOwningRegistrationForEntry returned: "
                        + (reg != null ? "id=" + reg.getId() + " addOns=" + reg.getAddOns().size() : "null")
                        + " entry.driverId=" + entry.getDriverId());
                if (reg == null)
                {
                    // No existing registration — create one to hold the add-ons
                    reg = UIRegistration.createNew(List.of(entry.getId()));
                    AppEvent.newRegistration(eventState, reg);
                    Logger.log("CheckInWindow", "Created new empty registration: " + reg.getId());
                }
                // Copied into a final local so the checkbox listeners below can capture it.
                final UIRegistration finalReg = reg;
                Logger.log("CheckInWindow", "Add-on pre-check: registration=" + finalReg.getId()
                        + " addOns=" + finalReg.getAddOns().size());
                for (EventPaymentOptionSchema opt : addOnOptions)
                {
                    // The cost is read as whole cents, and a null cost shows as zero. For example,
                    // 2500 is shown as "$25.00".
                    int cents = opt.getCost() != null ? opt.getCost().intValue() : 0;
                    String labelText = opt.getDescription() + " — " + String.format("$%.2f", cents / 100.0);
                    CheckBox cb = new CheckBox(labelText);
                    cb.setStyle(labelStyle);
                    cb.setUserData(opt);
                    // Pre-check if already added; disable if already paid
                    for (UIRegistrationAddOn ra : finalReg.getAddOns())
                    {
                        // The first add-on whose option id matches decides the state, through the
                        // break. A paid one is checked and disabled, so it can't be removed, and
                        // buildDeterminator skips it. An unpaid one is checked and stays editable.
                        // This runs before the listener is attached, so pre-checking does not
                        // create a second add-on record.
                        Logger.log("CheckInWindow", "  checking addOn: id=" + ra.getId() + " paymentOptionId=" + ra.getPaymentOptionId() + " vs opt.id=" + opt.getId() + " paid=" + ra.getPaid());
                        if (Objects.equals(ra.getPaymentOptionId(), opt.getId()))
                        {
                            if (Boolean.TRUE.equals(ra.getPaid()))
                            {
                                cb.setSelected(true);
                                cb.setDisable(true);
                            }
                            else
                            {
                                cb.setSelected(true);
                            }
                            break;
                        }
                    }
                    // Each toggle writes through AppEvent immediately, not on Done. Checking
                    // creates a new add-on record, and unchecking deletes the first unpaid record
                    // for this option. Leaving with Back therefore keeps these changes.
                    cb.selectedProperty().addListener((obs, wasSelected, isSelected) ->
                    {
                        if (isSelected)
                        {
                            UIRegistrationAddOn ra = UIRegistrationAddOn.createNew(finalReg.getId(), opt.getId());
                            AppEvent.newRegistrationAddOn(eventState, ra);
                        }
                        else
                        {
                            for (UIRegistrationAddOn ra : finalReg.getAddOns())
                            {
                                if (Objects.equals(ra.getPaymentOptionId(), opt.getId())
                                        && !Boolean.TRUE.equals(ra.getPaid()))
                                {
                                    AppEvent.deleteRegistrationAddOn(eventState, ra);
                                    break;
                                }
                            }
                        }
                    });
                    addOnCheckBoxes.add(cb);
                }
                // The total line sits after all the add-on checkboxes inside the same bordered
                // section.
                for (CheckBox cb : addOnCheckBoxes) addOnsBox.getChildren().add(cb);
                totalLabel.setStyle("-fx-font-weight: bold; " + labelStyle);
                totalLabel.setPadding(new Insets(5, 0, 0, 0));
                addOnsBox.getChildren().add(totalLabel);
                VBox addOnsGroup = createSection(addOnsLabel, addOnsBox);
                detailContainer.getChildren().add(addOnsGroup);
            }
        }

        // ── Pending purchases and totals ──────────────────────────
        VBox pendingContainer = new VBox();
        // updatePendingItems refills this container. It is only attached when add-ons can be
        // offered, although it is still filled when it is not shown.
        if (canAddItems)
        {
            detailContainer.getChildren().add(pendingContainer);
        }

        // Wrap detail sections in scroll pane
        ScrollPane detailScrollPane = new ScrollPane(detailContainer);
        // Fit-to-width makes the content track the window width, so the long labels wrap instead
        // of scrolling sideways.
        detailScrollPane.setFitToWidth(true);
        Tab detailTab = new Tab("Details", detailScrollPane);
        detailTab.setClosable(false);

        // Payments tab
        VBox paymentsContainer = new VBox(10);
        paymentsContainer.setPadding(new Insets(10));

        Label deferredPaymentsLabel = new Label("Deferred Payments");
        deferredPaymentsLabel.setStyle("-fx-font-weight: bold; " + labelStyle);
        paymentsContainer.getChildren().add(deferredPaymentsLabel);
        // A deferred payment is shown as a single-row table. The row always has three cells, so
        // the Error column, added only when a message exists, can safely read index 2.
        if (deferredPayment != null)
        {
            // Use the encapsulated display methods from UIDeferredPayment
            String displayStatus = deferredPayment.getStatusDisplay();
            String displayAmount = deferredPayment.getAmountDisplay();
            String chargeErrorMessage = deferredPayment.getChargeErrorMessage();

            TableView<String[]> deferredPaymentTable = new TableView<>();
            deferredPaymentTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

            TableColumn<String[], String> amountCol = new TableColumn<>("Amount");
            amountCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                    cellData.getValue()[0]));
            TableColumn<String[], String> statusCol = new TableColumn<>("Status");
            statusCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                    cellData.getValue()[1]));
            deferredPaymentTable.getColumns().add(amountCol);
            deferredPaymentTable.getColumns().add(statusCol);
            if (chargeErrorMessage != null && !chargeErrorMessage.isEmpty())
            {
                TableColumn<String[], String> errorCol = new TableColumn<>("Error");
                errorCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                        cellData.getValue()[2]));
                deferredPaymentTable.getColumns().add(errorCol);
            }

            deferredPaymentTable.getItems().add(new String[]{ displayAmount, displayStatus, chargeErrorMessage != null ? chargeErrorMessage : "" });
            deferredPaymentTable.setFixedCellSize(25);
            // The height is bound to the cell size: 25 × 2 + 28 gives 78 px. Pinning the maximum
            // to the preferred size stops the table from stretching in the VBox.
            deferredPaymentTable.prefHeightProperty().bind(deferredPaymentTable.fixedCellSizeProperty().multiply(2).add(28));
            deferredPaymentTable.setMaxHeight(Region.USE_PREF_SIZE);
            paymentsContainer.getChildren().add(deferredPaymentTable);
        }
        else
        {
            Label noDeferredLabel = new Label("No deferred payments");
            noDeferredLabel.setPadding(new Insets(0, 0, 0, 10));
            noDeferredLabel.setStyle("-fx-text-fill: gray;");
            paymentsContainer.getChildren().add(noDeferredLabel);
        }

        Label paymentsLabel = new Label("Payments");
        paymentsLabel.setStyle("-fx-font-weight: bold; " + labelStyle);
        paymentsLabel.setPadding(new Insets(10, 0, 0, 0));
        paymentsContainer.getChildren().add(paymentsLabel);

        // Payments come from the owning registration when there is one, otherwise from the entry's
        // own id, and otherwise the list is empty and "No payments" is shown.
        UIRegistration owningReg = eventState.getOwningRegistrationForEntry(entry);
        List<UIPayment> registrationPayments;
        if (owningReg != null)
        {
            registrationPayments = eventState.getPaymentsForRegistration(owningReg);
        }
        else if (entry.getId() != null && entry.getId().id != null)
        {
            registrationPayments = eventState.getPaymentsForEntry(entry.getId().id);
        }
        else
        {
            registrationPayments = List.of();
        }
        if (!registrationPayments.isEmpty())
        {
            TableView<UIPayment> paymentsTable = new TableView<>();
            paymentsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

            TableColumn<UIPayment, String> descCol = new TableColumn<>("Description");
            descCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                    cellData.getValue().getDescription(eventState)));
            TableColumn<UIPayment, String> statusCol = new TableColumn<>("Status");
            statusCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                    cellData.getValue().getStatusDisplay()));
            TableColumn<UIPayment, String> amountCol = new TableColumn<>("Amount");
            amountCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                    cellData.getValue().getSubTotalDisplay()));
            TableColumn<UIPayment, String> dateCol = new TableColumn<>("Date");
            dateCol.setCellValueFactory(cellData -> new javafx.beans.property.SimpleStringProperty(
                    cellData.getValue().getCreatedAtDisplay()));
            // Columns are added with Amount first, which differs from the order in which they were
            // created above.
            paymentsTable.getColumns().add(amountCol);
            paymentsTable.getColumns().add(descCol);
            paymentsTable.getColumns().add(statusCol);
            paymentsTable.getColumns().add(dateCol);

            paymentsTable.getItems().addAll(registrationPayments);
            paymentsTable.setFixedCellSize(25);
            // The height grows by one 25 px cell per payment plus 28 px; for example, 3 payments
            // give 103 px. The outer ScrollPane handles overflow.
            paymentsTable.prefHeightProperty().bind(paymentsTable.fixedCellSizeProperty().multiply(registrationPayments.size()).add(28));
            paymentsTable.setMaxHeight(Region.USE_PREF_SIZE);
            paymentsContainer.getChildren().add(paymentsTable);
        }
        else
        {
            Label noPaymentsLabel = new Label("No payments");
            noPaymentsLabel.setPadding(new Insets(0, 0, 0, 10));
            noPaymentsLabel.setStyle("-fx-text-fill: gray;");
            paymentsContainer.getChildren().add(noPaymentsLabel);
        }

        ScrollPane paymentsScrollPane = new ScrollPane(paymentsContainer);
        paymentsScrollPane.setFitToWidth(true);
        Tab paymentsTab = new Tab("Payments", paymentsScrollPane);
        paymentsTab.setClosable(false);

        TabPane tabPane = new TabPane(detailTab, paymentsTab);
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // ── Button row ───────────────────────────────────────────
        boolean[] isChargeMode = {false}; // tracks resolved charge mode

        // isChargeMode is a one-slot array so that updatePendingItems can write it and this action
        // can read it. In charge mode, the executor's chargeEntry gets whether any segment is
        // checked and owns the follow-up through the Host. Otherwise a false result from
        // applyChanges leaves the step open, while success reports the entry, shows an alert and
        // returns to search.
        Button doneButton = sm.createButton(
                new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN),
                "Done",
                () ->
                {
                    PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                    Map<UIEventSegment, Boolean> segmentSelectionMap = getSegmentSelections(segmentCheckBoxes);

                    if (isChargeMode[0])
                    {
                        boolean anySelected = segmentSelectionMap.values().stream().anyMatch(b -> b);
                        executor.chargeEntry(entry, determinator, segmentSelectionMap,
                                paidCheck.isSelected(), anySelected);
                    }
                    else
                    {
                        if (!executor.applyChanges(entry, determinator, segmentSelectionMap,
                                paidCheck.isSelected()))
                        {
                            return;
                        }
                        onComplete.call(entry);
                        AlertHelper.showInfo("Checked In", null, "Competitor checked in.", stage);
                        showSearchPhase();
                    }
                });
        doneButton.setStyle(buttonStyle);

        // Update pending items display and total
        Runnable updatePendingItems = () ->
        {
            // Rebuilds the determinator from the current checkboxes, lists its pending segment
            // charges, then sets the charge mode, the Done button text and the total. For example,
            // a total of 4500 cents is shown as "Total: $45.00".
            PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);

            pendingContainer.getChildren().clear();

            List<EventPaymentOptionSchema> pending = determinator.getPendingSegmentCharges();
            if (!pending.isEmpty())
            {
                Label pendingLabel = new Label("Pending Segment Charges:");
                pendingLabel.setStyle("-fx-font-weight: bold;");
                VBox pendingList = new VBox(5);
                pendingList.setPadding(new Insets(5, 0, 0, 0));
                for (EventPaymentOptionSchema opt : pending)
                {
                    int cents = opt.getCost() != null ? opt.getCost().intValue() : 0;
                    Label itemLabel = new Label(opt.getDescription() + " — "
                            + String.format("$%.2f", cents / 100.0));
                    itemLabel.setStyle(labelStyle);
                    pendingList.getChildren().add(itemLabel);
                }
                VBox pendingGroup = createSection(pendingLabel, pendingList);
                pendingContainer.getChildren().add(pendingGroup);
            }

            isChargeMode[0] = determinator.isChargeMode();
            doneButton.setText(isChargeMode[0] ? "[Ctrl+Enter] Charge" : "[Ctrl+Enter] Done");
            totalLabel.setText(String.format("Total: $%.2f", determinator.getDisplayTotalCents() / 100.0));
        };
        // Runs once up front, so the button text and the total are correct before any checkbox
        // changes.
        updatePendingItems.run();

        // Listen to segment and add-on checkbox changes
        for (CheckBox cb : segmentCheckBoxes)
        {
            // Every segment toggle refreshes the pending list and the Done mode. Add-on boxes
            // already have a listener that writes records, and this second one adds the refresh.
            cb.selectedProperty().addListener((obs, oldVal, newVal) -> updatePendingItems.run());
        }
        for (CheckBox cb : addOnCheckBoxes)
        {
            cb.selectedProperty().addListener((obs, oldVal, newVal) -> updatePendingItems.run());
        }

        Button backButton = sm.createButton(
                new KeyCodeCombination(KeyCode.ESCAPE),
                "Back",
                () ->
                {
                    // Back runs the same applyChanges path as a plain Done but doesn't call
                    // onComplete or show an alert. A false result keeps the user on this step.
                    PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                    Map<UIEventSegment, Boolean> segmentSelectionMap = getSegmentSelections(segmentCheckBoxes);

                    if (!executor.applyChanges(entry, determinator, segmentSelectionMap, paidCheck.isSelected()))
                    {
                        return;
                    }
                    showSearchPhase();
                },
                false);
        backButton.setStyle(buttonStyle);

        HBox buttonRow = new HBox(10, doneButton, backButton);
        buttonRow.setAlignment(Pos.CENTER);

        VBox bottomBox = new VBox(10, buttonRow, sm.createStatusBar());

        root.setCenter(tabPane);
        root.setBottom(bottomBox);
    }

    // ── Helpers ──────────────────────────────────────────────────

    /** Builds the determinator from current UI state. */
    private PaymentStatusDeterminator buildDeterminator(UIEventEntry entry,
            List<CheckBox> segmentCheckBoxes, List<CheckBox> addOnCheckBoxes)
    {
        // Collects the ids of the checked segments, skipping any segment whose id value is null.
        Set<UUID> selectedSegmentIds = new HashSet<>();
        for (CheckBox cb : segmentCheckBoxes)
        {
            if (cb.isSelected())
            {
                UIEventSegment segment = (UIEventSegment) cb.getUserData();
                if (segment.getId().id != null)
                {
                    selectedSegmentIds.add(segment.getId().id);
                }
            }
        }

        Set<UUID> selectedAddOnIds = new HashSet<>();
        for (CheckBox cb : addOnCheckBoxes)
        {
            // Disabled boxes are paid add-ons, so they are left out of the selection even though
            // they show as checked.
            if (cb.isSelected() && !cb.isDisabled())
            {
                EventPaymentOptionSchema opt = (EventPaymentOptionSchema) cb.getUserData();
                selectedAddOnIds.add(opt.getId());
            }
        }

        // The registration is looked up again on each build rather than captured, and an entry
        // without one passes an empty add-on list.
        UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
        return new PaymentStatusDeterminator(
                eventState.event.getPaymentOptions(),
                eventState.segments,
                entry.getPaymentOptionId(),
                entry.getDeferredPayment(eventState),
                reg != null ? reg.getAddOns() : List.of(),
                selectedSegmentIds,
                selectedAddOnIds);
    }

    private static Map<UIEventSegment, Boolean> getSegmentSelections(List<CheckBox> segmentCheckBoxes)
    {
        // LinkedHashMap keeps the segments in their displayed, sorted order. Unchecked segments
        // are included with false, so the executor sees every segment.
        Map<UIEventSegment, Boolean> map = new LinkedHashMap<>();
        for (CheckBox cb : segmentCheckBoxes)
        {
            map.put((UIEventSegment) cb.getUserData(), cb.isSelected());
        }
        return map;
    }

    /** Creates a bordered section containing a label and its content. */
    private static VBox createSection(Label label, Node content)
    {
        // Applies the same border and padding that the segments group sets inline above.
        VBox section = new VBox(5, label, content);
        section.setPadding(new Insets(8));
        section.setStyle("-fx-border-color: #ccc; -fx-border-radius: 4; -fx-background-radius: 4;");
        return section;
    }

    private void addDetailRow(GridPane pane, int row, String label, String value)
    {
        Label title = new Label(label + ":");
        title.setStyle("-fx-font-weight: bold;");
        Label valueLabel = new Label(value);
        // Wrapping lets long values such as notes grow downward within the second grid column.
        valueLabel.setWrapText(true);
        pane.add(title, 0, row);
        pane.add(valueLabel, 1, row);
    }

    /**
     * Wraps an entry so that the list view's default cells show its toString text. Select reads
     * the entry field back out of the chosen row.
     */
    private static class UIEventEntryReadable
    {
        final UIEventEntry entry;
        private final EventState eventState;

        public UIEventEntryReadable(UIEventEntry entry, EventState eventState)
        {
            this.entry = entry;
            this.eventState = eventState;
        }

        @Override
        public String toString()
        {
            return entry.toReadable(eventState, true, true, null);
        }
    }
}
