package com.dormerix.timer.objects;

import com.dormerix.model.CreateRegistrationAddOnSchema;
import com.dormerix.model.RegistrationAddOnSchema;

/**
 * An add-on payment option bought with a registration. Wraps either a saved add-on or an unsaved
 * one. The registration id is the registration's own holder.
 */
public class UIRegistrationAddOn {
    private RegistrationAddOnSchema addOn;

    private CreateRegistrationAddOnSchema unsavedAddOn;

    private ID id;

    private ID registrationId;

    private UIRegistrationAddOn() {
        this.addOn = null;
        this.unsavedAddOn = null;
        this.id = null;
        this.registrationId = null;
    }

    public UIRegistrationAddOn(RegistrationAddOnSchema addOn, ID registrationId) {
        this.addOn = addOn;
        this.unsavedAddOn = null;
        this.id = new ID(addOn.getId());
        this.registrationId = registrationId;
    }

    /** A new local add-on, not paid yet. */
    public static UIRegistrationAddOn createNew(ID registrationId, Long paymentOptionId) {
        var out = new UIRegistrationAddOn();
        out.unsavedAddOn = new CreateRegistrationAddOnSchema().paymentOptionId(paymentOptionId).paid(false);
        out.id = ID.createLocal();
        out.registrationId = registrationId;
        return out;
    }

    /** Takes the paid flag and payment option from the server's copy. */
    public void updateFromServer(RegistrationAddOnSchema s) {
        if (addOn != null) {
            addOn.paid(s.getPaid()).paymentOptionId(s.getPaymentOptionId());
        }

        if (unsavedAddOn != null) {
            unsavedAddOn.paid(s.getPaid()).paymentOptionId(s.getPaymentOptionId());
        }
    }

    /** The create body, with the registration id read from its holder. */
    public CreateRegistrationAddOnSchema toCreate() {
        var c = unsavedAddOn != null ? unsavedAddOn : new CreateRegistrationAddOnSchema()
                .paymentOptionId(addOn.getPaymentOptionId())
                .paid(addOn.getPaid());

        return c.registrationId(registrationId != null ? registrationId.id : null);
    }

    public ID getId() {
        return id;
    }

    public ID getRegistrationId() {
        return registrationId;
    }

    public Long getPaymentOptionId() {
        return addOn != null ? addOn.getPaymentOptionId() : unsavedAddOn.getPaymentOptionId();
    }

    public Boolean getPaid() {
        return addOn != null ? addOn.getPaid() : unsavedAddOn.getPaid();
    }

    public void setPaid(boolean paid) {
        if (addOn != null) {
            addOn.setPaid(paid);
        }

        if (unsavedAddOn != null) {
            unsavedAddOn.setPaid(paid);
        }
    }
}
