package com.braranex.mybalance.response;

/**
 * The gateway's reply envelope.
 */
public class BeQuick {

    /**
     * Filled only by deserialization; the class has no setter or constructor.
     */
    private Response response;

    public Response getResponse() {
        return response;
    }
}
