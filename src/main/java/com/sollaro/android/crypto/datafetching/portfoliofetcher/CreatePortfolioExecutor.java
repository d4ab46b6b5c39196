/*
 * Sends a portfolio-creation GET request through the shared Volley queue and passes the outcome to
 * a caller-supplied consumer. createPortfolio fills a server URL template with the arguments,
 * times the call with a Firebase HTTP metric, and builds headers from StandardRequestHeader run
 * through the inherited processRequestHeader. parseNetworkResponse decides whether the request
 * succeeds or fails. On success the listener runs parsePortfoliotData, which stores the Result
 * error number and a PortfolioPage in instance fields, and those fields are then sent to the
 * consumer. The responseNotified flag is shared by both listeners and allows one callback per
 * instance.
 */
package com.sollaro.android.crypto.datafetching.portfoliofetcher;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.DataFetcher;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CreatePortfolioExecutor extends DataFetcher {

    /**
     * Set by the first callback that reaches a consumer and never cleared in this class. Later
     * requests on the same instance still run and parse, but they reach no consumer.
     */
    protected boolean responseNotified = false;
    /**
     * Holds the last page built from a PortfolioPage element and stays null until one is parsed.
     * It is not cleared between requests, so a later response without that element reports the
     * earlier page.
     */
    private PortfolioPage portfolioPage;
    /**
     * Holds the errorNumber text of the last Result element parsed, or "" when parsing throws. It
     * also starts as "" before any response arrives.
     */
    private String portfolioCreateResult = "";
    private Context context;

    public CreatePortfolioExecutor(Context context) {
        this.context = context;
    }

    /**
     * Callback for createPortfolio. It receives the errorNumber text, which may be "", and the
     * parsed page, which may be null.
     */
    public interface IPortfolioCreateConsumer {

        void portfolioCreateResult(String errorNumber,PortfolioPage page);

    }

    /**
     * Only builds and enqueues the request, then returns before any callback runs. synchronized
     * covers this setup only, not the listeners, which run later on Volley's delivery path.
     */
    public synchronized void createPortfolio(final IPortfolioCreateConsumer portfolioCreateConsumer, String name, String capital, String currencyID, String aggregate) {

        // The URL is the data_server resource followed by the portfolio_create template; the
        // placeholders are filled below.
        String url = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.portfolio_create);

        // The name is URL encoded; the other placeholders get the raw argument. A null argument
        // throws NullPointerException here.
        url = url.replace("__NAME_HOLDER__", Uri.encode(name));
        url = url.replace("__CASH_HOLDER__", capital);
        url = url.replace("__CURRENCY_HOLDER__", currencyID);
        url = url.replace("__AGREGATE_HOLDER__", aggregate);

        // Keyed on the filled URL and started before enqueueing, so the measured time includes
        // queue wait as well as the network call. Only the success listener stops it.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Stopped before parsing, so the recorded time excludes XML work.
                        metric.stop();
                        // Parsing runs before the notified check, so the result and page fields
                        // update even when the callback is suppressed.
                        parsePortfoliotData(response);

                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;
                        // Sends the fields just written by parsePortfoliotData. A body that failed
                        // to parse gives "" and possibly a page from an earlier response.
                        portfolioCreateConsumer.portfolioCreateResult(portfolioCreateResult, portfolioPage);

                    }
                },
                new Response.ErrorListener() {
                    // An expired token, a rejected result or a network failure is logged here,
                    // and the consumer gets the current result and page if not yet notified.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        TTLog.e("Exception", " CreatePortfolioExecutor, No data fetched " + error.toString());
                        if (!responseNotified) {
                            responseNotified = true;
                            portfolioCreateConsumer.portfolioCreateResult(portfolioCreateResult, portfolioPage);
                        }

                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers come from StandardRequestHeader with its flag set to false and then go
                // through the inherited processRequestHeader; Volley calls this method when it
                // performs the request.
                Map<String, String> newHeaders = StandardRequestHeader.getHeaderMap(false, context);

                return processRequestHeader(newHeaders, context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers, "response_header", "CreatePortfolioExecutor");

                // Starts empty, so if decoding fails the checks below run on "".
                String decodedStringData = "";
                try {
                    decodedStringData = new String(response.data, "utf-8");
                } catch (Exception e) {

                }

                // Checked first, so an expired token goes to tokenExpired and reaches the
                // consumer only through the error listener.
                if (Util.isTokenExpired(decodedStringData)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                // Success below needs this to be true.
                boolean isThereAnError = Util.checkResultErrorNumber(decodedStringData);

                // Success needs all three conditions: the X-Android-Response-Source header is
                // present, its value contains "200", and the check above returned true. Any other
                // combination becomes an error and goes to the error listener.
                if (response.headers.containsKey("X-Android-Response-Source") &&
                        response.headers.get("X-Android-Response-Source").contains("200") &&
                        isThereAnError) {
                    // An empty Cache.Entry is attached; because caching is turned off before
                    // enqueueing, nothing is stored.
                    return Response.success(decodedStringData,
                            new Cache.Entry());
                }

                return Response.error(new VolleyError(response));
            }

        };
        // Records the URL length in characters as the payload size, since this GET has no body.
        metric.setRequestPayloadSize(url.length());

        // Every call goes to the network; no cached reply is reused.
        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "CreatePortfolioExecutor");

    }


    /**
     * Copies errorNumber from each Result element into portfolioCreateResult, so the last one
     * wins, and builds portfolioPage from the PortfolioPage element. A body with no Result element
     * leaves the previous value.
     */
    private void parsePortfoliotData(String data) {

        // Exceptions from parser setup, encoding or malformed XML all land in the catch below. SAX
        // callbacks that ran before the failure have already written their fields.
        try {

            //Initialize the SAXParserFactory.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // No DTD validation is performed.
            factory.setValidating(false);

            //Using factory get an instance of SAX parser.
            SAXParser saxParser = factory.newSAXParser();

            //Create a default handler that reads the result and portfolio page attributes
            final DefaultHandler handler = new DefaultHandler() {

                //Do not resolve external entities
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty text, so entity references bring in
                    // nothing from outside the body.
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {

                    // The match ignores case, so <result> also counts. A missing errorNumber
                    // attribute stores "".
                    if (localName.equalsIgnoreCase("Result")) {
                        portfolioCreateResult = Util.getAttributeValue(attributes, "errorNumber", "");

                    }

                    if (localName.equalsIgnoreCase("PortfolioPage")) {
                        String id = Util.getAttributeValue(attributes, "id", "");
                         String dateCreated =  Util.getAttributeValue(attributes, "dateCreated", "");

                        // DateFormat.parse ignores text after the pattern, so a value with
                        // fractional seconds still parses. An absent attribute gives "", which
                        // throws ParseException and leaves the date null.
                        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date dateCrea = null;
                        try {
                            dateCrea = simpleFormat.parse(dateCreated);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                       String name = Util.getAttributeValue(attributes, "name", "");
                       String currencyID = Util.getAttributeValue(attributes, "currencyID",  "");
                        // A missing numeric attribute passes the text "-1" to
                        // Formatters.parseStringToDouble. If that call returned null, doubleValue
                        // would throw and the outer catch would handle it.
                        double capital = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "capital",  "-1")).doubleValue();
                        double realizedGainsLosses = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "realizedGainsLosses", "-1")).doubleValue();
                        double fee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fee", "-1")).doubleValue();
                        double cashAccount = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "cashAccount", "-1")).doubleValue();
                        double fixedFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fixedFee", "-1")).doubleValue();
                        double percFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percFee", "-1")).doubleValue();
                        fee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fee", "-1")).doubleValue();
                         String samePos =  Util.getAttributeValue(attributes, "samePos", "");
                         String calcFid =  Util.getAttributeValue(attributes, "calcFid", "");
                        double cashe  =  Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "cashe", "-1")).doubleValue();
                       String currencyPortfolio =  Util.getAttributeValue(attributes, "currency", "");
                        // The constructor's remaining arguments get zeros, empty strings and an
                        // empty Position list. A second PortfolioPage element would replace this
                        // object.
                        portfolioPage = new PortfolioPage(id, dateCrea, name, currencyID, capital, realizedGainsLosses, fee,
                                cashAccount, fixedFee, percFee, fee, samePos, calcFid, cashe, currencyPortfolio, 0, 0,
                                "", "", "", "", "", "", "", "", "", "", new ArrayList<Position>(), "");
                    }
                }

            };

            //Call Parser on the SAX parser instance created.
            saxParser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name())),
                    handler);

        } catch (Exception e) {

            // Only the result text is reset; portfolioPage keeps whatever was built before the
            // exception.
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            portfolioCreateResult = "";

        }

    }
}
