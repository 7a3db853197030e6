/*
 * Serializable payload that keeps contacts in insertion order. createContact builds a Contact from
 * its three values, addContact appends it, and toString prints the whole list.
 */
package com.netflix.niws.sample;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.netflix.niws.IPayload;

/**
 * A list of contacts, sent as a payload.
 */
public class ContactList implements IPayload, Serializable {

    private static final long serialVersionUID = 1L;

    List<Contact> contacts = new ArrayList<Contact>();

    public static Contact createContact(int id, String name, String email) {
        Contact c = new Contact();
        c.setId(id);
        c.setName(name);
        c.setEmail(email);
        return c;
    }

    public void addContact(Contact contact) {
        contacts.add(contact);
    }

    public List<Contact> getContacts() {
        // Returns the live list, so changes made by a caller show up in this payload.
        return contacts;
    }

    @Override
    public String toString() {
        // ArrayList's toString supplies the brackets, e.g. ContactList[Contact[1, Ann, null]], or
        // ContactList[] when empty.
        return "ContactList" + contacts;
    }
}
