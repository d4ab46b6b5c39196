/*
 * Abstract base for chart history providers. getData turns spaces in the request into '+', then
 * answers from ChartDataCache or through a Volley GET to a URL built from the data_server string,
 * the subclass's getChartHistoryUrl and the request. The response text inside JTraderHistory is
 * collected, its dates go through TimeZoneConverter, and the result goes to the consumer. It is
 * also cached unless it equals the fixed null block.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.charting.interfaces.IDataConsumer;
import com.sollaro.android.charting.interfaces.IDataProvider;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.TimeZoneConverter;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ChartDataFetcher extends com.sollaro.android.crypto.datafetching.DataFetcher implements IDataProvider {

	protected Context context;
	/**
	 * Each constructor sets one of these two and leaves the other null.
	 */
	private String portfolioID = null;
	private Symbol symbol = null;
	
	/**
	 * Chart for a single symbol.
	 */
	public ChartDataFetcher(Context context, Symbol symbol) {
		super();
		this.context = context;
		this.symbol = symbol;
	}
	
	/**
	 * Chart for a portfolio.
	 */
	public ChartDataFetcher(Context context, String portfolioID) {
		super();
		this.context = context;
		this.portfolioID = portfolioID;
	}
	
	@Override
	public void getData(String requestString, String instrumentID, String forAdditionalInstrumentID, IDataConsumer consumer, boolean adjustedTimezone) {

		// For example "HISTORY BTC daily 7" becomes "HISTORY+BTC+daily+7"; this one key is used
		// for the cache lookup, for storing and for the URL.
		final String modifiedDataRequestString = requestString.replaceAll(" ", "+");
		
		String historyDataFromCache = ChartDataCache.getInstance().getFromCache(modifiedDataRequestString);
		
		// data in cache
		if(historyDataFromCache != null)
			consumer.onDataArrived(historyDataFromCache);
		// data from the server
		else {
			// adjustedTimezone is passed on as doCache, which sets both Volley response caching
			// and the standard headers.
			new DataFetcher().callServer(modifiedDataRequestString, adjustedTimezone, new Callback() {
				
				@Override
				public void dataFetched(String dataHistory) {
					// The null block is not cached, so the next call for this request goes to the
					// server again. The consumer still receives it.
					if(!dataHistory.equals(createNullDataString()))
						ChartDataCache.getInstance().keepInCache(modifiedDataRequestString, dataHistory);
					// Only a successful response reaches this callback; on an error the listener
					// only logs, and the consumer is not called.
					consumer.onDataArrived(dataHistory);
				}
			});
		}
	}
	
	@Override
	public void getData(String requestString, final IDataConsumer consumer, boolean adjustedTimezone) { }
	
	interface Callback {
		
		void dataFetched(String dataHistory);
	}
	
	protected abstract String getChartHistoryUrl(Context context);

	/**
	 * DataFetcher class for chart data.
	 */
	class DataFetcher {

		/**
		 * Filled by the SAX handler and read after the parse; it is reset whenever a
		 * JTraderHistory element starts.
		 */
		protected StringBuffer content = new StringBuffer();
		
		private void callServer(String retriveDataRequestString, final boolean doCache, final Callback callback) {
			
			// The placeholder __REQUEST_HOLDER__ in the joined URL is replaced with the request
			// string.
			String url = (context.getString(R.string.data_server) + getChartHistoryUrl(context)).replaceAll("__REQUEST_HOLDER__", retriveDataRequestString);
			HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
			// The metric is stopped only in the success listener.
			metric.start();

			StringRequest stringRequest = new StringRequest(
					Request.Method.GET, url, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							metric.stop();
							String dataHistory = DataFetcher.this.parseHistoryXMLresult(response);
							callback.dataFetched(dataHistory);
						}

					}, 
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							TTLog.e("Exception", "ChartDataFetcher" + " No data fetched " + error.toString());
						}
					}) {
				
				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					
					Util.debugHeaderMap(response.headers, "response_header", "list data fetcher");
					
					String parsed = "";
					try {
						parsed = new String(response.data, "utf-8");
					} catch (Exception e) { }
					
					if(Util.isTokenExpired(parsed)) {
						tokenExpired(context);
						return Response.error(new VolleyError(response));
					}
					
					boolean isAllowedParsed = Util.checkResultErrorNumber(parsed);
					
					if(response.headers.containsKey("X-Android-Response-Source")
							&& response.headers.get("X-Android-Response-Source").contains("200")
							&& isAllowedParsed)
						return Response.success(parsed, parseIgnoreCacheHeaders(response));
					else
						return Response.error(new VolleyError(response));
				}
				
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					
					Map<String, String> headers = StandardRequestHeader.getHeaderMap(doCache, context);
					
					return processRequestHeader(headers, context);
				}
			};
			
			// The URL length is used as the payload size.
			metric.setRequestPayloadSize(url.length());

			stringRequest.setShouldCache(doCache);
			VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "chart");
		}
		

		/**
		 * Builds "HISTORY+<decorativeName>+<interval>+<count>". For example "1w" gives
		 * "HISTORY+BTC+daily+7". Any period not listed leaves just "HISTORY+<decorativeName>".
		 */
		protected String getSymbolRequestPart(Symbol symbol, String chartPeriod) {
			
			StringBuffer buff = new StringBuffer("HISTORY+");
			
			buff.append(symbol.decorativeName);

			if(chartPeriod.equals("1d"))
				buff.append("+intraday+15+96");
			
			else if(chartPeriod.equals("1w"))
				buff.append("+daily+7");
			
			else if(chartPeriod.equals("1m"))
				buff.append("+daily+30");
			
			else if(chartPeriod.equals("3m"))
				buff.append("+daily+90");
			
			else if(chartPeriod.equals("6m"))
				buff.append("+weekly+24");
			
			else if(chartPeriod.equals("1y"))
				buff.append("+weekly+52");
			
			else if(chartPeriod.equals("3y"))
				buff.append("+weekly+157");
			
			else if(chartPeriod.equals("5y"))
				buff.append("+monthly+60");

			else if(chartPeriod.equals("10y"))
				buff.append("+monthly+120");

			else if(chartPeriod.equals("10y"))
				buff.append("+monthly+240");

			return buff.toString();
		}
		
		/**
		 * Parse String buffer.
		 * 
		 * @param inputString Buffer to be parsed.
		 * @return History data block with adjusted timezone.
		 */
		protected String parseHistoryXMLresult(final String inputString) {
			
			try {
				final SAXParserFactory sf = SAXParserFactory.newInstance();
				sf.setValidating(false);
				// external entities are not resolved
				sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final SAXParser sp = sf.newSAXParser();

				// Keeps all character data after the last JTraderHistory start tag, including text
				// of nested or later elements. Any parse exception returns the null block instead.
				final DefaultHandler dh = new DefaultHandler() {

					@Override
					public void startElement(String namespaceURI,
							String localName, String qName, Attributes atts)
							throws SAXException {
						
						if(localName.equalsIgnoreCase("JTraderHistory"))
							content = new StringBuffer();
					}

					@Override
					public synchronized void characters(final char[] ch, final int index, final int length) {
						
						for(int s=index; s<index+length; s++)
							content.append(ch[s]);
					}
					
				};

				// getBytes uses the platform's default charset.
				sp.parse(new ByteArrayInputStream(inputString.getBytes()), dh);
				
				String dataBlock = content.toString();
				return adjustDataTimezone(dataBlock);
			} catch(Exception e) {
				TTLog.e("Exception", "XMLParseSymbolsList " + " parseSymbolsXMLresult   " + e.toString());
				return createNullDataString();
			}
		}
	}
	
	/**
	 * Keeps the first line as it is. On each later line, the text before the first ';' goes
	 * through TimeZoneConverter, and the rest from that ';' is kept without the line's last
	 * character. For example "2020-01-02-10-00;1;2;3;4;5;6;" keeps ";1;2;3;4;5;6" after the
	 * converted date. "---packet end---" is copied without a trailing newline.
	 */
	protected String adjustDataTimezone(String originalDataBlock) {
		
		StringBuffer returnDataBlock = new StringBuffer();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		
		try {
			StringTokenizer st = new StringTokenizer(originalDataBlock, "\n");
			returnDataBlock.append(st.nextToken()).append("\n");
			
			while(st.hasMoreTokens()) {
				String line = st.nextToken();
				
				if(line.equals("---packet end---")) { returnDataBlock.append(line); continue; }
				
				String dateString = line.substring(0, line.indexOf(";"));
				
				returnDataBlock.append(TimeZoneConverter.convertTimeZone(dateString, dateFormat)).
									append(line.substring(line.indexOf(";"), line.length()-1)).append("\n");
			}
		} catch(Exception e) {
			TTLog.e("Exception", this.getClass().getSimpleName() + " adjustDataTimezone  " + e);
			// Any failure, including empty input where the first nextToken throws, returns the
			// block unchanged.
			return originalDataBlock;
		}
		
		return returnDataBlock.toString();
	}
	
	/**
	 * Fixed one-row block, returned for failed parses. getData compares results with equals
	 * against it to keep failures out of the cache.
	 */
	static String createNullDataString() {
    	
    	StringBuffer emptyGraphString = new StringBuffer();
    	emptyGraphString.append("BEGINDATA TTS-400019 DAILY 1").append("\n");
    	emptyGraphString.append("2012-01-01-00-00;").append("0.0;0.0;0.0;0.0;0;0;").append("\n");
    	emptyGraphString.append("---packet end---").append("\n");
    	return emptyGraphString.toString();
    }
}
