/*
 * Requests quote and market-depth data for the symbols of a group of coins in one GET call and
 * merges the XML reply into the shared model. fetchSymbolGroups fills three placeholders in the
 * configured URL and queues a Volley request. Its parseNetworkResponse accepts only replies with
 * an unexpired token that pass the result-error check. The listener hands the body to
 * parseCoinSymbolsGroups before telling the consumer. The parser attaches each Symbol to the coin
 * matching its SymbolList id and also appends it to two shared lists in DataConfiguration.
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
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.model.CoinsArrayUtil;
import com.sollaro.android.crypto.model.MarketDepth;
import com.sollaro.android.crypto.model.StringPair;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Fetches the symbol groups of coins
 */

public class CoinSymbolGroupsDataFetcher extends DataFetcher
{
	/**
	 * Set after the first response has been parsed and reported, and nothing in this class clears
	 * it, so one instance reports at most one response and ignores later ones.
	 */
	protected boolean responseNotified = false;

	/**
	 * Builds and queues the request, then returns without waiting. The lock covers only this
	 * setup; the listeners run later, when Volley delivers the reply. On an error response only a
	 * log line is written and the consumer is not called.
	 */
	public synchronized void fetchSymbolGroups(final ICoinSymbolGroupsConsumer dataConsumer, final Context context, final Vector<Coin> coinsGroupToFetch, final String tag)
	{
		String symbol_curlUrl = context.getResources().getString(R.string.crypto_data_server) + context.getResources().getString(R.string.symbols_group_url);
		// The symbol and quote attribute lists are substituted first; the group placeholder is
		// filled below, once the group id is known.
		symbol_curlUrl = symbol_curlUrl.replace("__SYMBOL_INFO_HOLDER__",context.getResources().getString(R.string.symbol_info_attributes));
		symbol_curlUrl = symbol_curlUrl.replace("__QUOTE_INFO_HOLDER__",context.getResources().getString(R.string.quote_info_attributes));

		String coinsGroupId = CoinsArrayUtil.getCoinsGroupId(coinsGroupToFetch);

		// An empty group id means there is nothing to ask for: no request is queued, no metric is
		// started and the consumer is never called.
		if (coinsGroupId.isEmpty())
			return;

		final String curlURL = symbol_curlUrl.replace("__SYMBOL_GROUP_HOLDER__",coinsGroupId);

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
						// Replies after the first reported one are ignored; the metric above is
						// still stopped for them.
						if(responseNotified) return;
						// Parsing runs before the consumer is called, so the consumer sees the
						// coins already updated. Parse exceptions are logged inside the parser,
						// and the consumer is still notified.
						parseCoinSymbolsGroups(response,coinsGroupToFetch);
						dataConsumer.coinSymbolGroupsFetched();
						responseNotified = true;
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						TTLog.e("Exception","SymbolsListDataFetcher No data fetched " + error.toString());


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
					// If decoding fails the body becomes empty, and it then goes through the same
					// checks below.
					parsed = new String(response.data, "utf-8");
				}
				catch (Exception e)
				{
					parsed = "";
				}

				// An expired token triggers tokenExpired and turns the reply into an error, so the
				// listener never parses it.
				if (Util.isTokenExpired(parsed))
				{
					tokenExpired(context);

					return Response.error(new VolleyError(response));
				}

				boolean resultErrorNumberExists = Util.checkResultErrorNumber(parsed);


