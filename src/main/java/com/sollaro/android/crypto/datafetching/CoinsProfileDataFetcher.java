/*
 * Downloads the coins profile XML with one GET request and caches the raw reply in shared
 * preferences together with its fetch time. It then fills the caller's coin list through
 * CoinsProfileParser before calling the consumer. Replies go through the same token, header and
 * result-error checks as in CoinSymbolGroupsDataFetcher.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class CoinsProfileDataFetcher extends DataFetcher
{
	/**
	 * Never reset, so each instance parses and reports only its first delivered reply.
	 */
	private boolean responseNotified = false;

	/**
	 * Queues the request and returns at once; refreshAll is only passed through to the consumer.
	 * Errors are logged and the consumer is not called.
	 */
	public synchronized void fetchData(final ICoinDataConsumer dataConsumer, final Context context, final Vector<Coin> coinsList, final boolean refreshAll, final String tag)
	{
		String curlURL = context.getResources().getString(R.string.crypto_data_server) + context.getResources().getString(R.string.coin_market_cap);

		final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(curlURL, FirebasePerformance.HttpMethod.GET);

		metric.start();

		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, curlURL,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						metric.stop();
						SharedPreferences sharedPref = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						// The raw body and its time in milliseconds since the epoch are saved
						// before the duplicate check, so every delivered reply refreshes the
						// cache, even one that is not parsed. commit writes synchronously.
						editor.putString("CACHED_COINS_PROFILE", response);
						editor.putLong("CACHED_COINS_PROFILE_TIME", new Date().getTime());
						editor.commit();


						if(responseNotified) return;
						// Parsing appends to coinsList before the consumer is told.
						CoinsProfileParser.parseCoinsProfile(response,coinsList);
						responseNotified = true;
						dataConsumer.coinsFetched(refreshAll);
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						TTLog.e("Exception","CoinsProfileDataFetcher No data fetched " + error.toString());
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = StandardRequestHeader.getHeaderMap(false,context);
				headers = processRequestHeader(headers,context);

				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response)
			{
				Util.debugHeaderMap(response.headers,"response_header","list data fetcher");

				String parsed;
				try
				{
					parsed = new String(response.data, "utf-8");
				}
				catch (Exception e)
				{
					parsed = "";
				}

				if (Util.isTokenExpired(parsed))
				{
					tokenExpired(context);

					return Response.error(new VolleyError(response));
				}

				boolean resultErrorNumberExists = Util.checkResultErrorNumber(parsed);

				// Success needs a response-source header containing 200 and a passing result-error
				// check; anything else goes to the error listener.
				if(response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200") && resultErrorNumberExists)
					return Response.success(parsed, parseIgnoreCacheHeaders(response));
				else
					return Response.error(new VolleyError(response));
			}
		};

		// Records the URL length as the payload size. The retry policy below waits 10000 ms and
		// retries once; with a multiplier of 1.0 the retry also gets 10000 ms.
		metric.setRequestPayloadSize(curlURL.length());
		// Add the request to the RequestQueue.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				1,
				1.0f));

		stringRequest.setShouldCache(false);
		// The tag gets a 'Coins ' prefix, so tag 'home' is queued as 'Coins home'.
		VolleySingleton.getInstance(context).addToRequestQueue(stringRequest,"Coins "+tag);
	}
}
