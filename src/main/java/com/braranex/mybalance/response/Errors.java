/*
 * Wraps the single error detail that a gateway response's errors element holds.
 */
package com.braranex.mybalance.response;

public class Errors {

    private ErrorDetail error;

    public ErrorDetail getError() {
        return error;
    }
}
