/*
 * Public listener joining the web request success and failure callbacks for callers.
 */
package com.braranex.mybalance.interfaces;

public
@SuppressWarnings("DefaultFileTemplate")
interface IWebRequestListner
        extends IWebRequestSuccessListner, IWebRequestFailureListner {
}
