/*
 * Logs the customer in by looking them up with an XML CustomerProfile web request, keyed by
 * telephone number or SIM serial. On success it stores the profile's name, number, billed-through
 * date and account id in shared preferences, then swaps itself for MainFragment. Automatic login
 * starts from InitiateLogin, which MainActivity calls once permissions are granted: it tries the
 * device's number first and falls back to the SIM serial when that fails. A tap on the login
 * button first requires the terms of service to be accepted through TOSFragment, whose callbacks
 * record the answer under the TOS key. IsAutoLogin and LoginWith are set before each request and
 * decide how a failure is handled.
 */
package com.braranex.mybalance.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.braranex.mybalance.R;
import com.braranex.mybalance.activity.MainActivity;
import com.braranex.mybalance.interfaces.IWebRequestListner;
import com.braranex.mybalance.response.CustomerProfile;
import com.braranex.mybalance.utility.AlarmAlert;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.Util;
import com.braranex.mybalance.webrequest.WebRequest;

import java.util.regex.Pattern;

public class LoginFragment extends BaseFragment implements View.OnClickListener
{
    private Context oContext;
    private SharedPreferences oPref;
    private ImageButton btnLogin;
    private EditText txtPhone;
    /**
     * Holds the enum name of the key used by the latest request. onFailure reads it to choose the
     * fallback.
     */
    private String LoginWith = "";
    /**
     * True for attempts the device starts, false for those the user starts. Failures of user
     * attempts show the server's message instead of falling back.
     */
    private Boolean IsAutoLogin = true;
    /**
     * The constant names double as the XML element names in the request body.
     */
    private enum LOGIN_WITH {telephoneNumber, customerEsn};
    /**
     * The preference key for the terms answer. It holds AGREE once the terms are accepted and is
     * absent until they are answered.
     */
    private static final String TOS = "TOS";
    private static final String AGREE = "AGREE";

    TextView tvTOS_disAgreeAlert;

    TOSFragment.ITosCallBacks oITosCallBacks = new TOSFragment.ITosCallBacks()
    {
        @Override
        public void OnDisAgree()
        {
            // Clearing the key means the next button tap shows the terms again.
            oPref.edit().putString(TOS, null).commit();
            tvTOS_disAgreeAlert.setVisibility(View.VISIBLE);
        }

        @Override
        public void OnAgree()
        {
            SharedPreferences.Editor oEdit = oPref.edit();
            oEdit.putString(TOS, AGREE);
            oEdit.commit();

            tvTOS_disAgreeAlert.setVisibility(View.GONE);
            // Accepting the terms logs in at once with the typed number, counted as a user
            // attempt.
            IsAutoLogin = false;
            Login(LOGIN_WITH.telephoneNumber, txtPhone.getText().toString().trim());
        }
    };

