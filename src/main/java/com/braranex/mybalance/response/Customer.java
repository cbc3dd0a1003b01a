/*
 * Holds a customer's id, first name and telephones as read from a gateway response; the fields
 * have getters only, no setters.
 */
package com.braranex.mybalance.response;

public class Customer {

    private String customerId;
    private String firstName;
    private Telephones telephones;

    public String getCustomerId() {
        return customerId;
    }

    public String getFirstName() {
        return firstName;
    }

    public Telephones getTelephones() {
        return telephones;
    }
}
