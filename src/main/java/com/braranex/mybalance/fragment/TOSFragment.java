/*
 * Modal terms-of-service dialog that reports the user's choice to an ITosCallBacks listener.
 * newInstance stores the listener directly. When the dialog comes back without one, onCreateView
 * takes it from the target fragment, cast to LoginFragment. The agree and disagree buttons each
 * call the listener and then dismiss; tapping outside does not close the dialog, and releasing
 * Back reports disagree. onResume sizes the window to 95% of the display width.
 */
package com.braranex.mybalance.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.braranex.mybalance.R;

public class TOSFragment extends DialogFragment
{
    /**
     * The host implements this; OnAgree or OnDisAgree is called before the dialog dismisses
     * itself.
     */
    public interface ITosCallBacks
    {
        void OnAgree();
        void OnDisAgree();
    }

    Button btnAgree, btnDisagree;

    /**
     * Every call returns a new dialog reporting to that call's listener; none is kept here.
     */
    public static TOSFragment newInstance(ITosCallBacks oITosCallBacks)
    {
        TOSFragment fragment = new TOSFragment();
        fragment.listner = oITosCallBacks;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frg_tos, container, false);

        try
        {
            btnAgree = (Button)view.findViewById(R.id.btnAgree);
            btnDisagree = (Button)view.findViewById(R.id.btnDisagree);

            TextView tv = (TextView) view.findViewById(R.id.tvPrivacyPolicy);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnPrivacyPolicyClick();
                }
            });

            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickAgree();
                }
            });

            btnDisagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickDisAgree();
                }
            });

            // With the dialog not cancelable, Back and outside taps do not close it, leaving the
            // two buttons' dismiss calls to do so.
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(false);
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
                {
                    // The callback fires for both key down and key up of Back; OnDisAgree runs on
                    // key up only. Returning false still lets the dialog handle the key.
                    if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
                    {
                        listner.OnDisAgree();
                    }

                    return false;
                }
            });

            // A dialog restored after its screen was recreated reports to the restored login.
            if (listner == null)
                listner = ((LoginFragment) getTargetFragment()).oITosCallBacks;
        }
        catch (Exception e)
        {
            // Failures here, including a target fragment that is not a LoginFragment, are printed
            // and the view is still returned.
            e.printStackTrace();
        }

        return view;
    }

    // interface
    ITosCallBacks listner;

    /**
     * The listener runs before dismiss. If the listener throws, dismiss is skipped and the dialog
     * stays open.
     */
    private void OnClickDisAgree()
    {
        try
        {
            listner.OnDisAgree();
            dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same order as OnClickDisAgree: listener first, then dismiss, both skipped past if the
     * listener throws.
     */
    private void OnClickAgree()
    {
        try
        {
            listner.OnAgree();
            dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hands the terms document to whichever app handles ACTION_VIEW for its URI.
     */
    private void OnPrivacyPolicyClick()
    {
        Uri uri = Uri.parse("https://www.terms.example/media/1213/terms_and_conditions_august-2017.pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * The dialog window exists by onResume, so its size can be set here. On a display 1080 pixels
     * wide the dialog gets (int)(1080 * 0.95) = 1026 pixels, and its height wraps its content.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = size.x;
        window.setLayout((int) (width * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }
}
