/*
 * Static helpers shared across the app: blank-string checks, phone and SIM reads, the current date
 * and time in the default time zone, date reshaping and day arithmetic, error logging appended to
 * a text file, a network check and a parser that flags a low balance from a reply message. Most
 * methods catch every exception and fall back to a default, such as an empty string, zero, false
 * or the input unchanged, so callers do not receive a throw. The phone, network and balance
 * helpers send failures through LogError. LogError formats the first stack frame and hands the
 * text to WriteLog, which stamps each entry with GetTime and GetDate.
 */
package com.braranex.mybalance.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no state, so callers never need an instance.
 */
public final class Util {

    /**
     * Blank means null, empty, whitespace-only, or any string whose trimmed text contains the
     * lower-case word null anywhere, e.g. " null " or "nullable". "NULL" is not matched because
     * contains is case-sensitive; the null test comes first so the later calls never see null.
     */
    public static boolean IsNull(String input) {
        return (input == null || input.equalsIgnoreCase("") || input.trim().length() == 0 || input.trim().contains("null"));
    }

    /**
     * Turns every blank form that IsNull recognises into a real null and passes other input
     * through untouched.
     */
    public static String IsNullSetNull(String input) {
        return IsNull(input) ? null : input;
    }

    /**
     * Blank input gives ""; anything else comes back upper-cased in the default locale, e.g.
     * "ab12" becomes "AB12", so the case change happens only on the non-blank path.
     */
    public static String IsNullSetEmpty(String input) {
        return IsNull(input) ? "" : input.toUpperCase();
    }

    public static String GetPhoneNumber(Context context) {
        String mPhoneNumber = "";
        TelephonyManager mTelephonyMgr;
        try {
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The line-1 number goes through IsNullSetEmpty, so a missing number gives "" and a
            // present one is upper-cased; any exception thrown while reading is logged and also
            // gives "".
            mPhoneNumber = IsNullSetEmpty(mTelephonyMgr.getLine1Number());
            return mPhoneNumber;
        } catch (Exception ex) {
            LogError(context, ex, "GetPhoneNumber");
            return "";
        }
    }

    public static String GetSimSerialNumber(Context context) {
        String mSimNumber = "";
        TelephonyManager mTelephonyMgr;
        try {
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Follows the same pattern as GetPhoneNumber for the SIM serial: a blank or failing
            // read gives "", and a non-blank serial comes back upper-cased.
            mSimNumber = IsNullSetEmpty(mTelephonyMgr.getSimSerialNumber());
            return mSimNumber;
        } catch (Exception ex) {
            LogError(context, ex, "GetSimSerialNumber");
            return "";
        }
    }

    // Current date and time
    public static String GetDate() {
        String date = "";
        Calendar cal;
        java.sql.Date curDate;
        SimpleDateFormat CurDateFormat;
        try {
            // Prints a zero-padded two-digit month and day and a four-digit year, e.g. month 3 and
            // day 7 start the text with 03/07/.
            CurDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            cal = Calendar.getInstance();
            cal.setTimeZone(java.util.TimeZone.getDefault());
            // The java.sql.Date wrapper carries the same millisecond value, so formatting its
            // getTime gives the current moment; the formatter applies the default time zone
            // itself.
            curDate = new java.sql.Date(cal.getTimeInMillis());
            date = CurDateFormat.format(curDate.getTime());
            return date;
        } catch (Exception ex) {
            // Any failure returns "".
            return date;
        }
    }

    public static String GetTime() {
        String time = "";
        Calendar cal;
        java.sql.Date curDate;
        SimpleDateFormat CurDateFormat;
        try {
            // Uses a 12-hour clock with no leading zero on the hour and an AM/PM marker, e.g. hour
            // 14 and minute 5 print as 2:05 PM; the marker text follows the default locale.
            CurDateFormat = new SimpleDateFormat("h:mm a");
            cal = Calendar.getInstance();
            cal.setTimeZone(java.util.TimeZone.getDefault());
            curDate = new java.sql.Date(cal.getTimeInMillis());
            time = CurDateFormat.format(curDate.getTime());
            return time;
        } catch (Exception ex) {
            return time;
        }
    }

