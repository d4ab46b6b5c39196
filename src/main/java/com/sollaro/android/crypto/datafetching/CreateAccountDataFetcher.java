/*
 * Sends the sign-up request and reports the outcome to the create-account screen. signUp queues a
 * GET on the given URL and passes the reply, minus its first three characters, to parseUserData,
 * which stores or clears the request token. The result then decides between a 'user already
 * exists' toast and loading the user data with UserDataFetcher.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.login.CreateAccountFragment;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CreateAccountDataFetcher
{
	/**
	 * Set after the first reply is reported and never reset here, so later replies still update
	 * the token but trigger nothing else.
	 */
	protected boolean responseNotified = false;

	private CreateAccountFragment createAccountFragment;
	private Context context;

	/**
	 * The fragment may be null; in that case replies only update the token.
	 */
	public CreateAccountDataFetcher(final CreateAccountFragment createAccountFragment, Context context)
	{
		this.createAccountFragment = createAccountFragment;
		this.context = context;
	}

	/**
	 * The reply is not cached, and errors are only logged, so the fragment is not told about a
	 * failed request.
	 */
	public synchronized void signUp(String url)
	{
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						String xmlResult = response.substring(3, response.length());
						// Parsing happens before the duplicate check, so the token is written for
						// every delivered reply.
						boolean validUser = parseUserData(xmlResult);

						if (responseNotified)
							return;

						responseNotified = true;

						if (createAccountFragment != null)
						{
							if(!validUser)
							{
								createAccountFragment.removeProgressDialog();
								Util.showToast(context, context.getString(R.string.user_already_exist));
							}
							else
							{
								// A valid sign-up continues by loading the user data for the
								// fragment.
								UserDataFetcher mUserDataFetcher = new UserDataFetcher(context);
								mUserDataFetcher.fetchUserData(createAccountFragment);
							}
						}

					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				TTLog.e("Exception", "UserDataFetcher No data fetched " + error.toString());
			}
		});

		// Add the request to the RequestQueue.
		stringRequest.setShouldCache(false);
		VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "CreateAccountDataFetcher");
	}

	private boolean parseUserData(final String data)
	{
		// This text returns false at once, without parsing, and leaves the stored token unchanged.
		if(data!= null && data.contains("User already exists"))
				return false;

		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();

			DefaultHandler handler = new DefaultHandler()
			{
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					if(localName.equalsIgnoreCase("Security"))
					{
						// The Key attribute of Security becomes the request token; a ResultError
						// element clears it.
						String token = attributes.getValue("Key");
						AppConstants.setRequestToken(token, context,false);
					}

					if(localName.equalsIgnoreCase("ResultError"))
					{
						AppConstants.setRequestToken("", context,false);
					}
				}
			};

			InputStream inputStream =  new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name()));

			parser.parse(inputStream, handler);
		}
		catch(Exception e)
		{
			// Any parse failure clears the token and reports the user as invalid.
			TTLog.e("Exception",getClass().getName() + " parseToken  "  + e.toString());
			AppConstants.setRequestToken("", context,false);

			return false;
		}
		// True is returned whenever parsing completes, including when a ResultError element
		// cleared the token.
		return true;
	}
}
