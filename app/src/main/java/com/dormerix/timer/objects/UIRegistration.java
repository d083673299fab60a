package com.dormerix.timer.objects;

import com.dormerix.model.CreateRegistrationSchema;
import com.dormerix.model.RegistrationSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * One driver's registration for the event: the entries it pays for and its add-ons. Wraps either
 * a saved registration or an unsaved one. Entry ids are holders, usually the entries' own IDs, so
 * entries uploaded later are sent with their server ids.
 */
public class UIRegistration {
    private RegistrationSchema registration;

    private CreateRegistrationSchema unsavedRegistration;

    private ID id;

    private ID driverId;

    private List<ID> entryIds;

    private List<UIRegistrationAddOn> addOns;

    private UIRegistration() {
        this.registration = null;
        this.unsavedRegistration = null;
        this.id = null;
        this.driverId = null;
        this.entryIds = new ArrayList<>();
        this.addOns = new ArrayList<>();
    }

    public UIRegistration(RegistrationSchema registration) {
        this.registration = registration;
        this.unsavedRegistration = null;
        this.id = new ID(registration.getId());
        this.driverId = ID.holderFor(null, registration.getDriverId());
        this.entryIds = new ArrayList<>();
        this.addOns = new ArrayList<>();

        if (registration.getEntryIds() != null) {
            for (var entryId : registration.getEntryIds()) {
                entryIds.add(new ID(entryId));
            }
        }

        if (registration.getAddOns() != null) {
            for (var addOn : registration.getAddOns()) {
                addOns.add(new UIRegistrationAddOn(addOn, id));
            }
        }
    }

    /**
     * Builds the saved form of a registration created elsewhere, as the tail delivers it. Its
     * add-ons arrive as add-on events of their own.
     */
    public static RegistrationSchema convertCreateToGet(Long id, CreateRegistrationSchema c) {
        return new RegistrationSchema()
                .id(id)
                .eventId(c.getEventId())
                .driverId(c.getDriverId())
                .entryIds(c.getEntryIds())
                .addOns(new ArrayList<>());
    }

    /** A new local registration, empty so add-on checkboxes can toggle on it. */
    public static UIRegistration createNew(ID driverId, List<ID> entryIds) {
        var out = new UIRegistration();
        out.unsavedRegistration = new CreateRegistrationSchema();
        out.id = ID.createLocal();
        out.driverId = driverId;
        out.entryIds = new ArrayList<>(entryIds);
        return out;
    }

    public static UIRegistration createNew(List<ID> entryIds) {
        return createNew(null, entryIds);
    }

    /**
     * The create body, with driver and entry ids read from the holders; the upload sets the event
     * id. An unsaved registration returns its held schema.
     */
    public CreateRegistrationSchema toCreate() {
        var c = unsavedRegistration != null ? unsavedRegistration
                : new CreateRegistrationSchema().eventId(registration.getEventId());

        return c.driverId(driverId != null ? driverId.id : null).entryIds(entryIdValues());
    }

    private List<Long> entryIdValues() {
        var out = new ArrayList<Long>(entryIds.size());

        for (var e : entryIds) {
            out.add(e.id);
        }

        return out;
    }

    public ID getId() {
        return id;
    }

    /** The registration's own list; callers add and remove add-ons on it. */
    public List<UIRegistrationAddOn> getAddOns() {
        return addOns;
    }

    public void setEntryIds(List<ID> entryIds) {
        this.entryIds = new ArrayList<>(entryIds);
        var values = entryIdValues();

        if (registration != null) {
            registration.setEntryIds(values);
        }

        if (unsavedRegistration != null) {
            unsavedRegistration.setEntryIds(values);
        }
    }

    public boolean hasEntry(ID entryId) {
        return entryIds.contains(entryId);
    }
}
