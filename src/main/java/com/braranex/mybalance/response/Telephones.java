/*
 * Wraps the one telephone that a customer's telephones element holds.
 */
package com.braranex.mybalance.response;

public class Telephones {

    private Telephone telephone;

    public Telephone getTelephone() {
        return telephone;
    }
}
