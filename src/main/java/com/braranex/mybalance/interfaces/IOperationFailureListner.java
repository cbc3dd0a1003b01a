/*
 * Package-private failure callback, reached from outside only through IOperation.
 */
package com.braranex.mybalance.interfaces;

interface IOperationFailureListner {
    void onFailure(Object pMsg);
}
