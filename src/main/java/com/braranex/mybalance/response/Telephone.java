/*
 * One telephone of a customer: its number, read through getTelephoneNumber1, and its
 * billed-through date.
 */
package com.braranex.mybalance.response;

public class Telephone {

    private String telephoneNumber;
    private String billedThroughDate;

    public String getTelephoneNumber1() {
        return telephoneNumber;
    }

    public String getBilledThroughDate() {
        return billedThroughDate;
    }
}
