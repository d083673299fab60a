package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRegistrationAddOn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Works out, for one attendee, which segments are paid, which still need a charge, which add-ons
 * can be picked, and the total to show. All results are fixed in the constructor. A null
 * covered-segment set means aggregate coverage, that is, every segment.
 */
public class PaymentStatusDeterminator {

    private final List<AddOnState>           addOnStates;
    private final Set<Long>                  paidCoveredSegmentIds;
    private final List<EventPaymentOptionSchema> pendingSegmentCharges;
    private final List<UIEventSegment>       uncoveredSegments;
    private final boolean                    chargeMode;
    private final List<EventPaymentOptionSchema> chargeItems;
    private final int                        displayTotalCents;
    private final boolean                    addOnOnlyCharge;
    private final int                        dpAmountCents;

    /**
     * Null paymentOptions, addOnRegs and deferredPayment are accepted. addOnCheckedIds must not be
     * null. segments and entryIncludedSegmentIds must not be null unless the entry option or a
     * paid registration is aggregate.
     */
    public PaymentStatusDeterminator(List<EventPaymentOptionSchema> paymentOptions,
                                     List<UIEventSegment> segments,
                                     Long entryOptionId,
                                     boolean ignoreEntryOptionCost,
                                     UIDeferredPayment deferredPayment,
                                     List<UIRegistrationAddOn> addOnRegs,
                                     Set<Long> entryIncludedSegmentIds,
                                     Set<Long> addOnCheckedIds) {
        List<EventPaymentOptionSchema> options = paymentOptions != null ? paymentOptions : List.of();
        List<UIRegistrationAddOn> regs = addOnRegs != null ? addOnRegs : List.of();
        boolean dpCharged = deferredPayment != null && deferredPayment.isCharged();

        // This is paid coverage only, and it is null when anything paid is aggregate. Pending
        // charges are layered on top of it below.
        this.paidCoveredSegmentIds = computePaidCoveredSegmentIds(options, entryOptionId, regs);

        // This first pass counts only paid coverage. It decides which unpaid registrations still
        // need charging.
        List<UIEventSegment> baseUncoveredSegments = computeUncoveredSegments(
                segments, entryIncludedSegmentIds, paidCoveredSegmentIds);
        Set<Long> baseUncoveredIds = new HashSet<>();
        for (UIEventSegment s : baseUncoveredSegments) {
            if (s.getId().id != null) baseUncoveredIds.add(s.getId().id);
        }
        this.pendingSegmentCharges = computePendingSegmentCharges(options, regs, baseUncoveredIds);

        // Paid coverage plus every pending charge's segments. A pending aggregate charge clears
        // the set, which marks everything as about to be covered.
        Set<Long> chargedCoveredIds;
        if (paidCoveredSegmentIds != null) {
            chargedCoveredIds = new HashSet<>(paidCoveredSegmentIds);
            for (EventPaymentOptionSchema pendingCharge : pendingSegmentCharges) {
                List<Long> pendingSegmentIds = pendingCharge.getSegmentIds();
                if (pendingSegmentIds == null || pendingSegmentIds.isEmpty()) {
                    // Cleared rather than nulled, so the null case still means already paid and
                    // stays distinct.
                    chargedCoveredIds.clear();
                    break;
                }
                chargedCoveredIds.addAll(pendingSegmentIds);
            }
        } else {
            chargedCoveredIds = null;
        }

        // With pending charges present, an empty set can only come from the clear above. So an
        // aggregate charge is coming and no segment is left uncovered.
        boolean aggregateChargePending = paidCoveredSegmentIds != null
                && chargedCoveredIds != null && chargedCoveredIds.isEmpty()
                && !pendingSegmentCharges.isEmpty();
        if (aggregateChargePending) {
            this.uncoveredSegments = List.of();
        } else {
            this.uncoveredSegments = computeUncoveredSegments(
                    segments, entryIncludedSegmentIds, chargedCoveredIds);
        }

        this.addOnStates = computeAddOnStates(options, regs, addOnCheckedIds);

        boolean dpPendingOrFailed = deferredPayment != null
                && (deferredPayment.isPending() || deferredPayment.isFailed());
        // Set only when the deferred payment is already charged. In that case only new items are
        // billed and the DP amount is dropped.
        this.addOnOnlyCharge = dpCharged;
        boolean hasNewAddOns = hasSelectedUnpaidAddOns();
        boolean hasPendingCharges = !pendingSegmentCharges.isEmpty();
        boolean entryIsOnline = isEntryOptionOnline(options, entryOptionId);
        // Charging is needed for a pending or failed DP, or for any pending segment charge. It is
        // also needed when new add-ons or uncovered segments exist and the DP is charged, or there
        // is no DP and the entry option is online.
        this.chargeMode = dpPendingOrFailed || hasPendingCharges
                || ((dpCharged || (deferredPayment == null && entryIsOnline))
                    && (hasNewAddOns || !uncoveredSegments.isEmpty()));

        // DP amount: the deferred payment's amount when available, otherwise the entry option's cost
        int dpAmountTmp;
        if (deferredPayment != null && deferredPayment.getAmountCents() != null) {
            dpAmountTmp = deferredPayment.getAmountCents();
        } else if (ignoreEntryOptionCost || entryOptionId == null) {
            dpAmountTmp = 0;
        } else {
            int cost = 0;
            for (EventPaymentOptionSchema o : options) {
                if (Objects.equals(o.getId(), entryOptionId)) {
                    cost = o.getCost() != null ? o.getCost().intValue() : 0;
                    break;
                }
            }
            dpAmountTmp = cost;
        }

        // dpAmountCents: zero when the deferred payment is already charged, or when a pending
        // segment charge supersedes the entry option (only the new option's cost applies, not both).
        boolean suppressDpForSegCharge = !addOnOnlyCharge && pendingSegmentCharges.stream()
                .anyMatch(sc -> optionSupersedesEntry(sc, entryOptionId, options));
        this.dpAmountCents = (addOnOnlyCharge || suppressDpForSegCharge) ? 0 : dpAmountTmp;
        // Checked add-ons come first, then pending segment charges. Disabled add-ons are already
        // paid, so they are never charged again.
        List<EventPaymentOptionSchema> chargeList = new ArrayList<>();
        for (AddOnState s : addOnStates) {
            if (s.checked() && !s.disabled()) chargeList.add(s.option());
        }
        chargeList.addAll(pendingSegmentCharges);
        this.chargeItems = Collections.unmodifiableList(chargeList);

        // For example, a DP of 2000, one add-on at 500 and a segment charge at 1500 give 4000.
        // Options with a null cost add nothing.
        int newTotal = 0;
        for (EventPaymentOptionSchema o : this.chargeItems) {
            newTotal += o.getCost() != null ? o.getCost().intValue() : 0;
        }
        this.displayTotalCents = dpAmountCents + newTotal;
    }

