package com.braranex.mybalance.response;

/**
 * Status of a gateway reply with either its errors or the customer.
 */
public class Response {

    /**
     * Kept as plain text; this class defines no fixed set of values for it.
     */
    private String status;
    private Errors errors;
    private Customer customer;

    public String getStatus() {
        return status;
    }

    public Errors getErrors() {
        return errors;
    }

    public Customer getCustomer() {
        return customer;
    }
}
