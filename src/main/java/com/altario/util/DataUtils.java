/*
 * Static helpers built around one Context stored by setContext. Most methods read or write
 * SharedPreferences files ("user.preferences", "authorization.token.preferences", "service.urls",
 * "notification.preference" and "app.preferences") through getContext(), so setContext must run
 * before any of them or they throw NullPointerException. The other helpers cover string work
 * (escaping, truncation, URL encoding, CDATA and placeholder stripping, loose number parsing),
 * package queries (version, debug signature), the advertising id, timers and logging.
 * clearPreferences wipes the user, token and service URL files but keeps the notification and app
 * files.
 */
package com.altario.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

import javax.security.auth.x500.X500Principal;

public class DataUtils {
    /**
     * Subject of the certificate the Android SDK makes for debug builds; hasDebugSignature
     * compares each signing certificate's subject with it.
     */
    private final static X500Principal debugCertPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Cached by getVersionName after the first successful lookup; while lookups fail it stays null
     * and the lookup is retried on the next call.
     */
    private static String versionName;
    /**
     * Overwritten on each successful getVersionCode call; a failed lookup returns the last stored
     * value, or 0 if none ever succeeded.
     */
    private static int versionCode;
    /**
     * Set by setContext and read by every preference, package and advertising-id method here.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * The position counts from this method's own frame minus one (2 = the method that called this
     * one), so it holds whether or not the runtime puts a VM frame above Thread.getStackTrace. Too
     * large a position throws ArrayIndexOutOfBoundsException.
     */
    public static String getCallerMethodName(int position) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int self = 0;
        while (!stackTraceElements[self].getMethodName().equals("getCallerMethodName")) {
            self++;
        }
        return stackTraceElements[self + position - 1].getMethodName();
    }

    /**
     * Escapes every occurrence of ch: a single quote is doubled and a double quote gets a
     * backslash in front. Each time, start moves past both the inserted character and the
     * original, so each occurrence is handled once, e.g. "it's" finds the quote at index 2,
     * becomes "it''s", and the search resumes at index 4.
     */
    public static String escapeChar(String data, char ch) {
        int start = 0;
        StringBuilder sb = new StringBuilder(data);

        while (sb.indexOf(Character.toString(ch), start) > -1) {
            int index = sb.indexOf(Character.toString(ch), start);
            switch (ch) {
                case '\'':
                    sb.insert(index, '\'');
                    start = index + 2;
                    break;
                case '"':
                    sb.insert(index, '\\');
                    start = index + 2;
                    break;
                case '&':
                    sb.insert(index + 1, "amp");
                    start = index + 3;
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Cuts to the first limit characters, so ("abcdef", 3) gives "abc"; null and shorter strings
     * come back unchanged.
     */
    public static String truncate(String value, int limit) {
        if (value != null && value.length() > limit) {
            return value.substring(0, limit);
        }
        return value;
    }

    /**
     * Keeps the text before the first occurrence of limit, so ("name?id=1", "?") gives "name"; a
     * null value, or a limit that is not found, returns value unchanged.
     */
    public static String truncateBefore(String value, String limit) {
        if (value != null) {
            StringBuilder sb = new StringBuilder(value);
            if (sb.indexOf(limit, 0) != -1) {
                return truncate(value, sb.indexOf(limit, 0));
            }
        }
        return value;
    }

    /**
     * Returns a calendar in the default time zone and locale, set to the same instant as d.
     */
    public static GregorianCalendar toCalendar(Date d) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        return gc;
    }

    public static void setContext(Context cxt) {
        context = cxt;
    }

    /**
     * Logs under the tag "TAG" in pieces of at most 7000 characters, recursing on the remainder: a
     * 15000-character message gives pieces of 7000, 7000 and 1000.
     */
    public static void logLongMessage(String msg) {
        if (msg.length() > 7000) {
            Log.d("TAG", msg.substring(0, 7000));
            logLongMessage(msg.substring(7000));
        } else {
            Log.d("TAG", msg);
        }
    }

    /**
     * cancel stops future runs, and purge drops the cancelled tasks from the timer's queue; a null
     * timer is ignored.
     */
    public static void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Stored as "notification.key" in "notification.preference"; isNotificationEnabled reads it
     * and defaults to false.
     */
    public static void setNotificationEnabled(boolean enabled) {
        SharedPreferences sp = getContext().getSharedPreferences("notification.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("notification.key", enabled);
        spe.apply();
    }

    /**
     * Null and empty lists both give false.
     */
    public static boolean isNotEmpty(List list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Reads Build.VERSION.SDK_INT by reflection; for a static field, getInt ignores its argument.
     * If the lookup throws, 3 is returned.
     */
    public static int getSdkVersion() {
        try {
            Field f = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
            return f.getInt(f);
        } catch (Exception ignored) {
        }
        return 3;
    }

    /**
     * Appends "/" only when it is missing, so "a/b" becomes "a/b/" and "a/b/" is unchanged; null
     * stays null.
     */
    public static String ensureTrailingSlash(String u) {
        if (u != null) {
            if (!u.endsWith("/")) {
                return u + "/";
            }
            return u;
        }
        return null;
    }

    /**
     * apply updates memory at once and writes to disk in the background; putUserPreferenceSync
     * does the same write with a blocking commit.
     */
    public static void putUserPreference(String value, String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Removes every "<![CDATA[" and "]]>" marker wherever it appears, not only at the ends; a null
     * s throws.
     */
    public static String stripCdata(String s) {
        if (s.contains("<![CDATA[")) {
            s = s.replace("<![CDATA[", "");
        }
        if (s.contains("]]>")) {
            s = s.replace("]]>", "");
        }
        return s;
    }

    /**
     * Whitespace-only strings count as blank, so " \t" is blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().equals("");
    }

    public static void putUserPreferenceAsync(String value, String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns true as soon as one signing certificate's subject equals debugCertPrincipal. If the
     * package lookup or certificate parsing fails, the stack trace is printed and the result so
     * far is returned.
     */
    public static boolean hasDebugSignature() {
        boolean result = false;
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                byte[] signatureBytes = signature.toByteArray();

                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signatureBytes));
                result = x509Cert.getSubjectX500Principal().equals(debugCertPrincipal);
                if (result) {
                    return result;
                }
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks Play services for the advertising id; when that call throws one of the caught
     * exceptions, adInfo stays null and the device's ANDROID_ID setting is returned instead.
     */
    public static String getAdvertisingId() {

        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        // check if adInfo is null
        if (adInfo == null) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // if we get adinfo, we get the id
        return adInfo.getId();

    }

    /**
     * commit blocks until the write is on disk, unlike the apply used by putUserPreference.
     */
    public static void putUserPreferenceSync(String value, String key) {
        getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Reads the installed package's version code on every call; on failure the previously stored
     * versionCode is returned.
     */
    public static int getVersionCode() {
        PackageManager manager = getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; replacing those with "%20" gives
     * path-style encoding. A literal "+" is already "%2B" at that point, so "a b+c" becomes
     * "a%20b%2Bc". If the encoding step throws, str is returned unencoded.
     */
    public static String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
            str = str.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Looks up the version name only while the cache is empty, though the PackageManager is
     * fetched on every call.
     */
    public static String getVersionName() {
        PackageManager manager = getContext().getPackageManager();
        if (versionName == null) {
            try {
                PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
                versionName = info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * On failure the input is returned as it was; "+" decodes to a space and "%20" also decodes to
     * a space, so urlEncode output round-trips.
     */
    public static String urlDecode(String str) {
        try {
            str = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Reads a URL from "service.urls" and removes every double quote, so a stored "\"abc\"" gives
     * abc; a missing, empty or whitespace-only value gives null.
     */
    public static String getServiceUrl(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("service.urls", Context.MODE_PRIVATE);
        String url = prefs.getString(key, null);
        if (!isBlank(url)) {
            url = url.replace("\"", "");
        } else {
            url = null;
        }
        return url;
    }

    /**
     * Empties the user and authorization token files, then the service URLs through
     * clearServiceUrls, with each change applied asynchronously; the notification and app
     * preference files are kept.
     */
    public static void clearPreferences() {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        prefs = getContext().getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.clear();
        editor.apply();

        clearServiceUrls();
    }

    /**
     * Tokens have their own file, which clearPreferences empties; returns null when key is absent.
     */
    public static String getAuthorizationToken(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public static void clearServiceUrls() {
        SharedPreferences prefs = getContext().getSharedPreferences("service.urls", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Deletes each {...} group, matching up to the nearest "}", so "a{x}b{y}c" becomes "abc"; a
     * null input throws.
     */
    public static String removePlaceholders(String fix) {
        return fix.replaceAll("\\{(.*?)\\}", "");
    }

    /**
     * Kept with the service URLs, under "content".
     */
    public static void setContentServiceUrl(String url) {
        getContext().getSharedPreferences("service.urls", Context.MODE_PRIVATE).edit().putString("content", url).apply();
    }

    /**
     * Kept in the application-level "app.preferences" file, which clearPreferences does not touch.
     */
    public static void setSignInAlertDone(boolean done) {
        getAppPreferences().edit().putBoolean("SignInAlertShown", done).apply();
    }

    public static boolean isNotificationEnabled() {
        return getContext().getSharedPreferences("notification.preference", Context.MODE_PRIVATE)
                .getBoolean("notification.key", false);
    }

    /**
     * Returns "" rather than null when setProximityStoreId has not stored an id.
     */
    public static String getProximityStoreId(){
        SharedPreferences sharedPref = getContext().getSharedPreferences("notification.preference", Context.MODE_PRIVATE);
        return sharedPref.getString("proximity.store.id.key", "");
    }

    /**
     * getUserPreference, getUserPreferenceString, getUserPreferenceText and getUserPreferenceRaw
     * each return the string stored under key in "user.preferences", or null when it is absent.
     */
    public static String getUserPreference(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Uses the application context, so the same file is opened whichever context was passed to
     * setContext.
     */
    public static SharedPreferences getAppPreferences() {
        return getContext().getApplicationContext().getSharedPreferences("app.preferences", Context.MODE_PRIVATE);
    }

    public static String getUserPreferenceString(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public static String getUserPreferenceText(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public static String getUserPreferenceRaw(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Returns -1 for anything that is not a plain integer, including null, so a parsed "-1" looks
     * the same as a failure.
     */
    public static int parseIntOrDefault(String number) {
        int res = -1;
        try {
            res = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Drops every character except digits and dots before parsing: "$1,234.50" becomes "1234.50",
     * which gives 1234.5. A minus sign is dropped too, so "-3" gives 3. A result with no digits,
     * or with two dots, throws NumberFormatException.
     */
    public static float parseFloatLoose(String number) {
        String number2 = number.replaceAll("[^0-9.]", "");
        return Float.parseFloat(number2);
    }

    /**
     * Written to "notification.preference", the same file as the notification switch, so
     * clearPreferences leaves it in place.
     */
    public static void setProximityStoreId(String storeId){
        SharedPreferences sharedPref = getContext().getSharedPreferences("notification.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("proximity.store.id.key", storeId);
        editor.apply();
    }
}