    /**
     * Turns dash-separated year-month-day text into slash-separated month/day/year by moving the
     * first part to the end, e.g. parts A-B-C become B/C/A. The parts are neither checked nor
     * padded. Blank input, input without a dash, or input that splits into anything but three
     * parts comes back as given.
     */
    public static String GetParseDate(String date) {
        String dateAfterParse = date;
        try {
            if (!IsNull(dateAfterParse) && dateAfterParse.contains("-")) {
                String[] dateParts = dateAfterParse.split("-");
                if (dateParts != null && dateParts.length == 3) {
                    dateAfterParse = dateParts[1] + "/" + dateParts[2] + "/" + dateParts[0];
                }
            }
        } catch (Exception e) {
        }
        return dateAfterParse;
    }

    /**
     * Parses MM/dd/yyyy text, lets Calendar add the days and roll months and years as needed (a
     * negative count goes back), then reformats with padding. Blank input, input without a slash,
     * zero days or a parse failure return the input unchanged. The formatter is lenient by
     * default, so a month of 13 rolls into the next year instead of failing.
     */
    public static String GetAddorSubtractDate(String date, int days) {
        String dateAfterParse = date;
        try {
            if (!IsNull(dateAfterParse) && dateAfterParse.contains("/") && days != 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                java.util.Date d1 = dateFormat.parse(dateAfterParse);
                Calendar c = Calendar.getInstance();
                c.setTime(d1);
                c.add(Calendar.DATE, days);
                dateAfterParse = dateFormat.format(c.getTime());
            }
        } catch (Exception ex) {
        }

        return dateAfterParse;
    }

    public static Integer GetTimeInHours() {
        int time = 0;
        Calendar cal;
        java.sql.Date curDate;
        SimpleDateFormat CurDateFormat;
        try {
            // The H pattern gives the hour of the day from 0 to 23, which is parsed back to an
            // int. A failure also returns 0, so the caller cannot tell the midnight hour from an
            // error.
            CurDateFormat = new SimpleDateFormat("H");
            cal = Calendar.getInstance();
            cal.setTimeZone(java.util.TimeZone.getDefault());
            curDate = new java.sql.Date(cal.getTimeInMillis());
            String timeInHours = CurDateFormat.format(curDate.getTime());
            time = Integer.valueOf(timeInHours);
        } catch (Exception ex) {
        }

        return time;
    }

    public static void LogError(Context con, Exception ex, String msg) {
        // These local flags fix the behaviour: the file log is always written and the toast is
        // never shown.
        boolean AllowToast = false, AllowDebug = true;
        String ErrorRes = "";
        try {
            if (AllowDebug) {
                if (ex != null) {
                    String FileName = IsNullSetNull(ex.getStackTrace()[0].getFileName());
                    String FullClassName = IsNullSetNull(ex.getStackTrace()[0].getClassName());
                    // The simple class name is the text after the last dot, e.g. "a.b.C" gives
                    // "C", and the next line strips ".C" to leave the namespace "a.b".
                    String ClassName = IsNullSetNull(FullClassName.substring(FullClassName.lastIndexOf(".") + 1));
                    String NamespaceName = IsNullSetNull(FullClassName.replace(("." + ClassName), ""));
                    String MethodName = IsNullSetNull(ex.getStackTrace()[0].getMethodName());
                    // A null message stays null and is printed as the text null in the report
                    // through string concatenation.
                    String Error = IsNullSetNull(ex.getMessage());
                    int LineNumber = ex.getStackTrace()[0].getLineNumber();
                    // Line numbers that are unknown come back negative and are clamped to 0.
                    LineNumber = LineNumber < 0 ? 0 : LineNumber;
                    // The report puts the file, namespace, class, method, line and message on
                    // tagged lines, with the caller's msg last; a null ex leaves it "", so only a
                    // time-stamped empty entry is written.
                    ErrorRes = "[F] " + FileName + "\n" + "[N] " + NamespaceName + "\n" + "[C] " + ClassName + "\n" + "[M] " + MethodName + "\n" + "[L] " + LineNumber + "\n" + "[E] " + Error + "\n" + msg;
                }
                if (AllowToast) {
                    Toast.makeText(con, ErrorRes, Toast.LENGTH_LONG).show();
                }
                WriteLog(ErrorRes);
            }
        } catch (Exception exx) {
            // Any failure while building the report, such as an empty stack trace, goes to logcat
            // instead of the file.
            android.util.Log.e("Error in LogError", exx.getMessage());
        }

    }

