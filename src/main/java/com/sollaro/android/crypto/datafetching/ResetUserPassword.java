/*
 * Sends a password-reset GET request to the auth server and reports the server's result code back
 * to a requester. resetUserPassword builds the URL and queues a Volley request. The success
 * listener strips a three-character prefix from the body and parses the XML, storing the Result
 * element's errorNumber in parsingResult, then passes that string on. Both listeners share
 * responseNotified, so the requester hears at most once per instance.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.login.IResetPasswordRequester;
import com.sollaro.android.crypto.util.TTLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResetUserPassword {
    private IResetPasswordRequester resetPasswordRequester;
    private Context context;
    /**
     * Holds the last parsed errorNumber; it stays "" until a response with a Result element has
     * been parsed, and it is also what the error listener reports.
     */
    private String parsingResult = "";
    /**
     * Set by whichever listener runs first; any later callback on the same instance returns
     * without notifying again.
     */
    protected boolean responseNotified = false;

    public ResetUserPassword(Context context, IResetPasswordRequester resetPasswordRequester) {
        this.context = context;
        this.resetPasswordRequester = resetPasswordRequester;
    }

    /**
     * Composes the URL for resetting the user password, sends a GET request, parses the result and passes it to the requester
     *
     * @param passwordParams parameters for the URL request
     */
    public void resetUserPassword(String passwordParams) {
        final String auth_server_url = context.getString(R.string.auth_server);
        // The full URL is the auth_server resource followed by the reset path resource.
        // passwordParams is appended exactly as given, so it must already carry any query
        // separators and encoding.
        String passwordUrl = auth_server_url + context.getString(R.string.reset_user_password_url);

        //Parameters of the request
        passwordUrl += passwordParams;

        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(passwordUrl, "GET");
        metric.start();

        StringRequest sr = new StringRequest(Request.Method.GET, passwordUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        metric.stop();
                        final int BOM_LENGTH = 3;
                        // Drops the first three characters, treated as a byte order mark. The body
                        // must be at least three characters long, or substring throws.
                        final String resultString = response.substring(BOM_LENGTH, response.length());
                        // Parsing runs before the notified check, so parsingResult is refreshed
                        // even when no notification follows.
                        parseResetXMLresult(resultString);
                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;

                        if (resetPasswordRequester != null) {
                            resetPasswordRequester.showResult(parsingResult);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is logged and the requester gets the current result.
                        TTLog.e("Exception", "ResetUserPassword resetUserPassword " + error.toString());
                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;
                        if (resetPasswordRequester != null) {
                            // Reports parsingResult as it stands, which is "" unless an earlier
                            // response on this instance set it.
                            resetPasswordRequester.showResult(parsingResult);
                        }
                    }
                }
        );
        metric.setRequestPayloadSize(passwordUrl.length());
        // Caching is off, so each reset goes to the network instead of being answered from a
        // stored Volley response.
        sr.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(sr, "resetUserPassword");
    }

    private void parseResetXMLresult(String resultMessage) {
        try {
            SAXParserFactory fact = SAXParserFactory.newInstance();
            fact.setValidating(false);
            SAXParser saxParser = fact.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Only the errorNumber attribute of a Result element is read, with the name
                    // matched case-insensitively; a later Result element overwrites an earlier
                    // one.
                    if (localName.equalsIgnoreCase("Result"))
                        parsingResult = getAttributeValue(attributes, "errorNumber", "");
                }
            };
            InputStream inputStream = new ByteArrayInputStream(resultMessage.getBytes(StandardCharsets.UTF_8.name()));
            saxParser.parse(inputStream, handler);
        } catch (Exception e) {
            String err = e.toString();
            TTLog.e("Exception", getClass().getName() + " parseResetXMLresult  " + err);
        }
    }

    /**
     * Returns defaultValue when the attribute is absent; for example, a Result element without
     * errorNumber yields "".
     */
    public static String getAttributeValue(Attributes attr, String attrName, String defaultValue) {
        String value = attr.getValue(attrName);
        if (value != null)
            return value;
        return defaultValue;
    }
}
