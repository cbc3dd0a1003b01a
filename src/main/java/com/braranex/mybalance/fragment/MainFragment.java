/*
 * Shows the latest balance message kept in shared preferences and lets the user ask for a new one
 * by text message or place a call. onCreateView binds the views and opens the preference store.
 * onActivityCreated then draws any stored message through LoadSms, whose finally block also hides
 * the progress window that GetBalance opens. onResume registers the fragment on BaseApplication,
 * sends a NoteAdd request through WebRequest while the stored activation flag is not success, and
 * inserts a "Recert Call" contact when its lookup finds no row. GetBalance blanks the stored
 * message and the widget text, so LoadSms hides the box until new values are stored.
 */
package com.braranex.mybalance.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braranex.mybalance.BaseApplication;
import com.braranex.mybalance.R;
import com.braranex.mybalance.interfaces.IWebRequestListner;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.ProgressWindow;
import com.braranex.mybalance.utility.Util;
import com.braranex.mybalance.webrequest.WebRequest;

import java.util.ArrayList;

/**
 * Home screen fragment that shows the last saved balance message, sends the balance request text
 * and places the support call; it registers itself on BaseApplication from resume until destroyed
 * so outside code can call LoadSms.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Set once in onCreateView. onActivityCreated, onResume, the listeners and LoadSms all read
     * it, so none of them may run before that.
     */
    private Context oContext;
    /**
     * Opened in onCreateView on the Global.APP_NAMESPACE store. onResume and LoadSms test it for
     * null because a failure before it is set is only logged.
     */
    private SharedPreferences oPref;
    private Button btnCall, btnBalance;
    private LinearLayout lytMessage;
    private TextView tvDateTime, tvMessage;

    /**
     * Any exception while binding is logged and the inflated view is still returned, so every
     * field after the failing step stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frg_main, container, false);

        try
        {
            oContext = getContext();
            oPref = oContext.getSharedPreferences(Global.APP_NAMESPACE, Context.MODE_PRIVATE);

            // Initialize all the objects and UI controls
            btnCall = (Button)view.findViewById(R.id.btnCall);
            btnBalance = (Button)view.findViewById(R.id.btnBalance);
            lytMessage = (LinearLayout)view.findViewById(R.id.lytMessage);
            tvDateTime = (TextView)view.findViewById(R.id.tvDateTime);
            tvMessage = (TextView)view.findViewById(R.id.tvMessage);

            // Set the click listener to the buttons
            btnCall.setOnClickListener(this);
            btnBalance.setOnClickListener(this);

            // Hide the message box until a message is loaded
            lytMessage.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "onCreateView");
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has returned, so getView() and the bound views are available.
        // Passing false draws the stored message without the down_up animation.
        try
        {
            // Hide the soft keyboard
            InputMethodManager oKeyPad = (InputMethodManager) oContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            oKeyPad.hideSoftInputFromWindow(getView().getWindowToken(),0);

            // To set the message
            LoadSms(false);
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "onActivityCreated");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering on every resume keeps BaseApplication pointing at whichever instance resumed
        // last.
        try
        {
            ((BaseApplication)oContext.getApplicationContext()).oMainFragment = this;

            // Any stored value other than success, ignoring case, resends the request on every
            // resume. This includes the empty default on first run. INoteRequest stores the reply
            // string here, so the requests stop once the server answers success.
            if(oPref != null && !oPref.getString(Global.PREF_APP_ACTIVATED, "").equalsIgnoreCase("success"))
            {
                CustomerNoteAdd(oPref.getString(Global.PREF_ACCOUNT_NUMBER, ""));
            }

            addNumbersToContact();
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "onResume");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Outside code stops reaching this screen once it is gone.
        BaseApplication oApplication = (BaseApplication)getContext().getApplicationContext();
        // Compared by identity, so destroying an older instance after a newer one has resumed
        // leaves the newer registration in place.
        if (oApplication.oMainFragment == this)
            oApplication.oMainFragment = null;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            switch(view.getId())
            {
                // ACTION_CALL dials straight away rather than opening the dialer. Uri.encode
                // escapes characters such as # that would otherwise cut the tel URI short. A
                // missing call permission throws, and the catch below logs it.
                case R.id.btnCall:
                    // add permission to the project.
                    // <uses-permission android:name="android.permission.CALL_PHONE" />

                    Intent iCall = new Intent(Intent.ACTION_CALL);
                    iCall.setData(Uri.parse("tel:" + Uri.encode(Global.CALL_NUMBER)));
                    startActivity(iCall);
                    break;

                case R.id.btnBalance:
                    GetBalance(Global.SMS_NUMBER, Global.SMS_TEXT);
                    break;
            }
        }
        catch(Exception ex)
        {
            Util.LogError(oContext, ex, "onClick");
        }
    }

    /**
     * Receives the outcome of the NoteAdd request that CustomerNoteAdd sends.
     */
    IWebRequestListner INoteRequest = new IWebRequestListner()
    {
        @Override
        public void onFailure(String ErrorMessage)
        {
            // A non-null message is only shown. A null one shows a generic toast and then closes
            // the host activity.
            if(ErrorMessage != null)
            {
                Toast.makeText(oContext, ErrorMessage, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(oContext, "Please try after sometime!", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

        @Override
        public void onSuccess(Object data)
        {
            try
            {
                if(data != null)
                {
                    // The reply is cast to String, so any other type falls into the catch.
                    // commit() writes synchronously, so the next onResume check already sees the
                    // stored value.
                    String isSuccess = (String) data;
                    SharedPreferences.Editor oEdit = oPref.edit();

                    // Set Values in Shared Preference
                    oEdit.putString(Global.PREF_APP_ACTIVATED,  Util.IsNullSetEmpty(isSuccess));
                    oEdit.commit();
                }
                else
                {
                    Toast.makeText(oContext, "Unexpected error occurred!\nPlease contact support team.", Toast.LENGTH_SHORT).show();
                    Util.WriteLog("Result is Null.");
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(oContext, "Unexpected error occurred!\nPlease contact support team.", Toast.LENGTH_SHORT).show();
                Util.LogError(oContext, ex, "oNoteAdd-onSuccess");
            }
        }
    };

    /**
     * Builds the request XML by plain string concatenation. For account 12345 the body is <request
     * type="NoteAdd"><note><account>12345</account>, then the accountType and code elements. With
     * no stored account number, the account element is empty.
     */
    private void CustomerNoteAdd(String customerID)
    {
        try
        {
            StringBuilder request = new StringBuilder();

            request.append("<request type=\"NoteAdd\">");
            request.append("<note>");
                request.append("<account>" + customerID + "</account>");
                request.append("<accountType>" + Global.ACCOUNT_TYPE + "</accountType>");
                request.append("<code>" + Global.CUSTOMER_NOTE + "</code>");
            request.append("</note>");
            request.append("</request>");

            // The result comes back through INoteRequest.onSuccess or onFailure.
            WebRequest.getInstance(oContext).createWebRequest(request, WebRequest.REQUESTTYPE.CustomerNote, INoteRequest, true);
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "CustomerNoteAdd");
        }
    }

    /**
     * Opens the progress window, sends the text, then hides and clears the old message. Only
     * LoadSms's finally block hides that window again.
     */
    private void GetBalance(String phoneNo, String msg)
    {
        try
        {
            // Display the progress window
            ProgressWindow.getInstance().showWindow(oContext, true);

            // Sent and delivery intents are null, so the outcome of the send is not reported back
            // here.
            SmsManager.getDefault().sendTextMessage(phoneNo, null, msg, null, null);
            // With both stored values emptied, any later LoadSms takes its else branch and keeps
            // the box hidden.
            lytMessage.setVisibility(View.GONE);

            // Remove saved values from shared preference
            oPref.edit().putString(Global.PREF_SMS_DATETIME, "").putString(Global.PREF_SMS, "").commit();

            // To hide the sms in widget view
            oContext.sendBroadcast(new Intent(Global.APP_NAMESPACE + ".WidgetTextUpdateReceiver").putExtra("MESSAGE", "Please wait..."));
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "GetBalance");
        }
    }

    /**
     * Needs the views bound by onCreateView. The box is shown only when Util.IsNull is false for
     * both the date time and the message. The text is red when Util.IsBalanceLow says so and light
     * blue otherwise. For example, right after GetBalance both values are empty: the box is
     * hidden, and the finally block still closes the progress window GetBalance opened.
     */
    public void LoadSms(boolean showAnimation)
    {
        try
        {
            // If preference is not null then continue
            if(oPref != null)
            {
                // Get date time and message from shared preferences
                String msgDateTime = oPref.getString(Global.PREF_SMS_DATETIME, "");
                String msg = oPref.getString(Global.PREF_SMS, "");

                // IF date and time and message is not found then just return
                if(!Util.IsNull(msgDateTime) && !Util.IsNull(msg))
                {
                    // Check the balance is low, if it is low color red otherwise blue
                    if(Util.IsBalanceLow(oContext, msg))
                    {
                        tvMessage.setTextColor(getResources().getColor(R.color.red));
                    }
                    else
                    {
                        tvMessage.setTextColor(getResources().getColor(R.color.light_blue));
                    }

                    // Set date time and message
                    tvDateTime.setText(msgDateTime);
                    tvMessage.setText(msg);
                    lytMessage.setVisibility(View.VISIBLE);

                    // Check if animation is required if yes then show animation
                    if(showAnimation)
                    {
                        // Played only after the box is made visible, so the animation runs on
                        // shown content.
                        lytMessage.startAnimation(AnimationUtils.loadAnimation(oContext, R.anim.down_up));
                    }
                }
                else
                {
                    lytMessage.setVisibility(View.GONE);
                }
            }
            else
            {
                lytMessage.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "LoadSms");
        }
        finally
        {
            // Hide the progress window
            ProgressWindow.getInstance().hideWindow(oContext);
        }
    }

    /**
     * Queries data rows whose NUMBER column equals the string "Recert Call". If the cursor yields
     * no id, it inserts one raw contact with that display name and three mobile numbers in a
     * single batch.
     */
    public void addNumbersToContact()
    {
        try
        {
            String strDisplayName = "Recert Call";
            Context context = getContext();

            // Check Contact "Recert Call" already exist or not
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data._ID},
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                    new String[]{strDisplayName}, null);

            // Get contact id, check exist or not
            String contactDataId = "";
            if (cursor != null)
            {
                // Only the last row's id survives the loop. It only needs to be non-empty to skip
                // the insert.
                while (cursor.moveToNext())
                {
                    contactDataId = cursor.getString(0);
                }
                cursor.close();
            }

            // If not exist then create the new one
            if(contactDataId.isEmpty())
            {
                String[] strNumber = new String[] {"555-010-0001", "555-010-0002", "555-010-0003"};

                ArrayList<ContentProviderOperation> cntProOper = new ArrayList<ContentProviderOperation>();
                // This is 0, the position of the raw contact insert within the batch.
                // withValueBackReference on the later operations fills RAW_CONTACT_ID with the id
                // that insert produces.
                int contactIndex = cntProOper.size();

                // Null account type and name create a local contact not tied to any sync account.
                cntProOper.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
                cntProOper.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, strDisplayName).build());

                // Adds one Phone row per entry in strNumber, all typed TYPE_MOBILE.
                for (int i = 0; i < strNumber.length; i++)
                {
                    cntProOper.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strNumber[i])
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
                }
                // The whole list goes through one applyBatch call. An exception from it, such as a
                // missing contacts permission, is logged by the catch.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cntProOper);
            }
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "addNumbersToContact");
        }
    }
}
