/*
 * Renames one portfolio page on the data server with a Volley GET whose URL carries the page id
 * and the new name, then reports the server's result error number to a consumer. renamePortfolio
 * fills the URL template and queues the request. parseNetworkResponse accepts the reply only under
 * the same token, header and error-number checks used by the summary fetch. onResponse then parses
 * the XML for its Result element and passes the errorNumber on. Replies routed to the error
 * listener are only logged.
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
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPageSummary;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RenamePortfolioExecutor extends DataFetcher {

	/**
	 * Never reset after the first delivered response, so a second rename on the same instance
	 * parses its reply but does not call its consumer.
	 */
	protected boolean responseNotified    = false;
	private   Context   context;
	/**
	 * errorNumber of the last Result element parsed; it keeps the previous reply's value when a
	 * new reply has none, and is cleared when parsing throws.
	 */
	private   String    portfolioChangeNameResult = "";


	public interface IPortfolioRenameConsumer {
		void portfolioChangeNameResult(String result);
	}

	public RenamePortfolioExecutor(Context context) {
		this.context = context;
	}

	/**
	 * Renames the given portfolio on the data server and notifies the consumer with the result's error number.
	 *
	 * @param consumer the <tt>IPortfolioRenameConsumer</tt> implementation that wants to be notified about the response
	 */
	public synchronized void renamePortfolio(final IPortfolioRenameConsumer consumer, PortfolioPageSummary portfolioPageSummary, String newPortfolioName) {

		// The template must contain both placeholders for the replacements below to take effect;
		// String.replace leaves the URL unchanged for any placeholder that is absent.
		String target = context.getResources().getString(R.string.data_server)
				+ context.getResources().getString(R.string.portfolio_rename);
		// The id placeholder is replaced with the raw value and the name with its URL-encoded form.
		// A null id or name throws before any request is queued.
		target = target.replace("__ID_HOLDER__", portfolioPageSummary.getId());
		target = target.replace("__NAME_HOLDER__", Uri.encode(newPortfolioName));


		// Copied into a final local because target is reassigned, and the anonymous request and
		// metric code need a final value to capture.
		final String urlString = target;

		// The metric is keyed by the full URL, so it includes the id and the encoded name.
		final HttpMetric myHttpMetric = FirebasePerformance.getInstance().newHttpMetric(urlString,
				FirebasePerformance.HttpMethod.GET);
		myHttpMetric.start();

		StringRequest request = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
			@Override public void onResponse(String response) {
				myHttpMetric.stop();
				// Parsing sets portfolioChangeNameResult before the notified check, so even a
				// suppressed repeat delivery overwrites it.
				parsePortfoliotData(response);
				if (responseNotified) {
					return;
				}
				responseNotified = true;
				// By this point parseNetworkResponse has already let through only replies whose
				// error number passed Util.checkResultErrorNumber.
				consumer.portfolioChangeNameResult(portfolioChangeNameResult);
			}
		}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError volleyError) {
				// Failures, including token expiry and non-200 replies turned into errors below,
				// are only logged; the consumer is not called.
				TTLog.e("Exception", " RenamePortfolioExecutor, No data fetched " + volleyError.toString());
			}
		}) {
			@Override public Map<String, String> getHeaders() throws AuthFailureError {
				return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
			}

			// Token expiry triggers tokenExpired and an error. Success needs the response-source
			// header to contain 200 and the result error number to pass.
			@Override protected Response<String> parseNetworkResponse(NetworkResponse response) {

				Util.debugHeaderMap(response.headers, "response_header", "RenamePortfolioExecutor");

				String receivedXml = "";
				try {
					receivedXml = new String(response.data, "utf-8");
				} catch (Exception e) {
					// Empty try/catch
				}

				if(Util.isTokenExpired(receivedXml)) {
					tokenExpired(context);

					return Response.error(new VolleyError(response));
				}

				boolean isResultOk = Util.checkResultErrorNumber(receivedXml);

				if (response.headers.containsKey("X-Android-Response-Source") &&
						response.headers.get("X-Android-Response-Source").contains("200") &&
						isResultOk) {
					return Response.success(receivedXml, new Cache.Entry());
				}
				return Response.error(new VolleyError(response));
			}
		};

		// The recorded payload size is the URL length, which grows with the encoded name.
		myHttpMetric.setRequestPayloadSize(urlString.length());
		request.setShouldCache(false); // will always fetch fresh data
		VolleySingleton.getInstance(context).addToRequestQueue(request, "RenamePortfolioExecutor");
	}

	/**
	 * Reads only the Result element's errorNumber attribute and ignores every other element in the
	 * reply.
	 */
	private void parsePortfoliotData(String xmlString) {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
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

					// If several Result elements appear, the last one parsed sets the value.
					if (localName.equalsIgnoreCase("Result")) {
						portfolioChangeNameResult = Util.getAttributeValue(attributes, "errorNumber", "");
					}
				}

			};
			sp.parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8.name())), handler);
		} catch (Exception pce) {
			// A parse failure is logged and clears the result, so the consumer then receives empty
			// text.
			TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + pce.toString());
			portfolioChangeNameResult = "";
		}
	}
}
