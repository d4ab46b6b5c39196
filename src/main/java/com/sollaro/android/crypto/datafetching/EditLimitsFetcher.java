/*
 * Sends one GET that changes the properties of an existing Limit and passes the server's
 * errorNumber to an IEditLimitConsumer. editLimits fills the limits_set_properties template from
 * the Limit and queues the request. parseNetworkResponse turns token expiry, a response-source
 * header without 200, or a rejected error number into a Volley error. The success listener parses
 * the XML body into editResult and reports it, while the error listener reports an empty string.
 * responseNotified lets only the first of these callbacks reach the consumer.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EditLimitsFetcher extends DataFetcher
{
	/**
	 * Set by the first callback and never reset, so an instance reports at most once. A second
	 * editLimits call on the same instance still sends its request, but its result is not
	 * reported.
	 */
	protected boolean responseNotified=false;

	private Context context;
	/**
	 * Holds the errorNumber of the last Result element parsed, or "" after a parse failure.
	 */
	private String editResult="";

	public EditLimitsFetcher(Context ctx)
	{
		context=ctx;
	}


	/**
	 * The lock only covers building and queueing; the callbacks run later outside it.
	 */
	public synchronized void editLimits(final IEditLimitConsumer iEditLimitConsumer,Limit limitToEdit)
	{					
		final String dataServerUrl = context.getResources().getString(R.string.data_server);

		String newUrl = context.getResources().getString(R.string.limits_set_properties).replace("__NOTIFY_HOLDER__", limitToEdit.nfID).replace("__TYPE_HOLDER__",limitToEdit.nfType).replace("__NOTIFY_ID_HOLDER__",limitToEdit.nfNotifyID).replace("__TYPE_EXT_HOLDER__", limitToEdit.nfTypeExt);

		String commentText = limitToEdit.comment;
		// An empty comment is sent as the literal text "Null" rather than as an empty value.
		if (commentText.equalsIgnoreCase("")==true)
		{
			commentText = "Null";
		}

		try 
		{
			// If encoding throws, the comment placeholder stays in the URL and the request is
			// still sent.
			newUrl = newUrl.replace("__COMMENT_HOLDER__", URLEncoder.encode(commentText, "UTF-8"));

		} 
		catch (Exception e1)
		{
			TTLog.e("Exception", getClass().getName() + " doInBackground 1 " + e1.toString());
		}

		// The value and status placeholders are filled on the full URL, after the server prefix
		// has been added.
		String url = dataServerUrl + newUrl;
		url = url.replace("__VALUE_HOLDER__", limitToEdit.getNfValueString());
		url = url.replace("__STATUS_HOLDER__", limitToEdit.nfStatus);

		final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, "GET");
		metric.start();

		StringRequest getRequest = new StringRequest(Request.Method.GET, url,new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				metric.stop();

				// Parsing runs before the responseNotified check, so editResult is updated even
				// when the result is not reported.
				parseUserData(response);

				if (responseNotified==true)
				{
					return;
				}
				else
				{
					responseNotified=true;
				}

				iEditLimitConsumer.editLimitsResult(editResult);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				TTLog.e("Exception", " EditLimitsFetcher, No data fetched " + error.toString());

				if (responseNotified==true)
				{
					return;
				}
				responseNotified=true;

				// The error body is not parsed here, so failures always report "", even when the
				// server sent an errorNumber.
				iEditLimitConsumer.editLimitsResult("");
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
				Util.debugHeaderMap(response.headers, "response_header", "EditLimitsFetcher");
				String body = "";
				try
				{
					body = new String(response.data, "utf-8");
				}
				catch (Exception parsingError)
				{
				}

				if (Util.isTokenExpired(body))
				{
					tokenExpired(context);
					return Response.error(new VolleyError(response));
				}
				else
				{
					boolean result_boolean = Util.checkResultErrorNumber(body);
					// Success needs the header, 200 in its value, and an accepted error number;
					// any miss is routed to onErrorResponse.
					if (response.headers.containsKey("X-Android-Response-Source") == false || response.headers.get("X-Android-Response-Source").contains("200") == false || result_boolean == false)
					{
						return Response.error(new VolleyError(response));
					}
					else
					{

						// This empty cache entry is never stored, because caching is switched off
						// below.
						return Response.success(body, new Cache.Entry());
					}
				}
			}
		};

		metric.setRequestPayloadSize(url.length());
		getRequest.setShouldCache(false);

		VolleySingleton.getInstance(context).addToRequestQueue(getRequest, "EditLimitsFetcher");
	}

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
					// Each Result element overwrites editResult; a missing errorNumber attribute
					// gives "".
					if (localName.equalsIgnoreCase("Result"))
					{
						editResult=getAttributeValue(attributes,"errorNumber","");
					}
				}
			};

			mySAXParser = mySAXParserFactory.newSAXParser();
			mySAXParser.parse(new ByteArrayInputStream(userDataXmlText.getBytes(StandardCharsets.UTF_8.name())), myParseHandler);
		}
		catch (Exception e)
		{
			TTLog.e("Exception", getClass().getName() + " parseToken  " + e.toString());
			editResult="";
		}
	}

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