    public Set<Long>                       getPaidCoveredSegmentIds()  { return paidCoveredSegmentIds; }
    public List<EventPaymentOptionSchema>  getPendingSegmentCharges()  { return pendingSegmentCharges; }
    public List<UIEventSegment>            getUncoveredSegments()       { return uncoveredSegments; }
    public boolean                         isChargeMode()              { return chargeMode; }
    public List<AddOnState>                getAddOnStates()            { return addOnStates; }
    public int                             getDisplayTotalCents()      { return displayTotalCents; }
    public List<EventPaymentOptionSchema>  getChargeItems()            { return chargeItems; }
    public boolean                         isAddOnOnlyCharge()         { return addOnOnlyCharge; }
    public int                             getDpAmountCents()          { return dpAmountCents; }

    /**
     * A null or empty segment list counts as covering every segment.
     */
    public static boolean optionCoversSegment(EventPaymentOptionSchema o, Long segmentId) {
        List<Long> segs = o.getSegmentIds();
        if (segs != null && !segs.isEmpty()) return segs.contains(segmentId);
        return true;
    }

    /**
     * Returns {@code true} when the payment option {@code o} covers ALL segments that the entry option
     * {@code entryOptionId} (found in {@code options}) covers, or when {@code o} itself is aggregate
     * (null or empty segmentIds).
     *
     * <p>Aggregate entry options (null segmentIds) return {@code false} for segment-coded options.
     */
    public static boolean optionSupersedesEntry(EventPaymentOptionSchema o,
                                                Long entryOptionId,
                                                List<EventPaymentOptionSchema> options) {
        // Without an entry option there is nothing to supersede.
        if (entryOptionId == null) return false;
        List<Long> optSegs = o.getSegmentIds();
        if (optSegs == null || optSegs.isEmpty()) return true; // aggregate always takes over

        // Find the entry option and check whether it has null segmentIds (aggregate)
        for (EventPaymentOptionSchema entryOpt : options) {
            if (Objects.equals(entryOpt.getId(), entryOptionId)) {
                List<Long> entrySegs = entryOpt.getSegmentIds();
                // An aggregate entry already covers everything, so a segment-coded option only
                // adds to it.
                if (entrySegs == null || entrySegs.isEmpty()) return false; // aggregate: always incremental ok
                // Superset if o covers all of the entry's segments
                return new HashSet<>(optSegs).containsAll(entrySegs);
            }
        }
        // An entry id missing from options is never superseded.
        return false;
    }

