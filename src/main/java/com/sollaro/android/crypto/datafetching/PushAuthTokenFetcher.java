/*
 * Fetches a push authentication token with a blocking HTTPS GET and returns the text found in the
 * response's SecurityToken element. getPushToken opens a Firebase-instrumented connection, sets
 * device, language, time zone, user agent and user token headers, then passes the body to
 * parsePushToken. The SAX handler in parsePushToken writes into the content field, which is how
 * the two methods hand over the result. getPushToken returns that text, or "" when any exception
 * escapes.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.TTLog;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches push authentication token.
 */
public class PushAuthTokenFetcher {

    /**
     * An instance field reset at a SecurityToken start tag and on a parse error. If no such tag
     * appears, a reused instance returns earlier text plus the new text.
     */
    private StringBuffer content = new StringBuffer();

    /**
     * Runs on the calling thread and blocks on network I/O. Android throws
     * NetworkOnMainThreadException if it runs on the main thread, and that exception is caught
     * here, so the call returns "".
     */
    public String getPushToken(Context context) {
        HttpsURLConnection conn = null;
        try {
            String url_string = context.getString(R.string.data_server) + context.getString(R.string.push_authentication_server_url);
            URL url = new URL(url_string);
            HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url_string, FirebasePerformance.HttpMethod.GET);
            metric.start();

            TTLog.i("all_crypto_requests", "----- Push Auth Token --------------------------------------------------");
            TTLog.i("all_crypto_requests", url_string);
            TTLog.i("all_crypto_requests", " ");
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestProperty("DeviceUid", AppConstants.getDeviceUID(context));
            conn.setRequestProperty("Lang", AppConstants.getLanguage(context));
            // The time zone header is fixed to GMT rather than taken from the device.
            conn.setRequestProperty("TimeZone", "GMT");
            conn.setRequestProperty("User-Agent", AppConstants.getUserAgent(context));
            conn.setRequestProperty("UserToken", AppConstants.getRequestToken(context));
            conn.connect();
            int responseCode = conn.getResponseCode();
            // The code is recorded for the metric but not checked here. For a status of 400 or
            // above, HttpURLConnection throws when the body is read, so the method returns "".
            metric.setHttpResponseCode(responseCode);

            InputStream is = (InputStream) conn.getContent();
            // Parse errors are caught inside parsePushToken, which clears the collected text, so a
            // failed parse returns "".
            try {
                parsePushToken(is);
            } finally {
                is.close();
            }
            // The metric is stopped only on this path; an exception returns before reaching it.
            metric.stop();
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Control characters have been removed from the text, but it is not otherwise trimmed.
        return content.toString();
    }

    /**
     * @param inputStream
     *            input object
     */
    private void parsePushToken(InputStream inputStream) {
        SAXParserFactory factory = null;
        SAXParser parser = null;
        try {
            factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // External entities are never loaded
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (localName.equalsIgnoreCase("SecurityToken")) {
                        content = new StringBuffer();
                    }
                }

                @Override
                public synchronized void characters(char ch[], int start, int length) {
                    // Control characters are dropped and everything else is kept, spaces included.
                    // The handler does not stop at the closing tag, so text after it is appended
                    // too. For example, "<R><SecurityToken>ab\ncd</SecurityToken>\n</R>" yields
                    // "abcd", because both newlines are control characters.
                    for (int i = start; i < start + length; i++) {
                        if (!Character.isISOControl(ch[i])) {
                            content.append(ch[i]);
                        }
                    }
                }
            };
            parser.parse(inputStream, handler);
        } catch (Exception e) {
            TTLog.e("Exception", "XMLParseSymbolsList  parseSymbolsXMLresult   " + e.toString());
            content = new StringBuffer();
        }
    }
}
