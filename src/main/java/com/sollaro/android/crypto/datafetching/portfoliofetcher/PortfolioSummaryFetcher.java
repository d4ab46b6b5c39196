/*
 * Fetches the user's portfolio page summaries from the data server with a Volley GET, parses the
 * XML reply with SAX into PortfolioPageSummary objects, and publishes them to the shared
 * DataConfiguration list before giving a consumer the server's result error number.
 * getPortfolioSummary builds and queues the request, and parseNetworkResponse decides whether the
 * reply counts as success. On success, onResponse runs parsePortfolioData, which fills
 * portfolioPages and portfolioSummaryResult, the instance fields shared between the parser
 * callbacks and the listener. A reply routed to the error listener is only logged, so the consumer
 * hears nothing in that case.
 */
package com.sollaro.android.crypto.datafetching.portfoliofetcher;

import android.content.Context;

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
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.DataFetcher;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPageSummary;
import com.sollaro.android.crypto.portfolio.PortfolioSymbolUtility;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PortfolioSummaryFetcher extends DataFetcher {

	/**
	 * Set by the first delivered response and never reset, so one instance notifies its consumer
	 * at most once; later responses are still parsed but not published.
	 */
	protected boolean responseNotified    = false;
	private Context   context;
	/**
	 * Holds the errorNumber attribute of the last Result element parsed; reset to empty text when
	 * parsing throws.
	 */
	private String    portfolioSummaryResult = "";

	/**
	 * Parsed pages accumulate here; the list is emptied only in the constructor, so every parse
	 * appends to whatever earlier parses on this instance left.
	 */
	private ArrayList<PortfolioPageSummary> portfolioPages;

	public interface IPortfolioSummaryConsumer {
		void portfolioSummaryResult(String result);
	}

	public PortfolioSummaryFetcher(Context context) {
		this.context = context;
		portfolioPages = new ArrayList<>();
		portfolioPages.clear();
	}

	/**
	 * Requests the portfolio summary from the data server and notifies the consumer with the result's error number.
	 *
	 * @param consumer the <tt>IPortfolioSummaryConsumer</tt> implementation that wants to be notified about the response
	 */
	public synchronized void getPortfolioSummary(final IPortfolioSummaryConsumer consumer) {

		// The URL is the data server base followed by the summary path, both from string
		// resources; the same string also keys the performance metric.
		final String urlString = context.getResources().getString(R.string.data_server) + context.getResources()
				.getString(R.string.portfolio_summary);
		final HttpMetric myHttpMetric = FirebasePerformance.getInstance().newHttpMetric(urlString,
				FirebasePerformance.HttpMethod.GET);
		// Timing starts before queuing, so the recorded span covers queue wait, network and
		// parseNetworkResponse up to delivery in onResponse.
		myHttpMetric.start();
		StringRequest request = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
			@Override public void onResponse(String response) {
				myHttpMetric.stop();
				// Parsing happens before the notified check, so a repeated delivery still appends
				// its pages to portfolioPages even though it returns early below.
				parsePortfolioData(response);
				if (responseNotified) {
					return;
				}
				responseNotified = true;
				// The shared list is cleared and refilled with the pages reordered by
				// PortfolioSymbolUtility before the consumer is called, so the consumer sees the
				// new list in DataConfiguration.
				DataConfiguration.getInstance().portfolioSummaryList.clear();
				DataConfiguration.getInstance().portfolioSummaryList.addAll(PortfolioSymbolUtility.getReorderedPortfolio(portfolioPages, context));
				consumer.portfolioSummaryResult(portfolioSummaryResult);
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError volleyError) {
				// Error replies, including those produced by parseNetworkResponse below, are only
				// logged here: responseNotified stays false and the consumer is never called.
				TTLog.e("Exception", " PortfolioSummaryFetcher, No data fetched " + volleyError.toString());
			}
		}) {
			@Override public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers are rebuilt for each send from the standard header map and passed
				// through the inherited processRequestHeader.
				return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
			}

			// Runs on the raw reply before delivery and decides whether Volley hands it to the
			// success listener or the error listener.
			@Override protected Response<String> parseNetworkResponse(NetworkResponse response) {

				Util.debugHeaderMap(response.headers, "response_header", "PortfolioSummaryFetcher");

				String receivedXml = "";
				try {
					// If decoding fails, receivedXml stays empty and the checks below see an empty
					// body.
					receivedXml = new String(response.data, "utf-8");
				} catch (Exception e) {
					// Empty try/catch
				}

				// An expired token is reported through the inherited tokenExpired and the reply
				// becomes an error, so neither parsing nor consumer notification follows.
				if(Util.isTokenExpired(receivedXml)) {
					tokenExpired(context);

					return Response.error(new VolleyError(response));
				}

				boolean isResultOk = Util.checkResultErrorNumber(receivedXml);

				// Success needs all three conditions: the X-Android-Response-Source header is
				// present, its value contains 200, and the body's result error number passes the
				// Util check. For example, a body with a failing error number yields an error even
				// on a 200 reply.
				if (response.headers.containsKey("X-Android-Response-Source") &&
						response.headers.get("X-Android-Response-Source").contains("200") &&
						isResultOk) {
					// An empty Cache.Entry is attached; with caching turned off below, it is not
					// stored.
					return Response.success(receivedXml, new Cache.Entry());
				}
				return Response.error(new VolleyError(response));
			}
		};

		myHttpMetric.setRequestPayloadSize(urlString.length());
		request.setShouldCache(false); // will always fetch fresh data
		VolleySingleton.getInstance(context).addToRequestQueue(request, "PortfolioSummaryFetcher");
	}

	/**
	 * Parses the body with SAX, setting portfolioSummaryResult and appending one
	 * PortfolioPageSummary for each PortfolioPage element, in document order.
	 */
	private void parsePortfolioData(String xmlString) {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// External entity resolution is switched off when the parser supports these features;
			// otherwise parsing continues with the parser's defaults.
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// parser does not support these features
			}
			SAXParser sp = spf.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				@Override public void startElement(String uri, String localName, String qName, final Attributes attributes) throws
						SAXException {

					PortfolioPageSummary page;

					// Element names are matched on localName ignoring case, so both Result and
					// result match.
					if (localName.equalsIgnoreCase("Result")) {
						portfolioSummaryResult = Util.getAttributeValue(attributes, "errorNumber", "");
					}

					if (localName.equalsIgnoreCase("PortfolioPage")) {

						String id = Util.getAttributeValue(attributes,"id","") ;

						String dateCreatedString = Util.getAttributeValue(attributes, "dateCreated", "");
						// A new formatter is built for each element and uses the device's default
						// time zone. A value without the time part fails and leaves dateCreated
						// null. Any text after the seconds, such as a fraction, is ignored by
						// parse.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						Date dateCreated = null;
						try {
							dateCreated = dateFormat.parse(dateCreatedString);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						String name = Util.getAttributeValue(attributes,"name","") ;
						String currencyID = Util.getAttributeValue(attributes,"currencyID","") ;
						// Missing numeric attributes default to the text -1 before Formatters
						// converts them.
						double capital = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"capital","-1")) ;
						double realizedGainsLosses = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"realizedGainsLosses","-1")) ;
						double fee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"fee","-1")) ;
						double cashAccount = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"cashAccount","-1")) ;
						double fixedFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"fixedFee","-1")) ;
						double percFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"percFee","-1")) ;
						double feval = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"fee","-1")) ;
						String samePos = Util.getAttributeValue(attributes,"samePos","") ;
						String calcFid = Util.getAttributeValue(attributes,"calcFid","") ;
						double cashe = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"cashe","-1")) ;
						String currency = Util.getAttributeValue(attributes,"currency","") ;
						// Unlike the numeric fields above, totalBalance and percTotalBalance
						// default to empty text when the attribute is missing.
						double totalBalance = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"totalBalance","")) ;
						double percTotalBalance = Formatters.parseStringToDouble(Util.getAttributeValue(attributes,"percTotalBalance","")) ;
						String bookGainsLosses = Util.getAttributeValue(attributes,"bookGainsLosses","") ;
						String percBookGainsLosses = Util.getAttributeValue(attributes,"percBookGainsLosses","") ;
						String totalAssets = Util.getAttributeValue(attributes,"totalAssets","") ;
						String percCashAccount = Util.getAttributeValue(attributes,"percCashAccount","") ;
						String otherRevenuesExpenditures = Util.getAttributeValue(attributes,"otherRevenuesExpenditures","") ;
						String winner = Util.getAttributeValue(attributes,"winner","") ;
						String loser = Util.getAttributeValue(attributes,"loser","") ;
						String neutral = Util.getAttributeValue(attributes,"neutral","") ;
						String value = Util.getAttributeValue(attributes,"value","") ;
						String includeIndex = Util.getAttributeValue(attributes,"includeIndex","") ;


						page = new PortfolioPageSummary(
								id,
								dateCreated,
								name,
								currencyID,
								capital,
								realizedGainsLosses,
								fee,
								cashAccount,
								fixedFee,
								percFee,
								feval,
								samePos,
								calcFid,
								cashe,
								currency,
								totalBalance,
								percTotalBalance,
								bookGainsLosses,
								percBookGainsLosses,
								totalAssets,
								percCashAccount,
								otherRevenuesExpenditures,
								winner,
								loser,
								neutral,
								value,
								includeIndex);

						// Pages are appended in the order their elements appear; reordering
						// happens later, in onResponse.
						portfolioPages.add(page);
					}
				}

			};
			// The body decoded in parseNetworkResponse is encoded back to UTF-8 bytes for the
			// parser.
			sp.parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8.name())), handler);
		} catch (Exception pce) {
			// Any parse failure is logged and clears the result, but pages appended before the
			// failure remain in portfolioPages.
			TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + pce.toString());
			portfolioSummaryResult = "";
		}
	}
}
