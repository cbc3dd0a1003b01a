/*
 * Posts XML requests through Volley and turns the XML replies into listener callbacks. One shared
 * instance keeps a lazily built request queue, while the static Context is replaced on each
 * getInstance call and used for the queue, preferences, strings, progress window and logging.
 * createWebRequest can show the progress window, then builds a POST whose body wraps the caller's
 * fragment in a session envelope chosen by request type. On reply it reads the envelope status:
 * success gives onSuccess with a profile object or the text success; otherwise onFailure gets the
 * server message or a generic string, and the progress window is hidden afterwards.
 */
package com.braranex.mybalance.webrequest;

import android.content.Context;
import android.content.SharedPreferences;

import com.braranex.mybalance.R;
import com.braranex.mybalance.interfaces.IWebRequestListner;
import com.braranex.mybalance.response.BeQuick;
import com.braranex.mybalance.response.CustomerProfile;
import com.braranex.mybalance.utility.Global;
import com.braranex.mybalance.utility.ProgressWindow;
import com.braranex.mybalance.utility.Util;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebRequest {

    private static WebRequest instance = null;
    /**
     * Built once from the Context current at first use and kept from then on.
     */
    private RequestQueue requestQueue = null;
    /**
     * Overwritten by every getInstance call, so callbacks use the Context passed most recently,
     * not the one current when the request was made.
     */
    private static Context context = null;

    /**
     * The check inside the class lock creates the instance at most once; the context assignment
     * runs on every call.
     */
    public static WebRequest getInstance(Context con) {
        if (instance == null) {
            synchronized (WebRequest.class) {
                if (instance == null) {
                    instance = new WebRequest();
                }
            }
        }
        context = con;
        return instance;
    }

    /**
     * Returns null if creation throws; add on that null then throws and is logged in
     * addVolleyRequest.
     */
    private RequestQueue getRequestQueue() {
        try {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
        } catch (Exception ex) {
            Util.LogError(context, ex, "getRequestQueue");
        }
        return requestQueue;
    }

    private <T> void addVolleyRequest(Request<T> req) {
        try {
            getRequestQueue().add(req);
        } catch (Exception ex) {
            Util.LogError(context, ex, "addVolleyRequest");
        }
    }

    @SuppressWarnings("unused")
    private void cancelVolleyRequest(Object tag, Context context) {
        try {
            if (requestQueue != null) {
                requestQueue.cancelAll(tag);
            }
        } catch (Exception ex) {
            Util.LogError(context, ex, "cancelVolleyRequest");
        }
    }

    /**
     * requestParameters is captured and read only when Volley asks for the body on its own thread,
     * not while this method runs.
     */
    public void createWebRequest(final StringBuilder requestParameters, final REQUESTTYPE requesttype, final IWebRequestListner webRequestListner, boolean showProgress) {

        try {

            if (showProgress) {
                ProgressWindow.getInstance().showWindow(context, false);
            }

            Response.Listener<String> onSuccessResponse = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        // IsNull also treats any reply whose text contains the word null as empty,
                        // which sends it to the generic failure.
                        if (!Util.IsNull(response)) {

                            XmlParserCreator parserCreator = new XmlParserCreator() {
                                @Override
                                public XmlPullParser createParser() {
                                    XmlPullParser parser = null;
                                    try {
                                        // If the factory fails, the parser stays null after the
                                        // failure is logged.
                                        parser = XmlPullParserFactory.newInstance().newPullParser();
                                    } catch (Exception ex) {
                                        Util.LogError(context, ex, "createParser-" + requesttype.name());
                                    }
                                    return parser;
                                }
                            };

                            GsonXml gsonXml = new GsonXmlBuilder()
                                    .setXmlParserCreator(parserCreator)
                                    .create();

                            if (gsonXml != null) {

                                // The reply is first parsed into the envelope type only to read
                                // its status and errors.
                                BeQuick bequick = gsonXml.fromXml(response, BeQuick.class);

                                if (bequick != null && bequick.getResponse() != null) {

                                    // The status is compared ignoring case; a missing status
                                    // throws here and is reported through the catch below.
                                    if (bequick.getResponse().getStatus().equalsIgnoreCase("success")) {

                                        if (requesttype == REQUESTTYPE.CustomerProfile) {

                                            Class objClass = CustomerProfile.class;

                                            // Parses the same reply a second time, wrapped in one
                                            // more outer element, into the profile type and hands
                                            // the result to the listener as is.
                                            Object custProfile =
                                                    gsonXml.fromXml("<"
                                                            + objClass.getClass().getSimpleName()
                                                            + ">\n "
                                                            + response + "</"
                                                            + objClass.getClass().getSimpleName()
                                                            + ">\n ", objClass);

                                            webRequestListner.onSuccess(custProfile);

                                        } else if (requesttype == REQUESTTYPE.CustomerNote) {

                                            // A note request returns no data, so the listener
                                            // receives the literal text success.
                                            webRequestListner.onSuccess("success");
                                        }

                                    } else {

                                        if (bequick.getResponse().getErrors() != null) {

                                            Util.WriteLog("Response Error|" + bequick.getResponse().getErrors().getError().getMessage());
                                            // The failure text comes from errors/error/message; an
                                            // errors element with no error inside throws into the
                                            // catch.
                                            webRequestListner.onFailure(bequick.getResponse().getErrors().getError().getMessage());

                                        } else {
                                            Util.WriteLog("Response Error is Null.");
                                            webRequestListner.onFailure(context.getString(R.string.unexpected_error));
                                        }
                                    }

                                } else {
                                    Util.WriteLog("BeQuick Response is Null.");
                                    webRequestListner.onFailure(context.getString(R.string.unexpected_error));
                                }
                            } else {
                                Util.WriteLog("GsonXmlBuilder is Null.");
                                webRequestListner.onFailure(context.getString(R.string.unexpected_error));
                            }
                        } else {
                            Util.WriteLog("Response is Null.");
                            webRequestListner.onFailure(context.getString(R.string.unexpected_error));
                        }

                    } catch (Exception ex) {
                        Util.LogError(context, ex, "onResponse-" + requesttype.name());
                        // A reply that fails to parse, or lacks its status, is a failure too; an
                        // exception thrown by the listener itself is only logged.
                        try {
                            webRequestListner.onFailure(context.getString(R.string.unexpected_error));
                        } catch (Exception exx) {
                            Util.LogError(context, exx, "onResponse-onFailure-" + requesttype.name());
                        }
                    } finally {
                        ProgressWindow.getInstance().hideWindow(context);
                    }
                }
            };

            Response.ErrorListener onErrorResponse = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    try {
                        // A null error skips the callback, but the progress window is still
                        // hidden.
                        if (error != null) {
                            webRequestListner.onFailure(error.getMessage());
                        }
                    } catch (Exception ex) {
                        Util.LogError(context, ex, "onErrorResponse-" + requesttype.name());
                    } finally {
                        ProgressWindow.getInstance().hideWindow(context);
                    }
                }
            };

            // When API_URL equals the string form of the API_LINK constant it is used as is;
            // otherwise the request type name is appended, e.g. the base URL followed by
            // CustomerNote.
            StringRequest request = new StringRequest(Request.Method.POST, Global.API_URL.equalsIgnoreCase(String.valueOf(Global.API_LINK.BEQUICK_API)) ? Global.API_URL : Global.API_URL + requesttype.name(), onSuccessResponse, onErrorResponse) {

                @Override
                public String getBodyContentType() {
                    // Volley's default params encoding is UTF-8, and the body bytes below use the
                    // same encoding.
                    return "application/xml; charset=" + getParamsEncoding();
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerParams = new HashMap<String, String>();
                    headerParams.put("Accept", "application/xml; charset=" + getParamsEncoding());
                    return headerParams;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {

                    byte[] body = null;
                    String parametersForRequest = "";

                    // Only CustomerProfile gets the envelope with the carrier block; the other
                    // type uses the note envelope.
                    if (requesttype == REQUESTTYPE.CustomerProfile) {
                        parametersForRequest = createRequestParameters(requestParameters).toString();
                    } else {
                        parametersForRequest = createRequestParametersForNote(requestParameters).toString();
                    }

                    if (parametersForRequest != null) {
                        try {
                            // An encoding failure leaves body null.
                            body = parametersForRequest.getBytes(getParamsEncoding());
                        } catch (UnsupportedEncodingException e) {
                            Util.WriteLog("UnsupportedEncodingException");
                        } catch (Exception ex) {
                            Util.LogError(context, ex, "getBody");
                        }
                    }

                    return body;
                }
            };

            // The retry policy's default timeout, retries and backoff; a gateway that never answers
            // ends in onErrorResponse.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Volley delivers the callbacks on the main thread by default, where the progress
            // window is shown and hidden.
            addVolleyRequest(request);

        } catch (Exception ex) {
            Util.LogError(context, ex, "createWebRequest");
            // A failure while setting up the request is reported to the listener at once, because
            // no reply callback will follow.
            webRequestListner.onFailure(context.getString(R.string.unexpected_error));
        }
    }

    /**
     * Builds the note envelope: a session with the fixed database id and fixed user name, then the
     * caller's fragment unchanged, all inside the root element, with no carrier block.
     */
    private StringBuilder createRequestParametersForNote(StringBuilder requestParameter) {

        StringBuilder parameter = null;

        try {

            parameter = new StringBuilder();

            parameter.append("<BeQuick product=\"OSS\">");
            parameter.append("<session>");
            parameter.append("<clec>");
            parameter.append("<id>" + Global.SESSION_DATABASE_ID + "</id>");
            parameter.append("<user>");

            parameter.append("<firstName>Jordan</firstName>");
            parameter.append("<lastName>Rivers</lastName>");

            parameter.append("</user>");
            parameter.append("</clec>");
            parameter.append("</session>");

            parameter.append(requestParameter.toString());

            parameter.append("</BeQuick>");

        } catch (Exception ex) {
            Util.LogError(context, ex, "createRequestParametersForNote");
        }

        return parameter;
    }

    /**
     * Builds the same envelope as the note variant, plus an ilec block naming the carrier saved in
     * preferences, which is "" when none has been saved.
     */
    private StringBuilder createRequestParameters(StringBuilder requestParameter) {

        SharedPreferences oPref = null;
        StringBuilder parameter = null;

        try {
            oPref = context.getSharedPreferences(Global.APP_NAMESPACE, Context.MODE_PRIVATE);
            parameter = new StringBuilder();

            parameter.append("<BeQuick product=\"OSS\">");
            parameter.append("<session>");
            parameter.append("<clec>");
            parameter.append("<id>" + Global.SESSION_DATABASE_ID + "</id>");
            parameter.append("<user>");

            parameter.append("<firstName>Jordan</firstName>");
            parameter.append("<lastName>Rivers</lastName>");

            parameter.append("</user>");
            parameter.append("</clec>");

            parameter.append("<ilec>");
            parameter.append("<name>" + oPref.getString(Global.PREF_CUSTOMER_CARRIER, "") + "</name>");
            parameter.append("</ilec>");

            parameter.append("</session>");

            parameter.append(requestParameter.toString());

            parameter.append("</BeQuick>");

        } catch (Exception ex) {
            Util.LogError(context, ex, "createRequestParameters");
        }

        return parameter;
    }

    public enum REQUESTTYPE {
        /**
         * Each constant's name doubles as the URL suffix and as part of the log tags.
         */
        CustomerProfile, CustomerNote
    }
}
