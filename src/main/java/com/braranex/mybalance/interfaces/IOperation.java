/*
 * Joins the success and failure callbacks into one public listener type.
 */
package com.braranex.mybalance.interfaces;

public
@SuppressWarnings("DefaultFileTemplate")
interface IOperation
        extends IOperationSuccessListner, IOperationFailureListner {
}
