package com.dormerix.timer.objects;

import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.UpdateCompClassSchema;

/**
 * Wraps either a saved competition class or an unsaved one, like UIPenalty.
 */
public class UICompClass {
    private GetCompClassSchema compClass;

    private CreateCompClassSchema unsavedCompClass;

    private ID id;

    private UICompClass() {
        this.compClass = null;
        this.unsavedCompClass = null;
        this.id = null;
    }

    public UICompClass(GetCompClassSchema compClass) {
        this.compClass = compClass;
        this.unsavedCompClass = null;
        this.id = new ID(compClass.getId());
    }

    // Wraps a class that has not been saved yet.
    public UICompClass(CreateCompClassSchema unsavedCompClass, ID id) {
        this.compClass = null;
        this.unsavedCompClass = unsavedCompClass;
        this.id = id;
    }

    /**
     * Builds the saved form of a class created elsewhere, as the tail delivers it.
     */
    public static GetCompClassSchema convertCreateToGet(Long id, CreateCompClassSchema c) {
        return new GetCompClassSchema()
                .id(id)
                .eventId(c.getEventId())
                .name(c.getName())
                .nameShort(c.getNameShort())
                .alt2wdName(c.getAlt2wdName());
    }

    /** Applies a server update to whichever schemas are present. */
    public void updateFrom(UpdateCompClassSchema s) {
        if (compClass != null) {
            compClass.name(s.getName()).nameShort(s.getNameShort()).alt2wdName(s.getAlt2wdName());
        }

        if (unsavedCompClass != null) {
            unsavedCompClass.name(s.getName()).nameShort(s.getNameShort()).alt2wdName(s.getAlt2wdName());
        }
    }

    /** The create body; an unsaved class returns its held schema. */
    public CreateCompClassSchema toCreate() {
        if (unsavedCompClass != null) {
            return unsavedCompClass;
        }

        return new CreateCompClassSchema()
                .eventId(compClass.getEventId())
                .name(compClass.getName())
                .nameShort(compClass.getNameShort())
                .alt2wdName(compClass.getAlt2wdName());
    }

    public UpdateCompClassSchema toUpdate() {
        return new UpdateCompClassSchema().name(getName()).nameShort(getNameShort()).alt2wdName(getAlt2wdName());
    }

    public ID getId() {
        return id;
    }

    public String getName() {
        return compClass != null ? compClass.getName() : unsavedCompClass.getName();
    }

    public String getNameShort() {
        return compClass != null ? compClass.getNameShort() : unsavedCompClass.getNameShort();
    }

    /** The class's name when 2WD cars are collapsed into one class in the results. */
    public String getAlt2wdName() {
        return compClass != null ? compClass.getAlt2wdName() : unsavedCompClass.getAlt2wdName();
    }

    /** The combo-box text, also used to find a class by its text: "STR - Street Touring R". */
    @Override
    public String toString() {
        return getNameShort() + " - " + getName();
    }
}
