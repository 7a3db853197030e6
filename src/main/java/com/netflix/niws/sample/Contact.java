/*
 * Serializable bean that holds a contact's id, name and email, with getters, setters and a
 * one-line text form.
 */
package com.netflix.niws.sample;

import java.io.Serializable;

/**
 * A contact of a {@link ContactList}.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so other classes in this package can set the fields directly.
     */
    int id;
    String name;
    String email;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        // For example, id 7, name Ann and a null email give Contact[7, Ann, null].
        return "Contact[" + id + ", " + name + ", " + email + "]";
    }
}
