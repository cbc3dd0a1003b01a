package com.braranex.mybalance.response;

/**
 * Customer profile reply; WebRequest wraps the gateway's BeQuick element in one more element, so
 * the envelope is a field named BeQuick.
 */
public class CustomerProfile {

    /**
     * The capitalised name matches the wrapping element, so binding by field name finds it.
     */
    private BeQuick BeQuick;

    public BeQuick getBeQuick() {
        return BeQuick;
    }
}
