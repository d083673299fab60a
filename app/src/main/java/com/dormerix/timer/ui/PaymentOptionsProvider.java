package com.dormerix.timer.ui;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.objects.UIEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The choices of a payment option drop-down, built once from the event's payment options.
 */
public class PaymentOptionsProvider {
    private final UIEvent event;
    public final ObservableList<String> paymentOptions = FXCollections.observableArrayList();
    /**
     * Option id to its text; an unknown id gives null.
     */
    public final Map<Long, String> paymentOptionText = new HashMap<>();

    public PaymentOptionsProvider(UIEvent event) {
        this.event = event;
        for (EventPaymentOptionSchema option : event.getPaymentOptions()) {
            String text = "";
            if (Objects.equals(option.getType(), "CA")) {
                text += "Cash";
            } else if (Objects.equals(option.getType(), "ON")) {
                text += "Online";
            }
            // For example, type "CA", description "Member" and cost 2550 cents give "Cash Member
            // $25". Integer division drops the cents.
            text += " " + option.getDescription();
            text += " $" + (option.getCost() != null ? option.getCost().intValue() / 100 : 0);

            paymentOptionText.put(option.getId(), text);
            paymentOptions.add(text);
        }
    }

    /**
     * The first option with the given text, or null when none has it.
     */
    public Long getIdFromText(String text) {
        for (EventPaymentOptionSchema option : event.getPaymentOptions()) {
            if (Objects.equals(paymentOptionText.get(option.getId()), text)) {
                return option.getId();
            }
        }
        return null;
    }

    /**
     * True when the option with this id is paid online (type "ON").
     */
    public boolean isOnlinePaymentById(Long id) {
        for (EventPaymentOptionSchema option : event.getPaymentOptions()) {
            if (Objects.equals(option.getId(), id)) {
                return Objects.equals(option.getType(), "ON");
            }
        }
        return false;
    }
}
