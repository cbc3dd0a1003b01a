/*
 * Package-private web request success callback; callers cast the Object result themselves.
 */
package com.braranex.mybalance.interfaces;

interface IWebRequestSuccessListner {
    void onSuccess(Object pResult);
}
