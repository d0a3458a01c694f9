/*
 * Immutable holder of a contact's name and id, both fixed at construction with no setters.
 */
package com.telvezo.utility;

public class Contact {
    private String contact_name;
    private String contact_id;

    public Contact(String contact_name, String contact_id) {
        this.contact_name = contact_name;
        this.contact_id = contact_id;
    }

    public String getContact_name() {
        return contact_name;
    }

    public String getContact_id() {
        return contact_id;
    }
}