    public LoginFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frg_login, container, false);
        try {
            oContext = getContext();
            oPref = oContext.getSharedPreferences(Global.APP_NAMESPACE, Context.MODE_PRIVATE);

            txtPhone = (EditText) view.findViewById(R.id.txtPhone);
            btnLogin = (ImageButton) view.findViewById(R.id.btnLogin);
            tvTOS_disAgreeAlert = (TextView) view.findViewById(R.id.tvTOS_disAgreeAlert);
            tvTOS_disAgreeAlert.setVisibility(View.GONE);
            // The button stays disabled until the watcher sees text in the phone field.
            btnLogin.setEnabled(false);
            btnLogin.setOnClickListener(this);
            txtPhone.addTextChangedListener(mTextWatcher);
        }
        catch (Exception ex){
            Util.LogError(oContext, ex, "onCreateView");
        }

        return view;
    }

    @Override
    public void onClick(View view)
    {
        try {
            switch (view.getId() ) {
                case R.id.btnLogin:
                    try {
                        // A missing answer opens the terms, and AGREE logs in. Any other stored
                        // value does nothing.
                        if (oPref.getString(TOS, null)==null) PopTOS();
                        else if(oPref.getString(TOS, null).equalsIgnoreCase(AGREE)) {
                            IsAutoLogin = false;
                            Login(LOGIN_WITH.telephoneNumber, txtPhone.getText().toString().trim());
                        }
                    }
                    catch (Exception ex) {
                        Util.LogError(oContext, ex, "onClick-btnLogin");
                    }
                    break;

            }
        } catch (Exception ex){
            Util.LogError(oContext, ex, "onClick");
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher()
    {
        Pattern pattern = Util.DateRegex();

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Any non-empty text enables the button; an empty field disables it again.
            btnLogin.setEnabled(!txtPhone.getText().toString().isEmpty());
        }
    };

    public void InitiateLogin()
    {
        IsAutoLogin = true;
        String phoneNumber = Util.GetPhoneNumber(oContext);
        // A leading 1 is dropped, so "15550001111" becomes "5550001111".
        if (phoneNumber.startsWith("1")) phoneNumber = phoneNumber.substring(1);
        if (!Util.IsNull(phoneNumber))
        {
            // The number is placed in the field so the user can see and edit it if the automatic
            // login fails.
            txtPhone.setText(phoneNumber);
            Login(LOGIN_WITH.telephoneNumber, phoneNumber);
        }
        else
        {
            String ESNNumber = Util.GetSimSerialNumber(oContext);
            if(!Util.IsNull(ESNNumber))
            {
                Login(LOGIN_WITH.customerEsn, ESNNumber);
            }
            else
            {
                Toast.makeText(oContext, getString(R.string.unable_to_register), Toast.LENGTH_SHORT).show();
                txtPhone.requestFocus();
            }
        }
    }

    private void Login(LOGIN_WITH loginWith, String value)
    {
        try
        {
            // Without a connection it shows a toast and returns. LoginWith stays as it was and no
            // request is sent.
            if(!Util.IsInternetEnabled(oContext))
            {
                Toast.makeText(getActivity(), getString(R.string.text_no_internet), Toast.LENGTH_LONG).show();
                return;
            }

            // Recorded before the request so that onFailure knows which key failed.
            LoginWith = loginWith.name();

            StringBuilder request = new StringBuilder();
            // With telephoneNumber and "5550001111", the body becomes <request
            // type="CustomerProfile"><telephoneNumber>5550001111</telephoneNumber><includeTelephones>Y</includeTelephones></request>.
            // htmlEncode escapes markup characters in the value.
            request.append("<request type=\"" + CustomerProfile.class.getSimpleName() + "\">");
            request.append("<" + loginWith.name() + ">" + TextUtils.htmlEncode(value) + "</" + loginWith.name() + ">");
            request.append("<includeTelephones>Y</includeTelephones>");
            request.append("</request>");

            WebRequest.getInstance(oContext).createWebRequest(request, WebRequest.REQUESTTYPE.CustomerProfile, IRequest, true);
        }
        catch (Exception ex)
        {
            Util.LogError(oContext, ex, "Login");
        }
    }

    IWebRequestListner IRequest = new IWebRequestListner()
    {
        @Override
        public void onFailure(String msg) {
            // A null message is treated as unrecoverable: a toast shows and the activity finishes.
            // With a message, automatic attempts go from telephone number to SIM serial and then
            // give up, while user attempts just show the message.
            if (msg != null) {
                if (IsAutoLogin) {
                    if (LoginWith.equalsIgnoreCase(LOGIN_WITH.telephoneNumber.name())) {
                        String ESNNumber = Util.GetSimSerialNumber(oContext);
                        if (!Util.IsNull(ESNNumber)) {
                            // The fallback stays automatic, so an ESN failure ends in the
                            // registration toast rather than the server's message.
                            IsAutoLogin = true;
                            Login(LOGIN_WITH.customerEsn, ESNNumber);
                        } else {
                            Toast.makeText(oContext, getString(R.string.unable_to_register), Toast.LENGTH_SHORT).show();
                            txtPhone.requestFocus();
                        }
                    } else if (LoginWith.equalsIgnoreCase(LOGIN_WITH.customerEsn.name())) {
                        Toast.makeText(oContext, getString(R.string.unable_to_register), Toast.LENGTH_SHORT).show();
                        txtPhone.requestFocus();
                    }
                } else {
                    Toast.makeText(oContext, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(oContext, "Please try after sometime!", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

        @Override
        public void onSuccess(Object result)
        {
            try
            {
                if (result != null)
                {
                    CustomerProfile customerProfile = (CustomerProfile) result;
                    SharedPreferences.Editor oEdit = oPref.edit();
                    // The first name and customer id pass through IsNullSetEmpty, and the
                    // telephone number is stored as returned. The billed-through date is parsed,
                    // shifted by GetAddorSubtractDate with an offset of 1, and stored as a string.
                    oEdit.putString(Global.PREF_CUSTOMER_FIRSTNAME, Util.IsNullSetEmpty(customerProfile.getBeQuick().getResponse().getCustomer().getFirstName()));
                    oEdit.putString(Global.PREF_CUSTOMER_TELEPHONE_NUMBER, customerProfile.getBeQuick().getResponse().getCustomer().getTelephones().getTelephone().getTelephoneNumber1());
                    oEdit.putString(Global.PREF_CUSTOMER_BILLED_THROUGH_DATE,
                            Util.GetAddorSubtractDate(Util.GetParseDate(customerProfile.getBeQuick().getResponse().getCustomer().getTelephones().getTelephone().getBilledThroughDate()), 1));
                    oEdit.putString(Global.PREF_ACCOUNT_NUMBER, Util.IsNullSetEmpty(customerProfile.getBeQuick().getResponse().getCustomer().getCustomerId()));
                    oEdit.commit();

                    // Replaces the login screen with MainFragment. The greeting is then read back
                    // from preferences and the toolbar is shown, because MainActivity hid it on
                    // the login path.
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_in, R.anim.left_out).replace(R.id.lytFrame, new MainFragment()).commit();
                    ((MainActivity) (getActivity())).tbrAction.setSubtitle("Hi, " + oPref.getString(Global.PREF_CUSTOMER_FIRSTNAME, "") + " ");
                    ((MainActivity) (getActivity())).tbrAction.setVisibility(View.VISIBLE);
                    // The notification alarm is activated only after a successful login.
                    AlarmAlert.getInstance().ActivateNotificationAlarm(oContext);
                } else {
                    // A null result shows a generic error and writes a log line; nothing is
                    // stored.
                    Toast.makeText(oContext, "Unexpected error occurred!\nPlease contact support team.", Toast.LENGTH_SHORT).show();
                    Util.WriteLog("Result is Null.");
                }
            } catch (Exception ex) {
                Toast.makeText(oContext, "Unexpected error occurred!\nPlease contact support team.", Toast.LENGTH_SHORT).show();
                Util.LogError(oContext, ex, "oRegister-onSuccess");
            }
        }
    };

    private void PopTOS()
    {
        try
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The callbacks are handed to the dialog directly, and this fragment is also set as
            // its target.
            TOSFragment tosFragment = TOSFragment.newInstance(this.oITosCallBacks);
            tosFragment.setTargetFragment(LoginFragment.this, 0);
            tosFragment.show(fm, "TOSFragment");
        }
        catch (Exception e) {
            // Failures to show the terms are only printed to the stack trace.
            e.printStackTrace();
        }
    }
}
