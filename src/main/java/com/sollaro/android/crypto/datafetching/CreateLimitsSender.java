/*
 * Sends one or two GET requests that create alerts for a Limit, then passes the server's
 * errorNumber to an ILimitsErrorNumberConsumer. createLimits fills the placeholders of the
 * limits_create template from the Limit. It sends one request or two depending on which of the
 * Limit's upper and lower values are non-empty. sendVolleyRequest queues each request, and its
 * parseNetworkResponse turns token expiry, a response-source header without 200, or a rejected
 * error number into a Volley error. Both listeners parse the XML body into the shared
 * parsingResult field and use notifyConsumer to decide whether this response is the one that
 * reaches the consumer.
 */
package com.sollaro.android.crypto.datafetching;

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
import com.sollaro.android.crypto.model.Limit;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CreateLimitsSender extends DataFetcher
{
	/**
	 * May be null, in which case responses are still parsed but nobody is told the result.
	 */
	private ILimitsErrorNumberConsumer iLimitsErrorNumberConsumer;

	private Context context;
	/**
	 * Holds the errorNumber of the last Result element parsed. Both requests of a two-bound
	 * creation share it, so the consumer sees whatever it holds when the second response arrives.
	 */
	private String parsingResult="";
	private HttpMetric metric;
	/**
	 * False while the first of two responses is still pending; the first callback sets it to true
	 * so the second one notifies.
	 */
	private boolean notifyConsumer=false;

	public CreateLimitsSender(Context ctx, ILimitsErrorNumberConsumer iLimitsErrorNumberConsumer)
	{
		context=ctx;
		this.iLimitsErrorNumberConsumer =iLimitsErrorNumberConsumer;
	}

	/**
	 * The lock only covers building and queueing; the responses arrive later through Volley
	 * callbacks outside it.
	 */
	public synchronized void createLimits(Limit l)
	{
		String url = "";
		String urlLower = "";
		String urlUpper = "";
		final String dataServerUrl = context.getString(R.string.data_server);

		String createLimitUrl = context.getResources().getString(R.string.limits_create).replace("__SYMBOL_HOLDER__", l.id).replace("__NOTIFY_ID_HOLDER__", l.nfNotifyID).replace("__TYPE_EXT_HOLDER__", l.nfTypeExt);		
		
		try 
		{
			// If UTF-8 encoding throws, the comment placeholder stays in the URL unreplaced and
			// the request is still sent.
			createLimitUrl = createLimitUrl.replace("__COMMENT_HOLDER__", URLEncoder.encode(l.comment, "UTF-8"));
			
		} 
		catch (UnsupportedEncodingException e) 
		{
			TTLog.e("Exception", getClass().getName() + " doInBackground 1 " + e.toString());
		}
		
		createLimitUrl = createLimitUrl.replace("__STATUS_HOLDER__", l.nfStatus);

		// Example: lower "100" and upper "200" give two URLs, one with value 200 and type Limit
		// and one with value 100 and type Stop. Only upper "200" gives a single Limit URL, and
		// only lower "100" gives a single Stop URL. If neither is set, no branch runs and url
		// stays empty.
		if (l.getCreateValueLower().equalsIgnoreCase("") == false && l.getCreateValueUpper().equalsIgnoreCase("") == false)
		{
			urlUpper = dataServerUrl + createLimitUrl;
			urlUpper = urlUpper.replace("__VALUE_HOLDER__", l.getCreateValueUpper());
			urlUpper = urlUpper.replace("__TYPE_HOLDER__", "Limit");

			urlLower = dataServerUrl + createLimitUrl;
			urlLower = urlLower.replace("__VALUE_HOLDER__", l.getCreateValueLower());
			urlLower = urlLower.replace("__TYPE_HOLDER__", "Stop");
		} 
		else if (l.getCreateValueUpper().equalsIgnoreCase("") == false)
		{
			url = createLimitUrl.replace("__TYPE_HOLDER__", "Limit");
			url = url.replace("__VALUE_HOLDER__", l.getCreateValueUpper());
			url = dataServerUrl + url;
		}
		else if (l.getCreateValueLower().equalsIgnoreCase("") == false)
		{
			url = createLimitUrl.replace("__TYPE_HOLDER__", "Stop");
			url = url.replace("__VALUE_HOLDER__", l.getCreateValueLower());
			url = dataServerUrl + url;
		}
		
		metric = FirebasePerformance.getInstance().newHttpMetric(url, "GET");
		metric.start();

		try
		{
			// Both bounds set: two requests are sent and the consumer is notified only by the second response
			if (l.getCreateValueLower().equalsIgnoreCase("") == false && l.getCreateValueUpper().equalsIgnoreCase("") == false)
			{
				notifyConsumer=false;
				sendVolleyRequest(urlUpper);
				sendVolleyRequest(urlLower);
			}
			else
			{
				notifyConsumer=true;
				sendVolleyRequest(url);
			}
			
		}
		catch (Exception e1)
		{
			TTLog.e("Exception", getClass().getName() + " doInBackground 2 " + e1.toString());
		}
		
		metric.setRequestPayloadSize(url.length());
	}

	private void sendVolleyRequest(final String url)
	{
		StringRequest getRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// metric is one field shared by both requests, so the first response to arrive
				// stops it.
				metric.stop();
				parseUserData(response);
				if (iLimitsErrorNumberConsumer!=null)
				{
					if (notifyConsumer)
					{
						iLimitsErrorNumberConsumer.showErrorNumber(parsingResult);
					}
					else
					{
						// First of two responses: the flag is armed so the next response notifies
						// the consumer instead.
						notifyConsumer=true;
					}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				TTLog.e("Exception", "UserDataFetcher No data fetched " + error.toString());
				// Cleared first so a failure without a body reports an empty errorNumber rather
				// than one left from an earlier response.
				parsingResult = "";
				if (error.networkResponse != null && error.networkResponse.data != null)
				{
					// Responses rejected in parseNetworkResponse arrive here carrying their body,
					// so the server's errorNumber is still extracted.
					parseUserData(new String(error.networkResponse.data, StandardCharsets.UTF_8));
				}
				if (iLimitsErrorNumberConsumer!=null)
				{
					if (notifyConsumer)
					{
						iLimitsErrorNumberConsumer.showErrorNumber(parsingResult);
					}
					else
					{
						notifyConsumer=true;
					}
				}
			}
		})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context),context);
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response)
			{
				Util.debugHeaderMap(response.headers, "response_header", "User data fetcher");
				String body = "";
				try
				{
					body = new String(response.data, "utf-8");
				}
				catch (Exception parsingError)
				{
				}

				// On an expired token, tokenExpired in DataFetcher opens login or
				// re-authenticates, and the request is failed so onErrorResponse runs.
				if (Util.isTokenExpired(body))
				{
					tokenExpired(context);
					return Response.error(new VolleyError(response));
				}
				else
				{
					boolean isErrorNumberGood = Util.checkResultErrorNumber(body);
					
					// Success needs all three: the X-Android-Response-Source header present, its
					// value containing 200, and Util.checkResultErrorNumber accepting the body.
					// Any miss becomes a VolleyError that carries the response.
					if (response.headers.containsKey("X-Android-Response-Source") == false || response.headers.get("X-Android-Response-Source").contains("200") == false || isErrorNumberGood == false)
					{
						return Response.error(new VolleyError(response));
					}
					else
					{
						// This empty cache entry is never stored, because setShouldCache(false) is
						// set below.
						return Response.success(body, new Cache.Entry());
					}
				}
			}
		};
		getRequest.setShouldCache(false);
		VolleySingleton.getInstance(context).addToRequestQueue(getRequest, "User data fetcher");
	}
	
	/**
	 * Parses the body as XML with external entities switched off; a parse failure is logged and
	 * leaves parsingResult unchanged.
	 */
	private void parseUserData(String userDataXmlText)
	{
		try
		{
			SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
			mySAXParserFactory.setValidating(false);
			mySAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			mySAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser mySAXParser;

			DefaultHandler myParseHandler = new DefaultHandler()
			{
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					// Each Result element overwrites parsingResult, so the last one wins; a
					// missing errorNumber attribute gives "".
					if (localName.equalsIgnoreCase("Result"))
					{
						parsingResult = getAttributeValue(attributes,"errorNumber","");
					}				
				}
			};

			mySAXParser = mySAXParserFactory.newSAXParser();
			mySAXParser.parse(new ByteArrayInputStream(userDataXmlText.getBytes(StandardCharsets.UTF_8.name())), myParseHandler);
		}
		catch (Exception e)
		{
			TTLog.e("Exception", getClass().getName() + " parseToken  " + e.toString());
		}
	}

	/**
	 * Returns the attribute's value, or the given default when the attribute is absent.
	 */
	private static String getAttributeValue(Attributes attributes, String tag, String defaultReturnValue)
	{
		String valueText = attributes.getValue(tag);
		if (valueText != null)
		{
			return valueText;
		} 
		else
		{
			return defaultReturnValue;
		}

	}
}