    /**
     * Returns the set of segment IDs that should be pre-checked in the segment checker based on the
     * attendee's entry option and non-add-on registrations. Returns:
     * <ul>
     *   <li>{@code null} — entry option or any non-add-on registration is aggregate: pre-check ALL segments</li>
     *   <li>empty set — no coverage: pre-check NO segments</li>
     *   <li>specific set — pre-check exactly those segment IDs</li>
     * </ul>
     *
     * @param paidRegistrationPaymentOptionId the entry (regular) payment option already paid for
     * @param paidAddOnRegs                   registrations of the attendee
     * @param allPaymentOptions               all payment options of the event
     */
    public static Set<Long> computePreCheckedSegmentIds(List<EventPaymentOptionSchema> allPaymentOptions,
                                                        Long paidRegistrationPaymentOptionId,
                                                        List<UIRegistrationAddOn> paidAddOnRegs) {
        List<EventPaymentOptionSchema> opts = allPaymentOptions != null ? allPaymentOptions : List.of();
        List<UIRegistrationAddOn> regs = paidAddOnRegs != null ? paidAddOnRegs : List.of();

        // An empty result means no entry option and no matching non-add-on registrations.
        Set<Long> paidSegIds = new HashSet<>();

        // Entry option contribution
        if (paidRegistrationPaymentOptionId != null) {
            for (EventPaymentOptionSchema opt : opts) {
                if (Objects.equals(opt.getId(), paidRegistrationPaymentOptionId)) {
                    List<Long> segs = opt.getSegmentIds();
                    // Returns as soon as aggregate coverage is found, and skips the registrations.
                    if (segs == null || segs.isEmpty()) return null; // aggregate
                    paidSegIds.addAll(segs);
                    break;
                }
            }
        }

        // Non-add-on registrations contribution.
        for (UIRegistrationAddOn rao : regs) {
            // Unlike the paid coverage below, registrations count here whether paid or not.
            for (EventPaymentOptionSchema opt : opts) {
                if (!Objects.equals(opt.getId(), rao.getPaymentOptionId())) continue;
                if (Boolean.TRUE.equals(opt.getIsAddOn())) continue;
                List<Long> segs = opt.getSegmentIds();
                if (segs == null || segs.isEmpty()) return null; // aggregate
                paidSegIds.addAll(segs);
                // Only the first matching non-add-on option counts for each registration.
                break;
            }
        }

        return paidSegIds;
    }

    private boolean hasSelectedUnpaidAddOns() {
        for (AddOnState s : addOnStates) {
            if (s.checked() && !s.disabled()) return true;
        }
        return false;
    }

    /**
     * Returns the set of segment IDs already covered by the entry option and by paid non-add-on
     * registrations. Returns null if any of them covers segments aggregately (null segmentIds,
     * meaning ALL segments).
     *
     * @param options       all payment options for the event
     * @param paidAddOnRegs registrations for the attendee; only paid ones are counted
     */
    private static Set<Long> computePaidCoveredSegmentIds(List<EventPaymentOptionSchema> options,
                                                          Long paidRegistrationPaymentOptionId,
                                                          List<UIRegistrationAddOn> paidAddOnRegs) {
        // The entry option counts as paid without checking any flag.
        Set<Long> coveredIds = new HashSet<>();

        // Entry option contribution first (same semantics as computePreCheckedSegmentIds).
        if (paidRegistrationPaymentOptionId != null) {
            for (EventPaymentOptionSchema o : options) {
                if (Objects.equals(o.getId(), paidRegistrationPaymentOptionId)) {
                    List<Long> segs = o.getSegmentIds();
                    if (segs == null || segs.isEmpty()) return null; // aggregate => all segments paid
                    coveredIds.addAll(segs);
                    break;
                }
            }
        }

        for (UIRegistrationAddOn rao : paidAddOnRegs) {
            // A null paid flag counts as unpaid.
            if (!Boolean.TRUE.equals(rao.getPaid())) continue;
            for (EventPaymentOptionSchema o : options) {
                if (Objects.equals(o.getId(), rao.getPaymentOptionId()) && !Boolean.TRUE.equals(o.getIsAddOn())) {
                    List<Long> segs = o.getSegmentIds();
                    if (segs == null || segs.isEmpty()) return null; // aggregate => all segments paid
                    coveredIds.addAll(segs);
                    break;
                }
                // Add-on options don't contribute segment coverage
                if (Objects.equals(o.getId(), rao.getPaymentOptionId())) {
                    break;
                }
            }
        }

        return coveredIds;
    }

