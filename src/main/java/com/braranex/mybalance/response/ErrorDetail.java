/*
 * Carries the message text of one error in a gateway response.
 */
package com.braranex.mybalance.response;

public class ErrorDetail {

    private String message;

    public String getMessage() {
        return message;
    }
}
