/*
 * Package-private web request failure callback carrying a String message, not an Object.
 */
package com.braranex.mybalance.interfaces;

interface IWebRequestFailureListner {
    @SuppressWarnings("unused")
    void onFailure(String pMsg);
}
