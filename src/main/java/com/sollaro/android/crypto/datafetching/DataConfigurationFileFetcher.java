/*
 * Downloads the data configuration file from a background AsyncTask and saves it to app storage.
 * doInBackground waits CONFIGURATION_FETCH_DELAY, builds the URL from the crypto_data_server and
 * data_configuration resources, and queues a cacheable Volley GET. It returns right after
 * queueing. parseNetworkResponse decides success from the response-source header and the body's
 * error number. Only on success does the listener write the body to
 * dataConfiguration.fullPathFileName, after creating the configuration folder.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;
import com.sollaro.android.crypto.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class DataConfigurationFileFetcher extends AsyncTask<Void, Void, Void>
{
	private Context context;
	private DataConfiguration dataConfiguration;
	
	public DataConfigurationFileFetcher(Context context, DataConfiguration dataConfiguration)
	{
		this.context=context;
		this.dataConfiguration=dataConfiguration;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			// The sleep blocks only the task's worker thread; an InterruptedException skips the
			// whole fetch and is logged by the outer catch.
			Thread.sleep(AppConstants.CONFIGURATION_FETCH_DELAY);
			
			final String dataConfigurationUrl = context.getResources().getString(R.string.crypto_data_server) + context.getResources().getString(R.string.data_configuration);
			
			final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(dataConfigurationUrl, "GET");
			metric.start();
			
			StringRequest getRequest = new StringRequest(Request.Method.GET, dataConfigurationUrl,
					new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					metric.stop();

					File file = new File(dataConfiguration.fullPathFileName);
					
					File dataConfigurationDirectory = new File(context.getFilesDir(), dataConfiguration.folderName);
					// mkdirs returns false without throwing when the folder already exists, so
					// this is harmless on later fetches.
					dataConfigurationDirectory.mkdirs();
					try 
					{
						// createNewFile does nothing when the file exists. The FileOutputStream
						// below truncates it, so each successful fetch replaces the whole file.
						file.createNewFile();
						try (FileOutputStream fos = new FileOutputStream(file))
						{
							// getBytes uses the platform default charset, which is UTF-8 on
							// Android, matching the UTF-8 decoding in parseNetworkResponse.
							fos.write(response.getBytes());
						}
					} 
					catch (Exception e1)
					{
						// A write failure is only logged and can leave the file truncated or
						// partly written.
						TTLog.e("Exception", "DataConfigurationFileFetcher " + e1.toString());
					}
				}
			}, 
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					TTLog.e("Exception", "DataConfigurationFileFetcher No dataConfiguration fetched " + error.toString());
				}
			})
			{
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError
				{
					return StandardRequestHeader.getHeaderMap(false, context); 
				}

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response)
				{
					for (Map.Entry<String, String> entry : response.headers.entrySet()) 
					{
						String key = entry.getKey();
						String value = entry.getValue();
					}

					String body = "";
					try
					{
						body = new String(response.data, "utf-8");
					} 
					catch (Exception parsingError)
					{
					}

					boolean result_boolean = true;
					// Util.checkResultErrorNumber judges from the body whether the server reported
					// success; the header check below combines with it.
					if (Util.checkResultErrorNumber(body) == false)
					{
						result_boolean = false;
					}					

					if (response.headers.containsKey("X-Android-Response-Source"))
					{
						String xAndroidResponseSource = response.headers.get("X-Android-Response-Source");
						Boolean isCameFromCache = xAndroidResponseSource.toLowerCase().contains("cache");

						if (response.headers.containsKey("Cache-Control"))
						{
							String cacheControlHeaderValue = response.headers.get("Cache-Control");
							cacheControlHeaderValue = cacheControlHeaderValue.toLowerCase();
							Boolean isNoCache = cacheControlHeaderValue.contains("no-cache");
						}

						// Success needs the header value to contain 200 and the body's error
						// number to be accepted; a response without the header at all is always an
						// error.
						if (response.headers.get("X-Android-Response-Source").contains("200") == false || result_boolean == false)
						{
							return Response.error(new VolleyError(response));
						} 
						else
						{
							// The cache entry comes from the server's own headers, so with
							// setShouldCache(true) Volley may answer later fetches from its cache
							// for as long as those headers allow.
							return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
						}
					} 
					else
					{
						return Response.error(new VolleyError(response));
					}
				}
			};
			metric.setRequestPayloadSize(dataConfigurationUrl.length());
			getRequest.setShouldCache(true);

			VolleySingleton.getInstance(context).addToRequestQueue(getRequest, "dataConfiguration");
		} 
		catch (Exception e1)
		{
			TTLog.e("Exception", getClass().getName() + " doInBackground.doTheJob " + e1.toString());
		}
		
		
		return null;
	}	
}
