/*
 * Wraps an optional ContactInfo for display, giving its label or, when there is no contact, a
 * no-contact text.
 */
package com.ixdaria.obc;

public class ContactRef
{
    ContactInfo contact = null;
    String noContactText = "";

    public ContactRef() {
        noContactText = UIRes.res.getMessage("NO_EXISTING_CONTACT");
    }

    /**
     * This constructor leaves noContactText empty, so passing a null contact here displays as an
     * empty string.
     */
    public ContactRef(ContactInfo contact)
    {
        this.contact = contact;
    }

    public final ContactInfo getContact ()
    {
        return contact;
    }

    public final String getDisplayName ()
    {
        return (contact != null) ? contact.getLabel () : noContactText;
    }

    public final String toString ()
    {
        return getDisplayName ();
    }
}