    /**
     * Appends one entry per call to Log.txt in Android/data/<namespace> under the external storage
     * root, creating the folder and file when they are absent. Append mode keeps earlier entries.
     * Each entry is the time, date and a colon, a newline, the data, "\n\r" and the platform line
     * separator. Errors only print a stack trace, so logging never throws to callers.
     */
    public static void WriteLog(String data) {
        try {
            File oFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + Global.APP_NAMESPACE);
            if (!oFolder.exists()) {
                oFolder.mkdir();
            }
            File oFile = new File(oFolder, "Log.txt");
            if (!oFile.exists()) {
                oFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(oFile, true);
            try {
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.append(GetTime() + " " + GetDate() + ":" + "\n" + data + "\n\r");
                String separator = System.getProperty("line.separator");
                osw.append(separator);
                osw.flush();
                osw.close();
                fos.flush();
            } finally {
                // Closed even when writing fails.
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only for a connected Wi-Fi or mobile network; other network types, one still connecting,
     * no network or any failure give false.
     */
    public static boolean IsInternetEnabled(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // connected to the internet
                return activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            }
        } catch (Exception ex) {
            LogError(context, ex, "IsInternetEnabled");
        }
        return false;
    }

    /**
     * Only messages that start with the fixed phrase are parsed. Line breaks become spaces and the
     * text is split on single spaces; the word before "Minutes" and the word before "MBs" are read
     * as numbers. Both default to 101, so a missing figure never counts as low. E.g. "... 250
     * Minutes 80 MBs" gives 250 and 80, and 80 < 101 returns true.
     */
    public static boolean IsBalanceLow(Context context, String msg) {
        int balMinutes = 101, balMBs = 101;
        String minutesBal;
        String mBsBal;
        String[] sptMsg;
        try {
            if (!IsNull(msg) && msg.startsWith("My Balance Remaining")) {
                msg = msg.replace("\n", " ");
                sptMsg = msg.split(" ");
                if (sptMsg != null && sptMsg.length > 0) {
                    for (int i = 0; i < sptMsg.length; i++) {
                        if (sptMsg[i].equalsIgnoreCase("Minutes")) {
                            // The message always starts with the fixed phrase, so a keyword can
                            // never be the first token and i - 1 stays in range. With a double
                            // space the previous token is "", which IsNull skips.
                            minutesBal = sptMsg[i - 1];
                            if (!IsNull(minutesBal)) {
                                // A non-numeric figure such as "1,000" throws
                                // NumberFormatException, which is logged, and the result is false.
                                balMinutes = Integer.valueOf(minutesBal);
                            }
                        } else if (sptMsg[i].equalsIgnoreCase("MBs")) {
                            mBsBal = sptMsg[i - 1];
                            if (!IsNull(mBsBal)) {
                                balMBs = Integer.valueOf(mBsBal);
                            }
                            // Scanning ends at the first data balance entry
                            break;
                        }
                    }
                    if (balMinutes < 101 || balMBs < 101) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Util.LogError(context, ex, "IsBalanceLow");
        }
        return false;
    }

    /**
     * Compiles a new pattern on each call. It accepts M/D/yyyy with optional leading zeros, months
     * 1-12 and days 1-31 without a per-month check, so 2/31 followed by any four-digit year
     * matches.
     */
    public static Pattern DateRegex() {
        return Pattern.compile("^(0?[1-9]|1[0-2])/(0?[1-9]|1[0-9]|2[0-9]|3[01])/\\d{4}$");
    }

}
