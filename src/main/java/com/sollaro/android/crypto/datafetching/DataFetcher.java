/*
 * Base class for the Volley fetchers, giving them a header-logging hook, a fixed-lifetime cache
 * entry builder and the token-expiry handling that their parseNetworkResponse overrides call.
 * tokenExpired sends a user with a stored token to LoginActivity and otherwise re-authenticates,
 * with LoginCaller reopening ListActivity once a token arrives.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollaro.android.crypto.authentication.Authentication;
import com.sollaro.android.crypto.authentication.ILoginCaller;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.login.LoginActivity;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Util;

import java.util.Map;

public class DataFetcher
{
	/**
	 * Builds a cache entry that ignores Cache-Control: soft expiry is now + 60,000 ms (one minute)
	 * and hard expiry is now + 86,400,000 ms (24 hours). serverDate comes from the Date header or
	 * stays 0, and etag is null when there is no ETag header.
	 */
	protected Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response)
	{
		long now = System.currentTimeMillis();

		Map<String, String> headers = response.headers;
		long serverDate = 0;
		String serverEtag = null;
		String headerValue;

		headerValue = headers.get("Date");
		if (headerValue != null)
		{
			serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
		}

		serverEtag = headers.get("ETag");

		final long softExpire = now + (60 * 1000);
		final long ttl = now + (24 * 60 * 60 * 1000);

		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = serverEtag;
		entry.softTtl = softExpire;
		entry.ttl = ttl;
		entry.serverDate = serverDate;
		entry.responseHeaders = headers;

		return entry;
	}

	/**
	 * Logs the headers and returns the same map unchanged; the subclasses' getHeaders pass their
	 * header map through it.
	 */
	public Map<String, String> processRequestHeader(Map<String, String> requestHeaderMap, Context context)
	{
		Util.debugHeaderMap(requestHeaderMap,"request_header",getClass().getName());
		return requestHeaderMap;
	}

	public void tokenExpired(Context context)
	{
		if (AppConstants.hasUserToken(context) == true)
		{
			Intent intent = new Intent(context, LoginActivity.class);
			// REORDER_TO_FRONT brings an existing LoginActivity forward instead of stacking a new
			// one, and the extra tells it to show the token-expired state.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);	
			
			intent.putExtra("SHOW_TOKEN_EXPIRED",true);				
			context.startActivity(intent);
		} 
		else
		{
			Authentication auth = new Authentication();
			auth.doAuthentication(context, new LoginCaller(context));
		}
	}




	class LoginCaller  implements ILoginCaller
	{
		Context context;

		LoginCaller(Context ctx)
		{
			context=ctx;
		}

		@Override
		public void onTokenFetched()
		{

			Intent intent = new Intent(context, ListActivity.class);
			// NEW_TASK with CLEAR_TASK drops the existing back stack, so ListActivity becomes the
			// only activity in its task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}

		@Override
		public void onLoginError()
		{

		}
	}	


}