				// Success needs both a response-source header containing 200 and a passing
				// result-error check. For example, 'NETWORK 200' passes when the body check does,
				// while a missing header or 'NETWORK 404' goes to the error listener.
				if(response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200") && resultErrorNumberExists)
					return Response.success(parsed, parseIgnoreCacheHeaders(response));
				else
					return Response.error(new VolleyError(response));
			}
		};

		// Records the URL length as the request payload size, since the GET sends no body.
		metric.setRequestPayloadSize(curlURL.length());
		// Add the request to the RequestQueue.
		stringRequest.setShouldCache(false);
		VolleySingleton.getInstance(context).addToRequestQueue(stringRequest,tag);
	}

	/**
	 * Streams the XML with SAX. The handler keeps the current coin, symbol and market depth
	 * between callbacks, so the elements must nest as SymbolList, then Symbol, then quote, then
	 * MarketDepth holding Bid and Ask.
	 */
	private void parseCoinSymbolsGroups(final String data, final Vector<Coin> coinsGroupToFetch)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// External general and parameter entities are turned off, so the parser reads only the
			// reply text itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();

			DefaultHandler handler = new DefaultHandler()
			{
				Coin currentCoin;
				Symbol currentSymbol;
				MarketDepth currentMarketDepth;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					if(localName.equalsIgnoreCase("SymbolList"))
					{
						String groupId = SymbolParser.getAttributeValue(attributes, "id","");
						// The following symbols are attached to this coin until the next
						// SymbolList starts.
						currentCoin = CoinsArrayUtil.getCoinByGroupId(groupId,coinsGroupToFetch);
					}

					if(localName.equalsIgnoreCase("Symbol"))
					{
						currentSymbol = new Symbol();
						SymbolParser.updateSymbol(currentSymbol, attributes);

					}
					if(localName.equalsIgnoreCase("quote"))
					{
						currentSymbol.quote = SymbolParser.getQuote(attributes);
					}

					if(localName.equalsIgnoreCase("MarketDepth"))
					{
						// Uses the quote's decimals, so a quote element has to come before
						// MarketDepth within the same Symbol.
						currentMarketDepth = new MarketDepth(currentSymbol.quote.decimals);
					}

					if(localName.equalsIgnoreCase("Bid") && currentMarketDepth != null && currentSymbol!=null)
					{
						Double price = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "price", "0"));
						Double size = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "size", "0"));
						// A level is kept only when both numbers are non-zero, so price='0.5' with
						// size='0' is dropped. The stored pair keeps the original attribute
						// strings, not the parsed doubles.
						if(price != 0.0 && size != 0.0)
						{
							StringPair newBid = new StringPair(SymbolParser.getAttributeValue(attributes, "price", "0"), SymbolParser.getAttributeValue(attributes, "size", "0"));
							currentMarketDepth.addBid(newBid);
						}
					}

					// Asks go through the same zero filter as bids.
					if(localName.equalsIgnoreCase("Ask") && currentMarketDepth != null)
					{
						Double price = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "price", "0"));
						Double size = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "size", "0"));
						if(price != 0.0 && size != 0.0)
						{
							StringPair newAsk = new StringPair(SymbolParser.getAttributeValue(attributes, "price", "0"), SymbolParser.getAttributeValue(attributes, "size", "0"));
							currentMarketDepth.addAsk(newAsk);
						}
					}
				}


				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException
				{
					if (localName.equalsIgnoreCase("Symbol"))
					{
						// A symbol with no MarketDepth element gets a null depth here, because the
						// depth is reset after every symbol.
						currentSymbol.quote.setMarketDepth(currentMarketDepth);
						currentSymbol.dataAreFetched = true;

						// Each finished symbol is appended to both shared lists and to its coin's
						// own list.
						DataConfiguration.getInstance().commonSymbolsList.add(currentSymbol);
						DataConfiguration.getInstance().coinsSymbols.add(currentSymbol);

						currentCoin.symbols.add(currentSymbol);
						// Clearing the depth keeps the next symbol from inheriting this one's
						// depth.
						currentMarketDepth = null;
					}

					if (localName.equalsIgnoreCase("SymbolList"))
					{
						// The coin is marked fetched and its symbols processed only after its
						// whole list has been read.
						currentCoin.dataAreFetched = true;
						currentCoin.processSymbols();
					}
				}

			};

			InputStream inputStream =  new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name()));

			parser.parse(inputStream, handler);

		}
		catch(Exception e)
		{
			// Symbols added before a failure stay in the shared lists and on their coin.
			TTLog.e("Exception","CoinSymbolGroupsDataFetcher  parseCoinSymbolsGroups   " + e.toString());
		}
	}

}
