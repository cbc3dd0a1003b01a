/*
 * Package-private success callback taking an untyped result, reached through IOperation.
 */
package com.braranex.mybalance.interfaces;

interface IOperationSuccessListner {
    void onSuccess(Object pResult);
}
