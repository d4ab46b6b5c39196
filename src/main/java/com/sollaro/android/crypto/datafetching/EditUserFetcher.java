/*
 * Sends one GET that updates the user's profile and passes the server's errorNumber to an
 * IEditUserCaller. The constructor stores the phone, email, current password and new password.
 * editUserData builds the URL from update_user_url, appends query parameters, and queues the
 * request. On success the XML body is parsed into editResult, and a User element in it becomes the
 * new current user in GlobalSettings. Failures report an empty string, and responseNotified lets
 * only the first callback reach the caller.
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
import com.sollaro.android.crypto.model.User;
import com.sollaro.android.crypto.util.GlobalSettings;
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

public class EditUserFetcher extends DataFetcher
{
	/**
	 * Set by the first callback and never cleared, so each instance reports at most one result.
	 */
	protected boolean responseNotified=false;
	
	private Context context;
	private String email; 
	private String phone;
	private String password;
	private String newPassword;
	private String editResult="";

	/**
	 * No argument is null-checked here; phone and newPassword are dereferenced in editUserData, so
	 * they must not be null.
	 */
	public EditUserFetcher(String phoneText,String emailText,String passwordText,String newPasswordText,Context applicationContext)
	{
		phone=phoneText;
		email=emailText;
		password=passwordText;
		newPassword=newPasswordText;		
		context=applicationContext;
	}
	
	
	public synchronized void editUserData(final IEditUserCaller caller)
	{
		String getUserInfoUrl = context.getString(R.string.data_server)+ context.getString(R.string.update_user_url);
		
		try
		{
			// The current password fills the template placeholder; if encoding throws, the
			// placeholder is left in the URL.
			getUserInfoUrl = getUserInfoUrl.replace("__PASSWORD_HOLDER__", URLEncoder.encode(password, "UTF-8"));
			
		} 
		catch (Exception e)
		{
			TTLog.e("Exception", getClass().getName() + " performEditUserProfile  " + e.toString()); 
		}
		
		// Example: phone "123", newPassword "" and email "x y" append "&phone=123&email=x+y".
		// Phone and new password are sent only when non-empty.
		if (phone.equals("")==false)
		{
			getUserInfoUrl = getUserInfoUrl + "&phone=" + encodeParameter(phone);
		}
		
		if (newPassword.equals("")==false)
		{
			getUserInfoUrl = getUserInfoUrl + "&password=" + encodeParameter(newPassword);
		}
		
		// Email is appended last and unconditionally; a null email is sent as the text "null"
		// through encodeParameter.
		getUserInfoUrl = getUserInfoUrl + "&email=" + encodeParameter(email);
		
		final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(getUserInfoUrl, "GET");
		metric.start();
		
		StringRequest getRequest;
		getRequest = new StringRequest(Request.Method.GET, getUserInfoUrl,new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{			
						metric.stop();

						// Parsing runs before the responseNotified check, so GlobalSettings can be
						// updated even when the caller is not told.
						parseUserData(response);

						if (responseNotified==true)
						{
							return;
						}
						else
						{
							responseNotified=true;
						}
						
						caller.userEdited(editResult);

					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						TTLog.e("Exception","UserDataFetcher No data fetched " + error.toString());

						if (responseNotified==true)
						{
							return;
						}
						else
						{
							responseNotified=true;
						}

						// The error body is not parsed, so on any failure the caller gets "" and
						// GlobalSettings is left untouched.
						caller.userEdited("");
					}
				}) 
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				return processRequestHeader(StandardRequestHeader.getHeaderMap(false,context),context);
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


				// Token expiry is checked before anything else; tokenExpired opens login or
				// re-authenticates, and the request then fails into onErrorResponse.
				if (Util.isTokenExpired(body))
				{
					tokenExpired(context);
					return Response.error(new VolleyError(response));
				}
				else
				{

					boolean isErrorNumberGood = Util.checkResultErrorNumber(body);
					
					// Success needs the header, 200 in its value, and an accepted error number;
					// any miss is routed to onErrorResponse.
					if (response.headers.containsKey("X-Android-Response-Source") == false || response.headers.get("X-Android-Response-Source").contains("200") == false || isErrorNumberGood == false)
					{
						return Response.error(new VolleyError(response));							
					}
					else
					{
						return Response.success(body, new Cache.Entry());
					}
				}
			}
		};
		
		metric.setRequestPayloadSize(getUserInfoUrl.length());
		getRequest.setShouldCache(false);
		VolleySingleton.getInstance(context).addToRequestQueue(getRequest,"User data fetcher");
	}

	// URL-encodes a query value, falling back to the plain text if encoding fails
	private static String encodeParameter(String value)
	{
		// String.valueOf turns a null value into the text "null" before encoding.
		String text = String.valueOf(value);
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (Exception e)
		{
			return text;
		}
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

					// A User element replaces the global current user with one built from its
					// attributes, with missing attributes becoming "", and passes its email to
					// GlobalSettings.saveCurrentUserEmail.
					if (localName.equalsIgnoreCase("User"))
					{
						String nameText = getAttributeValue(attributes,"userName","");
						String emailText = getAttributeValue(attributes,"email","");
						String phoneText = getAttributeValue(attributes,"phone","");
						String passwordText = getAttributeValue(attributes,"password","");							

						User currentUser = new User(nameText, emailText,phoneText,passwordText);
						GlobalSettings.setCurrentUser(currentUser);

						GlobalSettings.saveCurrentUserEmail(context, emailText);						
					}
				}
					};

					mySAXParser = mySAXParserFactory.newSAXParser();
					mySAXParser.parse(new ByteArrayInputStream(userDataXmlText.getBytes(StandardCharsets.UTF_8.name())), myParseHandler);
		}
		catch (Exception e)
		{
			TTLog.e("Exception", getClass().getName() + " parseToken  " + e.toString());
			// Reset so a malformed body reports "" rather than a stale value; a User element
			// parsed before the failure may already have been applied.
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
