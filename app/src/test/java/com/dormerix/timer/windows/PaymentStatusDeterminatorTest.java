/*
 * Pure unit tests of PaymentStatusDeterminator with no FX or cloud. A fixed set of two day
 * segments and four options, including a weekend option with no segment ids and an add-on on
 * Sunday, is combined with registrations marked paid or unpaid. The tests check which segments are
 * pre-checked or uncovered, which charges are pending, and the items and total shown.
 * ChargeExecutorTest reuses the segment factory.
 */
package com.dormerix.timer.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRegistrationAddOn;

class PaymentStatusDeterminatorTest {
    // Saturday only, Sunday only, the whole weekend, and a T-shirt add-on.
    static final EventPaymentOptionSchema SATURDAY = option(1L, 2500, List.of(1L), false);
    static final EventPaymentOptionSchema SUNDAY = option(2L, 2500, List.of(2L), false);
    /**
     * Null segment ids make this the aggregate option that covers every segment.
     */
    static final EventPaymentOptionSchema WEEKEND = option(3L, 4500, null, false);
    /**
     * The add-on is tied to segment 2 (Sunday) at 1500.
     */
    static final EventPaymentOptionSchema SHIRT = option(4L, 1500, List.of(2L), true);
    static final List<EventPaymentOptionSchema> OPTIONS = List.of(SATURDAY, SUNDAY, WEEKEND, SHIRT);
    static final List<UIEventSegment> SEGMENTS = List.of(segment(1L, "Saturday"), segment(2L, "Sunday"));

    static EventPaymentOptionSchema option(Long id, int cost, List<Long> segmentIds, boolean addOn) {
        return new EventPaymentOptionSchema().id(id).cost(cost).type("CA").description("Option " + id)
                .segmentIds(segmentIds).isAddOn(addOn);
    }

    static UIEventSegment segment(Long id, String name) {
        // The order comes from the id, so Saturday sorts before Sunday.
        return new UIEventSegment(new EventSegmentSchema().id(id).name(name).order(id.intValue()));
    }

    static UIRegistrationAddOn registered(Long optionId, boolean paid) {
        // The registration id is the option id plus 100, which keeps it apart from the option ids
        // used here.
        return new UIRegistrationAddOn(new RegistrationAddOnSchema().id(optionId + 100).registrationId(1L)
                .paymentOptionId(optionId).paid(paid), new ID(1L));
    }

    @Test
    void preCheckedSegmentsComeFromTheEntryOptionAndRegisteredOptionsButNotAddOns() {
        // Entry option 1 gives Saturday and registered option 2 gives Sunday even though it is
        // unpaid, while add-on option 4 adds nothing.
        assertEquals(Set.of(1L, 2L), PaymentStatusDeterminator.computePreCheckedSegmentIds(OPTIONS, 1L,
                List.of(registered(2L, false), registered(4L, true))));
        // The add-on covers Sunday but does not pre-check it.
        assertEquals(Set.of(1L), PaymentStatusDeterminator.computePreCheckedSegmentIds(OPTIONS, 1L, List.of(registered(4L, true))));
        // An aggregate option pre-checks every segment.
        assertNull(PaymentStatusDeterminator.computePreCheckedSegmentIds(OPTIONS, 3L, List.of()));
    }

    @Test
    void aSegmentOutsideThePaidOptionIsUncoveredAndAPaidRegistrationCoversIt() {
        // Entry option 1 covers only Saturday, so the checked Sunday is uncovered, and with no
        // deferred payment this is not charge mode.
        PaymentStatusDeterminator uncovered = new PaymentStatusDeterminator(OPTIONS, SEGMENTS, 1L, true, null,
                List.of(), Set.of(1L, 2L), Set.of());
        assertEquals(List.of(SEGMENTS.get(1)), uncovered.getUncoveredSegments());
        assertFalse(uncovered.isChargeMode());

        PaymentStatusDeterminator covered = new PaymentStatusDeterminator(OPTIONS, SEGMENTS, 1L, true, null,
                List.of(registered(2L, true)), Set.of(1L, 2L), Set.of());
        assertTrue(covered.getUncoveredSegments().isEmpty());
        assertEquals(0, covered.getDisplayTotalCents());
    }

    @Test
    void anUnpaidRegistrationForTheSegmentIsAPendingChargeAndPutsTheWindowInChargeMode() {
        PaymentStatusDeterminator pending = new PaymentStatusDeterminator(OPTIONS, SEGMENTS, 1L, true, null,
                List.of(registered(2L, false)), Set.of(1L, 2L), Set.of(4L));
        // An unpaid Sunday registration turns Sunday into a pending charge for its option, not an
        // uncovered segment.
        assertEquals(List.of(SUNDAY), pending.getPendingSegmentCharges());
        assertTrue(pending.getUncoveredSegments().isEmpty());
        assertTrue(pending.isChargeMode());
        // The checked add-on and the Sunday charge; the entry option's cost is ignored.
        assertEquals(List.of(SHIRT, SUNDAY), pending.getChargeItems());
        // 1500 for the add-on plus 2500 for Sunday gives 4000. The entry option's 2500 is not
        // added.
        assertEquals(4000, pending.getDisplayTotalCents());
    }
}
