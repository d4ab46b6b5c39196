/*
 * Opens an HTTP or HTTPS connection for a URL, wrapped for Firebase Performance monitoring. It
 * sets the caller's headers plus a Basic Authorization header built from the static username and
 * password. It then returns the response code and the body stream in an HttpResponse. Errors never
 * reach the caller: they are logged and reported as an HttpResponse with null content.
 */
package com.sollaro.android.crypto.trendingnews.datafetch;

import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sollaro.android.crypto.util.TTLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class TrendingHttpDataServer {

    public static String username = "trapi";
    public static String password = "YOUR_PASSWORD";

    /**
     * props must map String to String, since each entry is cast; synchronized only serializes
     * calls on the same instance, and BATMainSearch creates a new instance for each request.
     */
    public synchronized HttpResponse connectAndGetHttpResponse(String urlString, Map props) {
        TTLog.i("all_crypto_requests", "----- Trending news -------------------------------------------------------");
        TTLog.i("all_crypto_requests", urlString);
        HttpURLConnection urlConnection = null;
        int responseCode = -1;

        try {
            URL url = new URL(urlString);

            if ("https".equalsIgnoreCase(url.getProtocol())) {
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            } else {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            }

            String key;
            String value;
            Iterator iterator = props.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                key = (String) entry.getKey();
                value = (String) entry.getValue();
                urlConnection.setRequestProperty(key, value);
                TTLog.i("all_crypto_requests", "   " + key + " : " + value);
            }

            String credentials = username + ":" + password;
            // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
            // would corrupt the request.
            String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
            // The credentials themselves are not written to the log
            TTLog.i("all_crypto_requests", "   Authorization : Basic ***");
            TTLog.i("all_crypto_requests", " ");

            urlConnection.setUseCaches(true);
            // Connecting and reading are each limited to 10 seconds; a timeout lands in the catch
            // below.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();
            // On success the connection is left open so the caller can read the returned stream.
            InputStream content = (InputStream) urlConnection.getContent();
            return new HttpResponse(content, responseCode);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " connectAndGetHttpResponse " + e.toString());
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // responseCode is still -1 if the failure came before the server answered; otherwise
            // it holds the real code, as when reading the body of an error status throws.
            return new HttpResponse(null, responseCode);
        }
    }

    /**
     * Builds the same Authorization header as connectAndGetHttpResponse in a new map, for callers
     * that set their headers themselves.
     */
    public static Map getBasicAuthenticationMap() {
        Map map = new HashMap();

        String credentials = username + ":" + password;
        String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        map.put("Authorization", basicAuth);

        return map;
    }
}
