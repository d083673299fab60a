package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.ChargeEntryRequestSchema;
import com.dormerix.model.ChargeEntryResponseSchema;
import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Orchestrates confirm-and-charge flows for deferred-payment charges.
 *
 * <p>Three entry points are supported:
 * <ul>
 *   <li>{@link #applyChanges} &mdash; stage edits only (segment toggles, paid flag), no charge.</li>
 *   <li>{@link #chargeEntry} &mdash; segment-coverage prompt + alert-based confirmation + charge.</li>
 *   <li>{@link #promptForUncoveredSegmentPaymentOptions} &mdash; ChoiceDialog helper used by
 *       the above to cover segments with extra payment options before charging.</li>
 * </ul>
 */
public class ChargeExecutor {

    /**
     * Sink for UI phase transitions and loading indicators.
     */
    public interface Host {
        void showLoading();
        void hideLoading();

        /**
         * Transitions to the detail phase for the given entry. Called from
         * {@link #applyChanges} after payment options were added for uncovered segments,
         * so the user can review them and charge.
         */
        void showDetailPhase(UIEventEntry entry);

        /** Transitions back to search after a successful charge so a new entry can be looked up. */
        void showSearchPhase();
    }

    private final EventState eventState;
    private final Stage stage;
    private final Host host;
    private final Callback<UIEventEntry> paymentLinkPrompt;

    /**
     * @param eventState local state used to resolve entries/segments/payment options
     * @param stage      owner stage for dialogs launched by this executor
     * @param host       UI-phase callbacks and loading indicators
     * @param paymentLinkPrompt offers a payment link when there is no card on file to charge
     */
    public ChargeExecutor(EventState eventState, Stage stage, Host host, Callback<UIEventEntry> paymentLinkPrompt) {
        this.eventState = eventState;
        this.stage = stage;
        this.host = host;
        this.paymentLinkPrompt = paymentLinkPrompt;
    }

    /**
     * Prompts the user to pick payment options that together cover every uncovered segment.
     * For each uncovered segment, a ChoiceDialog shows only the payment options that can
     * cover that segment and are not already in use. Staged "add" operations are created
     * via {@link AppEvent}.
     *
     * @param uncoveredSegments segments that need coverage
     * @return ordered list of selected payment options, or {@code null} if the user cancelled
     */
    public List<EventPaymentOptionSchema> promptForUncoveredSegmentPaymentOptions(
            UIEventEntry entry,
            List<UIEventSegment> uncoveredSegments) {
        List<EventPaymentOptionSchema> selected = new ArrayList<>();
        // Returns an empty list rather than null, because callers treat null as cancellation.
        if (uncoveredSegments.isEmpty()) {
            return selected;
        }
        // Options already in use for this entry (DP option + any registration add-ons) —
        // exclude them from the picker so the user does not double-count them.
        Set<Long> inUse = new HashSet<>();
        Long dpOptionId = entry.getPaymentOptionId();
        if (dpOptionId != null) {
            inUse.add(dpOptionId);
        }
        UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
        if (reg != null) {
            for (UIRegistrationAddOn addOn : reg.getAddOns()) {
                if (addOn.getPaymentOptionId() != null) {
                    inUse.add(addOn.getPaymentOptionId());
                }
            }
        }
        Set<Long> covered = new HashSet<>();
        for (UIEventSegment seg : uncoveredSegments) {
            // Skips segments already covered by an option picked earlier in this loop.
            if (covered.contains(seg.getId().id)) {
                continue;
            }
            // Collect payment options that can cover this segment and are not already in use
            List<EventPaymentOptionSchema> pickable = new ArrayList<>();
            for (EventPaymentOptionSchema option : eventState.event.getPaymentOptions()) {
                if (inUse.contains(option.getId())) {
                    continue;
                }
                if (PaymentStatusDeterminator.optionCoversSegment(option, seg.getId().id)) {
                    pickable.add(option);
                }
            }
            if (pickable.isEmpty()) {
                AlertHelper.showWarning("Segment Not Covered",
                        seg.getName() + " is not covered by any available payment option.",
                        stage);
                // A segment with nothing pickable is skipped with a warning rather than
                // cancelling, so the result can be empty without the user cancelling.
                continue;
            }
            ChoiceDialog<EventPaymentOptionSchema> dialog =
                    new ChoiceDialog<>(pickable.get(0), pickable);
            dialog.setTitle("Segment Not Covered");
            dialog.setHeaderText(seg.getName()
                    + " is not covered by your current payment options.");
            dialog.setContentText("Add a payment option:");
            dialog.initOwner(stage);

            // Format each option as "description — $cost" so identical descriptions are distinguishable
            ComboBox<EventPaymentOptionSchema> combo = ((GridPane) dialog.getDialogPane().getContent()).getChildren()
                    .stream().filter(n -> n instanceof ComboBox)
                    .map(n -> (ComboBox<EventPaymentOptionSchema>) n)
                    .findFirst().orElse(null);
            if (combo != null) {
                combo.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(EventPaymentOptionSchema option) {
                        if (option == null) return "";
                        // Cost is in cents and a null cost shows as zero. For example, 1250 is
                        // shown as "$12.50".
                        int cents = option.getCost() != null ? option.getCost().intValue() : 0;
                        return option.getDescription() + " \u2014 " + String.format("$%.2f", cents / 100.0);
                    }

                    @Override
                    public EventPaymentOptionSchema fromString(String string) {
                        // The converter is only used to display options, so converting text back
                        // is not supported.
                        return null;
                    }
                });
                // The button cell uses the same converter, so the selected option is shown in the
                // same "description — $cost" form as the list.
                combo.setButtonCell(new ListCell<>() {
                    @Override
                    protected void updateItem(EventPaymentOptionSchema option, boolean empty) {
                        super.updateItem(option, empty);
                        setText(empty || option == null ? "" : combo.getConverter().toString(option));
                    }
                });
            }

            Optional<EventPaymentOptionSchema> choice = dialog.showAndWait();
            if (choice.isEmpty()) {
                return null; // user cancelled the whole flow
            }
            EventPaymentOptionSchema pick = choice.get();
            // Stage addition of the chosen payment option. If no registration exists yet,
            // create one first.
            UIRegistration registration = eventState.getOwningRegistrationForEntry(entry);
            if (registration == null) {
                registration = UIRegistration.createNew(List.of(entry.getId()));
                AppEvent.newRegistration(eventState, registration);
            }
            UIRegistrationAddOn newAddOn = UIRegistrationAddOn.createNew(registration.getId(), pick.getId());
            AppEvent.newRegistrationAddOn(eventState, newAddOn);
            selected.add(pick);
            // Marks the pick as in use so later prompts in this loop no longer offer it.
            inUse.add(pick.getId());
            // Absorb coverage from multi-segment passes so we do not prompt for covered segments
            List<Long> pickCovered = pick.getSegmentIds();
            // A pick with no segment list ends the loop, and the remaining segments are not
            // prompted for.
            if (pickCovered == null || pickCovered.isEmpty()) {
                break; // pick covers everything
            }
            covered.addAll(pickCovered);
        }
        return selected;
    }

    /**
     * Applies segment check-in/checkout and paid-flag changes to the staged entry without
     * prompting for confirmation or charging.
     */
    public void applySegmentAndPaidChanges(
            UIEventEntry entry, Map<UIEventSegment, Boolean> segmentChanges, boolean isPaid) {
        // The entry is only marked edited when the paid flag or a segment actually changed.
        boolean edited = false;
        if (isPaid != entry.isPaid()) {
            entry.setIsPaid(isPaid);
            edited = true;
        }
        for (Map.Entry<UIEventSegment, Boolean> kv : segmentChanges.entrySet()) {
            UIEventSegment seg = kv.getKey();
            boolean desired = kv.getValue();
            // Only differences from the entry's current segments are applied, so repeating a
            // desired state is a no-op.
            boolean current = entry.hasSegment(seg.getId());
            if (desired && !current) {
                entry.addSegment(seg.getId());
                edited = true;
            } else if (!desired && current) {
                entry.removeSegment(seg.getId());
                edited = true;
            }
        }
        if (edited) {
            AppEvent.editEventEntry(eventState, entry);
        }
    }

    /**
     * Applies segment check-in/checkout and paid-flag changes to the entry. If segments are
     * uncovered and the entry's deferred payment has already been charged, prompts for and
     * stages payment-option additions, applies the changes and returns to the detail phase.
     * Otherwise asks for confirmation before checking in without payment. The network charge
     * is NOT initiated here.
     *
     * @return true if the edits were applied and the caller should return to the search phase;
     *         false otherwise (caller should not leave the current phase)
     */
    public boolean applyChanges(
            UIEventEntry entry,
            PaymentStatusDeterminator determiner,
            Map<UIEventSegment, Boolean> segmentChanges,
            boolean isPaid) {

        Logger.log("ChargeExecutor", "applyChanges: segments.isEmpty=" + eventState.segments.isEmpty());
        // Events without segments skip the coverage checks entirely.
        if (!eventState.segments.isEmpty()) {

            List<UIEventSegment> uncoveredSegments = determiner.getUncoveredSegments();
            Logger.log("ChargeExecutor", "applyChanges: uncovered segments count=" + uncoveredSegments.size());
            if (!uncoveredSegments.isEmpty()) {
                UIDeferredPayment dp = entry.getDeferredPayment(eventState);
                // Only a charged deferred payment leads to staging new payment options; otherwise
                // the user may check in unpaid.
                if (dp != null && dp.isCharged()) {
                    // DP already charged — stage addition of a new option
                    List<EventPaymentOptionSchema> picked = promptForUncoveredSegmentPaymentOptions(entry, uncoveredSegments);
                    // Returns false on cancel, and also when every segment was skipped for lacking
                    // a pickable option.
                    if (picked == null || picked.isEmpty()) {
                        return false;
                    }
                    applySegmentAndPaidChanges(entry, segmentChanges, isPaid);
                    host.showDetailPhase(entry); // return so user can review and click Charge
                    // Returns false even though the edits were applied, because the detail phase
                    // is now showing instead of search.
                    return false;
                }
                // No charged DP — ask before checking in without payment
                boolean proceed = AlertHelper.confirm(
                        "Segments Not Covered",
                        "Segments Not Covered",
                        uncoveredSegments.stream().map(UIEventSegment::getName)
                                .collect(Collectors.joining(", "))
                                + (uncoveredSegments.size() == 1 ? " is" : " are")
                                + " not covered by any paid payment option. Check in anyway without payment?",
                        stage);
                if (!proceed) {
                    return false;
                }
            }
        }

        // Reached when the event has no segments, all segments are covered, or the user agreed to
        // check in without payment.
        applySegmentAndPaidChanges(entry, segmentChanges, isPaid);
        return true;
    }

    /**
     * Prompts for coverage of any uncovered segments, then shows a charge confirmation
     * alert. On confirmation, the segment and paid changes are applied, staged edits are
     * uploaded and the charge request is sent to the server.
     *
     * @param skipSegmentPrompt if true, does not show the "no segments selected" prompt
     */
    public void chargeEntry(
            UIEventEntry entry,
            PaymentStatusDeterminator determiner,
            Map<UIEventSegment, Boolean> segmentChanges,
            boolean isPaid,
            boolean skipSegmentPrompt) {
        // The charge call needs the entry's server id, so unsaved entries are rejected.
        if (entry.getId() == null || entry.getId().id == null) {
            AlertHelper.showError("Cannot Charge", null,
                    "Entry has not been saved to the server yet.", stage);
            return;
        }
        UIDeferredPayment dp = entry.getDeferredPayment(eventState);
        if (dp == null) {
            AlertHelper.showError("Cannot Charge", null,
                    "No deferred payment found for this entry.", stage);
            // Without a card on file the driver can still pay online through a payment link.
            paymentLinkPrompt.call(entry);
            return;
        }
        // Shown whenever the event has segments unless the caller passes skipSegmentPrompt.
        if (!eventState.segments.isEmpty() && !skipSegmentPrompt) {
            boolean proceed = AlertHelper.confirm(
                    "No Segments Selected",
                    "No Segments Selected",
                    "No segments selected \u2014 charge without checking into any segments?",
                    stage);
            if (!proceed) {
                return;
            }
        }

        // Build the charge summary for the alert, including any uncovered segment additions
        // staged by the prompt below — the alert total must include extra payment-option costs.
        List<EventPaymentOptionSchema> dpComponents = new ArrayList<>(determiner.getChargeItems());
        if (!determiner.getUncoveredSegments().isEmpty()) {
            List<EventPaymentOptionSchema> picked = promptForUncoveredSegmentPaymentOptions(entry, determiner.getUncoveredSegments());
            // Only null stops the flow; an empty list continues the charge with no extra options.
            if (picked == null) {
                return; // user cancelled the segment-coverage prompt
            }
            dpComponents.addAll(picked);
        }
        int totalCost = 0;
        for (EventPaymentOptionSchema option : dpComponents) {
            totalCost += (option.getCost() != null ? option.getCost().intValue() : 0);
        }
        boolean addOnOnly = determiner.isAddOnOnlyCharge();
        int dpCents = determiner.getDpAmountCents();
        // For an add-on-only charge the entry fee is left out. For example, dpCents 2500 with
        // options of 1000 and 500 gives 4000; if add-on-only, it gives 1500.
        int expectedTotal = addOnOnly ? totalCost : dpCents + totalCost;

        // Show a comprehensive charge confirmation alert
        String headerText = addOnOnly
                ? "Charge Additional Items"
                : "Charge Deferred Payment";
        Alert alert = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, stage);
        alert.setTitle("Confirm Charge");
        alert.setHeaderText(headerText);

        VBox content = new VBox(8);
        content.setPadding(new Insets(5));

        // Entry info
        Label entryInfo = new Label(String.format("#%s  %s",
                entry.getVehicleNumberDisplay() != null ? entry.getVehicleNumberDisplay() : "?",
                entry.getDriverName(eventState) != null ? entry.getDriverName(eventState) : ""));
        entryInfo.setStyle("-fx-font-size: 15; -fx-font-weight: bold;");
        content.getChildren().add(entryInfo);

        // Breakdown grid
        GridPane breakdown = new GridPane();
        breakdown.setHgap(20);
        breakdown.setVgap(4);
        breakdown.setPadding(new Insets(8, 0, 8, 0));
        int row = 0;

        if (!addOnOnly) {
            breakdown.add(new Label("Entry fee"), 0, row);
            Label dpAmountLabel = new Label(String.format("$%.2f", dpCents / 100.0));
            dpAmountLabel.setStyle("-fx-font-weight: bold;");
            breakdown.add(dpAmountLabel, 1, row);
            row++;
        }
        for (EventPaymentOptionSchema option : dpComponents) {
            int cost = option.getCost() != null ? option.getCost().intValue() : 0;
            breakdown.add(new Label(option.getDescription()), 0, row);
            Label costLabel = new Label(String.format("$%.2f", cost / 100.0));
            costLabel.setStyle("-fx-font-weight: bold;");
            breakdown.add(costLabel, 1, row);
            row++;
        }
        content.getChildren().add(breakdown);

        Separator separator = new Separator();
        content.getChildren().add(separator);

        Label totalLabel = new Label(String.format("Total: $%.2f", expectedTotal / 100.0));
        totalLabel.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
        content.getChildren().add(totalLabel);

        // Show previous charge error if present
        String chargeError = dp.getChargeErrorMessage();
        if (chargeError != null && !chargeError.isEmpty()) {
            Label errorLabel = new Label("Last error: " + chargeError);
            errorLabel.setStyle("-fx-text-fill: #cc0000; -fx-font-size: 12;");
            errorLabel.setWrapText(true);
            content.getChildren().add(errorLabel);
        }

        alert.getDialogPane().setContent(content);

        Optional<ButtonType> result = alert.showAndWait();
        // Anything other than OK leaves without uploading or charging; options staged by the
        // coverage prompt stay staged.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        // Two-step charge: apply the segment and paid changes and flush staged edits first, and
        // only tell the server to charge once that upload has succeeded. On failure, show an error
        // so the user can retry.
        applySegmentAndPaidChanges(entry, segmentChanges, isPaid);
        host.showLoading();
        AppRequestCallback listener = new AppRequestCallback() {
            @Override
            public void failed() {
                Platform.runLater(() -> {
                    // Inside the lambda, this still refers to the anonymous callback, so the
                    // listener removes itself and runs at most once per charge attempt.
                    AppStateUploadRequest.observers.remove(this);
                    host.hideLoading();
                    AlertHelper.showError("Charge Failed", null,
                            "Failed to sync changes to server. Please try again.", stage);
                });
            }

            @Override
            public void success() {
                Platform.runLater(() -> {
                    // The listener removes itself before charging so a later upload does not start
                    // a second charge.
                    AppStateUploadRequest.observers.remove(this);
                    // The total passed on is the one shown in the confirmation alert, captured
                    // before the upload.
                    executeCharge(entry, expectedTotal);
                });
            }
        };
        // The listener is registered before the upload starts so that an upload finishing quickly
        // still reaches it.
        AppStateUploadRequest.observers.add(listener);
        // Nothing pending to upload: go straight to the charge.
        if (eventState.getUnsavedDataEventCount() == 0) {
            // Nothing is pending, so no upload runs and no observer callback would arrive; the
            // success path is invoked directly, still asynchronously on the FX thread.
            Platform.runLater(listener::success);
        } else {
            eventState.upload();
        }
    }

    /**
     * Executes the actual charge API call. Must be called from the FX thread.
     */
    private void executeCharge(UIEventEntry entry, int expectedTotal) {
        ChargeEntryRequestSchema request = new ChargeEntryRequestSchema();
        // The request carries the total the user confirmed in the alert.
        request.setExpectedChargeAmountCents(expectedTotal);

        try {
            // Callbacks arrive off the FX thread, so every UI update in them goes through
            // Platform.runLater.
            API.instance.dormerixApiChargeApiChargeEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    entry.getId().id,
                    request,
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            Platform.runLater(() -> {
                                host.hideLoading();
                                AlertHelper.showError("Charge Failed", null,
                                        "Failed to charge entry: " + e.getMessage(), stage);
                            });
                        }

                        @Override
                        public void onSuccess(ChargeEntryResponseSchema response, int statusCode, Map<String, List<String>> responseHeaders) {
                            Platform.runLater(() -> {
                                host.hideLoading();

                                if (response.getSuccess()) {
                                    entry.setIsPaid(true);
                                    // Mark entry dirty so paidFlag=true is saved
                                    AppEvent.editEventEntry(eventState, entry);
                                    // Update DP status locally without uploading
                                    UIDeferredPayment dp = entry.getDeferredPayment(eventState);
                                    if (dp != null) {
                                        // The deferred payment is updated only locally here and is
                                        // not uploaded.
                                        dp.setStatus("CH");
                                        if (response.getTotalAmountCents() != null) {
                                            dp.setAmountCents(response.getTotalAmountCents());
                                        }
                                        AppEvent.editDeferredPaymentLocalNoSave(eventState, dp);
                                    }
                                    // Mark all add-ons paid and add the returned payment as local state
                                    UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
                                    if (reg != null) {
                                        for (UIRegistrationAddOn addOn : reg.getAddOns()) {
                                            // Only add-ons not already paid are edited, which
                                            // leaves the others untouched.
                                            if (!Boolean.TRUE.equals(addOn.getPaid())) {
                                                addOn.setPaid(true);
                                                AppEvent.editRegistrationAddOnLocalNoSave(eventState, addOn);
                                            }
                                        }
                                    }
                                    GetPaymentSchema payment = response.getPayment();
                                    if (payment != null) {
                                        UIPayment uiPayment = new UIPayment(payment);
                                        AppEvent.newPaymentLocalNoSave(eventState, uiPayment);
                                    }
                                    AlertHelper.showInfo("Charge Successful", null,
                                            "Payment charged successfully.", stage);
                                    // The search phase is shown only after a successful charge; on
                                    // failure the user stays in the current phase and can retry.
                                    host.showSearchPhase();
                                } else {
                                    // A failed charge reported in the response keeps the entry's
                                    // paid flag and local state unchanged.
                                    String errMsg = response.getErrorMessage() != null
                                            ? response.getErrorMessage() : "Unknown error";
                                    AlertHelper.showError("Charge Failed", null, errMsg, stage);
                                }
                            });
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    });
        } catch (ApiException e) {
            // This catch runs on the calling FX thread, so the UI is updated without runLater.
            host.hideLoading();
            AlertHelper.showError("Charge Failed", null,
                    "Failed to initiate charge: " + e.getMessage(), stage);
        }
    }
}
