package com.dormerix.timer.objects;

import com.dormerix.model.GetPaymentSchema;
import com.dormerix.timer.state.EventState;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Read-only view over a payment made for an entry. Payments come from the
 * server. Status "PA" paid, "PE" pending, "FA" failed.
 */
public class UIPayment {
    private GetPaymentSchema payment;

    private ID entryId;

    private UIPayment() {
        this.payment = null;
        this.entryId = null;
    }

    public UIPayment(GetPaymentSchema payment) {
        this.payment = payment;
        this.entryId = ID.holderFor(null, payment.getEntryId());
    }

    /** Null when the payment is not tied to an entry. */
    public ID getEntryId() {
        return entryId;
    }

    /** The descriptions of the event's payment options this payment covers, comma separated. */
    public String getDescription(EventState state) {
        var out = new ArrayList<String>();

        if (payment.getPaymentOptionIds() != null && state.event.getPaymentOptions() != null) {
            for (var option : state.event.getPaymentOptions()) {
                if (payment.getPaymentOptionIds().contains(option.getId())) {
                    out.add(option.getDescription());
                }
            }
        }

        return String.join(", ", out);
    }

    public String getStatusDisplay() {
        var status = payment.getStatus();

        if ("PA".equals(status)) {
            return "Paid";
        }

        if ("PE".equals(status)) {
            return "Pending";
        }

        if ("FA".equals(status)) {
            return "Failed";
        }

        return Objects.requireNonNullElse(status, "");
    }

    public String getSubTotalDisplay() {
        return formatCents(payment.getSubTotalCents());
    }

    private static final DateTimeFormatter createdAtFormat = DateTimeFormatter.ofPattern("M/d/y h:mm a");

    /** Local date and time; text that does not parse is shown as it is. */
    public String getCreatedAtDisplay() {
        var createdAt = payment.getCreatedAt();

        if (createdAt == null) {
            return "";
        }

        try {
            return OffsetDateTime.parse(createdAt).atZoneSameInstant(ZoneId.systemDefault()).format(createdAtFormat);
        } catch (Exception e) {
            return createdAt;
        }
    }

    /** "$12.50"; null shows as "$0.00". */
    static String formatCents(Integer cents) {
        return String.format("$%.2f", (cents != null ? cents : 0) / 100.0);
    }
}