    /**
     * Returns the segments that are included for the entry but NOT yet paid for.
     * If paidAddOnCoveredSegmentIds is null (aggregate coverage), no segments are uncovered.
     * Otherwise: included segments not in paidAddOnCoveredSegmentIds.
     */
    private static List<UIEventSegment> computeUncoveredSegments(List<UIEventSegment> segments,
                                                                Set<Long> entryIncludedSegmentIds,
                                                                Set<Long> paidAddOnCoveredSegmentIds) {
        if (paidAddOnCoveredSegmentIds == null) {
            // Aggregate coverage => treat as all covered, no uncovered segments
            return List.of();
        }
        List<UIEventSegment> uncovered = new ArrayList<>();
        for (UIEventSegment s : segments) {
            // Segments with a null id are never reported as uncovered.
            if (s.getId().id != null
                    && entryIncludedSegmentIds.contains(s.getId().id)
                    && !paidAddOnCoveredSegmentIds.contains(s.getId().id)) {
                uncovered.add(s);
            }
        }
        return uncovered;
    }

    /**
     * Returns the list of unpaid non-add-on registration options that still need to be charged
     * because the segments they were selected for are not yet covered.
     * An option with null segmentIds (aggregate) is always pending when uncoveredSegmentIds is non-empty.
     * An option with specific segmentIds is pending when at least one of its segments is uncovered.
     */
    private static List<EventPaymentOptionSchema> computePendingSegmentCharges(List<EventPaymentOptionSchema> options,
                                                                               List<UIRegistrationAddOn> addOnRegs,
                                                                               Set<Long> uncoveredSegmentIds) {
        // Nothing is uncovered, so nothing is pending.
        if (uncoveredSegmentIds.isEmpty()) return List.of();
        List<EventPaymentOptionSchema> pending = new ArrayList<>();
        for (UIRegistrationAddOn rao : addOnRegs) {
            // Skip paid registrations.
            if (Boolean.TRUE.equals(rao.getPaid())) continue;
            for (EventPaymentOptionSchema o : options) {
                if (!Objects.equals(o.getId(), rao.getPaymentOptionId())) continue;
                // This goes on scanning, so a later non-add-on option with the same id can still
                // match.
                if (Boolean.TRUE.equals(o.getIsAddOn())) continue; // add-on, not a segment charge
                // Check if any of this option's segments are uncovered
                List<Long> segs = o.getSegmentIds();
                if (segs != null && !segs.isEmpty()) {
                    boolean anyUncovered = false;
                    for (Long segId : segs) {
                        if (uncoveredSegmentIds.contains(segId)) { anyUncovered = true; break; }
                    }
                    // Every segment of this option is already covered, so it is not charged.
                    if (!anyUncovered) break; // all segments covered
                }
                // Aggregate options reach here unconditionally. Two registrations for the same
                // option add it twice, and its cost is then totalled twice.
                pending.add(o);
                break;
            }
        }
        return Collections.unmodifiableList(pending);
    }

    private static boolean isEntryOptionOnline(List<EventPaymentOptionSchema> options, Long paymentOptionId) {
        if (paymentOptionId == null) return false;
        for (EventPaymentOptionSchema o : options) {
            if (Objects.equals(o.getId(), paymentOptionId)) {
                // Only an exact "ON" type counts as online. A null type does not.
                return "ON".equals(o.getType());
            }
        }
        return false;
    }

    /**
     * @param addOnRegs  add-on registrations for this attendee
     * @param checkedIds payment-option IDs that start checked in this window
     */
    private static List<AddOnState> computeAddOnStates(List<EventPaymentOptionSchema> options,
                                              List<UIRegistrationAddOn> addOnRegs,
                                              Set<Long> checkedIds) {
        List<AddOnState> states = new ArrayList<>();
        for (EventPaymentOptionSchema o : options) {
            if (!Boolean.TRUE.equals(o.getIsAddOn())) continue;
            // Add-ons with a paid registration are forced to checked and disabled below, whatever
            // this says.
            boolean checked  = checkedIds.contains(o.getId());
            boolean disabled = false;
            // Pre-check and lock add-ons that already have a paid registration.
            for (UIRegistrationAddOn rao : addOnRegs) {
                // Only the first registration for the add-on decides. If it is unpaid, later paid
                // ones are not seen.
                if (Objects.equals(rao.getPaymentOptionId(), o.getId())) {
                    if (Boolean.TRUE.equals(rao.getPaid())) {
                        checked  = true;
                        disabled = true;
                    }
                    break;
                }
            }
            states.add(new AddOnState(o, checked, disabled));
        }
        return Collections.unmodifiableList(states);
    }

    // -------------------------------------------------------------------------
    // AddOnState value type
    // -------------------------------------------------------------------------

    public record AddOnState(EventPaymentOptionSchema option, boolean checked, boolean disabled) {}
}
