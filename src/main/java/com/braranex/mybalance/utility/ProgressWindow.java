/*
 * Keeps a single progress dialog for the whole app behind a lazily created singleton. showWindow
 * reuses the live dialog when called again from the same screen, and hideWindow dismisses it. Both
 * reset the shared field, so the next show builds a new dialog. The dialog also clears the field
 * itself when it stops, so a dialog closed by the user or the system is never reused.
 */
package com.braranex.mybalance.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public
@SuppressWarnings("unused")
class ProgressWindow {

    //region Variables
    private static ProgressWindow instance = null;
    /**
     * Null whenever no dialog is live; only showWindow sets it.
     */
    private ProgressDialog progressDialog = null;
    //endregion

    private ProgressWindow() {
    }

    //region Init Environment
    public static ProgressWindow getInstance() {
        // Double-checked creation: the unsynchronized test skips the lock after first use, and the
        // second test inside the lock stops two threads from both creating an instance.
        if (instance == null) {
            // To make thread safe
            synchronized (ProgressWindow.class) {
                if (instance == null) {
                    instance = new ProgressWindow();
                }
            }
        }
        return instance;
    }
    //endregion

    //region Show ProgressDialog Window
    public void showWindow(Context pContext, Boolean pIsCancle) {
        try {
            // Reuses a live dialog of the same screen so repeated calls do not stack dialogs; one
            // built for another screen, which may be gone, is dropped first.
            if (progressDialog != null && ((ContextWrapper) progressDialog.getContext()).getBaseContext() != pContext) {
                hideWindow(pContext);
            }
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(pContext) {
                    @SuppressWarnings("deprecation")
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // Keeps only the spinner. The bar's parent is emptied and the bar is added
                        // back with weight 1, so the message view is dropped.
                        ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);
                        LinearLayout linearLayout = (LinearLayout) progressBar.getParent();
                        linearLayout.removeAllViews();
                        linearLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    }

                    @Override
                    protected void onStop() {
                        super.onStop();
                        // Clearing the field here means a dialog closed by back press or cancel is
                        // not shown again; the next showWindow builds a fresh one.
                        progressDialog = null;
                    }
                };

                //region Transparent dialog background
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                //endregion

                //region Set Progress Indeterminate
                progressDialog.setIndeterminate(false);
                //endregion
            }

            // Applied on every call, so a reused dialog takes the latest cancel setting.
            progressDialog.setCancelable(pIsCancle);
            progressDialog.show();
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "showWindow");
        }

    }
    //endregion

    //region Hide ProgressDialog Window
    public void hideWindow(Context pContext) {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                // Cleared even when the dialog was not showing, so the next showWindow always
                // creates a new one.
                progressDialog = null;
            }
        } catch (Exception pEx) {
            Util.LogError(pContext, pEx, "hideWindow");
        }
    }
    //endregion
}
