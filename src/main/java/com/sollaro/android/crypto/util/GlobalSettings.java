/*
 * Holds process-wide state for the signed-in user, the device identifier and a cached User-Agent,
 * and builds the authenticated POST requests the app sends to its server. Both request methods
 * read that state through this class's getters. The DeviceUid header comes from the value
 * readDeviceUID last stored, Lang comes from the locale whitelist, and User-Agent is the string
 * built on first use. The user email is kept apart from the in-memory user, under the storedEMail
 * key of the main preferences file. readDeviceUID has to run before the first request, or
 * DeviceUid goes out empty.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sollaro.android.crypto.model.User;
import com.sollaro.android.crypto.trendingnews.datafetch.HttpResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class GlobalSettings {

    /**
     * Built once by getHttpUserAgent, and the empty string means it is not built yet; any code
     * that assigns this public field changes what later requests send.
     */
    public static String HTTP_USER_AGENT = "";
    /**
     * Stays null until setCurrentUser or setEmptyCurrentUser runs; currentUserExist reports only
     * whether this is non-null.
     */
    private static User currentUser;
    private static String DEVICE_UID = "";
    public static final String REQUEST_TYPE__NO_CACHE = "no-cache";

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setEmptyCurrentUser() {
        currentUser = new User();
    }

    /**
     * Queries ANDROID_ID on every call and caches it. Both this method and getDeviceUID lock on
     * the class, so the value written here is visible to getDeviceUID on any thread.
     */
    public static synchronized String readDeviceUID(Context context) {
        DEVICE_UID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return DEVICE_UID;
    }

    /**
     * Returns the empty string until readDeviceUID has run at least once.
     */
    public static synchronized String getDeviceUID() {

        return DEVICE_UID;
    }

    /**
     * Reduces the locale to one of twelve supported codes and maps any other language to en: an
     * Italian device yields en, and German set for Austria yields de.
     */
    public static String getCurrentLanguageSettingsString(Context context) {

        String language = getCurrentLocaleSettings(context).getLanguage();
        if (language.equals("en") || language.equals("de") || language.equals("hu")
                || language.equals("es") || language.equals("sr")
                || language.equals("pl") || language.equals("ru")
                || language.equalsIgnoreCase("zh") || language.equals("ja") || language.equals("pt") || language.equals("nl") || language.equals("fr")) {

        } else {
            language = "en";
        }

        return language;
    }

    /**
     * Keeps the country only for a supported language: de with country AT gives de_AT, while an
     * unsupported language gives Locale.ENGLISH with no country. This list mirrors the one in
     * getCurrentLanguageSettingsString, so a code added here alone still comes out of that method
     * as en.
     */
    public static Locale getCurrentLocaleSettings(Context context) {


        Locale currentLocale = null;

        String lang = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();

        //unsupported languages fall back to en

        if ( lang.equals("en") || lang.equals("de") || lang.equals("hu")
                || lang.equals("es") || lang.equals("sr")
                || lang.equals("pl") || lang.equals("ru")
                || lang.equalsIgnoreCase("zh") || lang.equals("ja") || lang.equals("pt") || lang.equals("nl") || lang.equals("fr"))

        {
            currentLocale = new Locale(lang, country);
        }
        else {
            currentLocale = Locale.ENGLISH;
        }



        return currentLocale;
    }

    /**
     * Built on the first call and reused afterwards, in the form
     * CryptoMarkets/<name>.<code>/Android/<manufacturer>-<device>-<product>-<model>/<release>/-.
     * If the package lookup fails, the name becomes 0.0 and the code stays empty, which gives
     * CryptoMarkets/0.0./Android/...
     */
    public static String getHttpUserAgent(Context context) {
        if (HTTP_USER_AGENT.equals("")) {
            String versionName = "";
            String versionCode = "";
            try {

                versionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
                versionCode = String.valueOf(context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                TTLog.e("Exception","GlobalSettings getHttpUserAgent  "+e.toString());
                versionName = "0.0";
            }

            HTTP_USER_AGENT = "CryptoMarkets/" + versionName + "."
                    + versionCode + "/" + "Android" +"/"+Build.MANUFACTURER+"-"+Build.DEVICE+"-"+Build.PRODUCT+"-"+Build.MODEL+"/"+Build.VERSION.RELEASE+"/-";
        }

        return HTTP_USER_AGENT;
    }

    /**
     * Sends a form-encoded POST with device, language, GMT time zone, User-Agent and user token
     * headers and 10-second connect and read timeouts, then returns the body stream. Any exception
     * is logged and turns into a null return, including the one raised when the body of a 4xx or
     * 5xx reply is read. Callers must check for null and close the stream they get.
     */
    public static InputStream preparedAuthRequest(String url, Context context, String userToken)
    {
        InputStream response = null;
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(url);

            // The instrumented connection is cast to the HTTPS type only for URLs that start with
            // lowercase https; every other URL uses the plain type.
            if (url.startsWith("https")) {
                urlConnection = (HttpsURLConnection)  FirebasePerfUrlConnection.instrument( requestUrl.openConnection());
            } else {
                urlConnection = (HttpURLConnection)  FirebasePerfUrlConnection.instrument( requestUrl.openConnection());
            }


            TTLog.i("all_crypto_requests",url);
            TTLog.i("all_crypto_requests", " ");


            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("DeviceUid",GlobalSettings.getDeviceUID());
            urlConnection.setRequestProperty("Lang",GlobalSettings.getCurrentLanguageSettingsString(context));
            urlConnection.setRequestProperty("TimeZone", "GMT");
            urlConnection.setRequestProperty("User-Agent", GlobalSettings.getHttpUserAgent(context));

            urlConnection.setRequestProperty("UserToken",userToken);
            urlConnection.addRequestProperty("Cache-Control","no-cache");

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            response = (InputStream) urlConnection.getContent();


        } catch (Exception e) {
            TTLog.e("Exception", "AnonymousLogin.LoginAsyncTask.doInBackground " + e.toString());
        }

        return response;
    }

    /**
     * Sends the same request as preparedAuthRequest, but wraps the body stream with the status
     * code so a caller can tell an error reply from a failure. Null comes back only when an
     * exception is thrown, such as for a malformed URL, a timeout or an unreachable host. For an
     * error status the stream can be null if the server sent no body.
     */
    public static HttpResponse preparedAuthRequestAndGetHttpResponse(String url, Context context, String userToken)
    {
        HttpResponse httpResponse;
        InputStream response = null;
        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        try {
            URL requestUrl = new URL(url);

            if (url.startsWith("https")) {
                urlConnection = (HttpsURLConnection)  FirebasePerfUrlConnection.instrument( requestUrl.openConnection());
            } else {
                urlConnection = (HttpURLConnection)  FirebasePerfUrlConnection.instrument( requestUrl.openConnection());
            }

            TTLog.i("all_crypto_requests",url);
            TTLog.i("all_crypto_requests", " ");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("DeviceUid",GlobalSettings.getDeviceUID());
            urlConnection.setRequestProperty("Lang",GlobalSettings.getCurrentLanguageSettingsString(context));
            urlConnection.setRequestProperty("TimeZone", "GMT");
            urlConnection.setRequestProperty("User-Agent", GlobalSettings.getHttpUserAgent(context));

            urlConnection.setRequestProperty("UserToken",userToken);
            urlConnection.addRequestProperty("Cache-Control","no-cache");

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            // A 4xx or 5xx body comes from the error stream, as getContent throws for it, so the
            // status still reaches the caller.
            responseCode = urlConnection.getResponseCode();
            response = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getErrorStream() : (InputStream) urlConnection.getContent();

            httpResponse = new HttpResponse(response,responseCode);
        } catch (Exception e) {
            TTLog.e("Exception", "AnonymousLogin.LoginAsyncTask.doInBackground " + e.toString());
            httpResponse =  null;
        }

        return httpResponse;
    }

    /**
     * A null argument is ignored, so this cannot clear the user; once a user is set,
     * currentUserExist stays true.
     */
    public static void setCurrentUser(User user) {
        if (user != null) {
            currentUser = user;

        }
    }

    /**
     * Blanks the email, user name and phone number in place but keeps the object, so
     * currentUserExist still returns true. The stored token is deleted through AppConstants
     * whether or not a user was set.
     */
    public static void deleteCurrentUser(Context context) {
        if (currentUser != null) {
            currentUser.email = "";
            currentUser.userName = "";
            currentUser.phoneNumber="";
        }

        AppConstants.deleteUserToken(context);
    }

    public static void saveCurrentUserEmail(Context context, String email) {

        SharedPreferences prefs = context.getSharedPreferences(
                SharedPreferencesKeys.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("storedEMail", email);

        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    public static void deleteCurrentUserEmail(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                SharedPreferencesKeys.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores an empty string instead of removing the key, so getCurrentUserEmail returns the
        // same empty string it gives when nothing was ever saved.
        editor.putString("storedEMail", "");

        editor.commit();
    }

    public static String getCurrentUserEmail(Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences(
                SharedPreferencesKeys.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs.contains("storedEMail")) {

            return prefs.getString("storedEMail","");
        }


        return "";
    }



    public static boolean currentUserExist() {
        if (currentUser == null) {
            return false;
        } else {
            return true;
        }
    }

    public static String getCurrentLanguageCode(Context context)
    {
//		language id parameter for the server:
//				1 if users language is german
//				2 other than german

        if (GlobalSettings.getCurrentLanguageSettingsString(context).equals("de"))
            return "1";
        return "2";
    }
}
