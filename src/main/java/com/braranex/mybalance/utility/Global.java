/*
 * Holds app-wide constants: fixed service numbers and texts, API base addresses, and the
 * SharedPreferences keys that the receivers and screens share under APP_NAMESPACE.
 */
package com.braranex.mybalance.utility;

public final class Global {

    //region CONSTANTS
    public static final String APP_NAMESPACE = "com.braranex.mybalance";
    public static final String ACCOUNT_TYPE = "Customer";
    public static final String SMS_NUMBER = "5115";
    public static final String SMS_TEXT = "BAL";
    public static final String CALL_NUMBER = "611";
    public static final String CUSTOMER_NOTE = "88 - My Balance App Activated";
    public static final String SESSION_USER_FIRSTNAME = "Jordan";
    public static final String SESSION_USER_LASTNAME = "Sample";
    public static final Integer SESSION_DATABASE_ID = 257;
    //endregion

    //region API Link
    public static final String API_URL = String.valueOf(API_LINK.AMBT_API);

    public enum API_LINK {
        RHEAL_API("https://api.devvendor.example/ServiceAPI/api/"),
        AMBT_API("https://webapi.mainprovider.example/api/"),
        BEQUICK_API("https://reseller.gateway.example/perl/xml/gateway.cgi");

        private final String url;

        private API_LINK(String pUrl) {
            this.url = pUrl;
        }

        /**
         * API_URL depends on this method: String.valueOf calls toString, so API_URL receives the
         * address rather than the constant's name.
         */
        @Override
        public String toString() {
            return this.url;
        }
    }
    //endregion

    //region SharedPreference
    public static final String PREF_APP_ACTIVATED = "pref_app_activated";
    /**
     * Written by NotificationReceiver and read by SmsReceiver to add the reload date to the
     * balance text.
     */
    public static final String PREF_CUSTOMER_BILLED_THROUGH_DATE = "pref_customer_billed_through_date";
    public static final String PREF_ACCOUNT_NUMBER = "pref_account_number";
    public static final String PREF_CUSTOMER_TELEPHONE_NUMBER = "pref_customer_telephone_number";
    public static final String PREF_CUSTOMER_FIRSTNAME = "pref_customer_firstname";
    public static final String PREF_CUSTOMER_CARRIER = "pref_customer_carrier";
    /**
     * SmsReceiver sets this together with PREF_SMS, and WidgetReceiver empties both when it sends
     * a new request.
     */
    public static final String PREF_SMS_DATETIME = "pref_sms_datetime";
    public static final String PREF_SMS = "pref_sms";
    //endregion
}
