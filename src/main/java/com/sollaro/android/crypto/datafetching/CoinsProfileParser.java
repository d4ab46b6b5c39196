/*
 * Turns the coins profile XML into Coin objects appended to a caller's list, then numbers every
 * entry of that list. A SAX handler starts a Coin at each CryptoSymbol element and fills its
 * fields from the value attribute of the child elements. It adds the coin to the list when the
 * element closes.
 */
package com.sollaro.android.crypto.datafetching;

import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.util.TTLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CoinsProfileParser
{
	/**
	 * Exceptions are logged rather than thrown. Coins added before a failure stay in the list, and
	 * the numbering step is skipped.
	 */
	public static void parseCoinsProfile(final String data, final Vector<Coin> coinsList)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// External general and parameter entities are turned off, so the parser reads only the
			// given text.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();

			DefaultHandler handler = new DefaultHandler()
			{
				Coin currentCoin;


				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					if(localName.equalsIgnoreCase("CryptoSymbol"))
					{
						// Name, symbol and group id default to empty strings when their attributes
						// are missing.
						currentCoin = new Coin();
						currentCoin.name = getAttributeValue(attributes, "name", "");
						currentCoin.symbol = getAttributeValue(attributes, "symbol", "");
						currentCoin.symbolGroupId = getAttributeValue(attributes, "groupId", "");
					}

					if(localName.equalsIgnoreCase("Rank"))
					{
						// Rank defaults to '1' when absent; the other values default to empty
						// strings.
						currentCoin.rank = getAttributeValue(attributes, "value", "1");
					}
					if(localName.equalsIgnoreCase("PriceUSD"))
					{
						currentCoin.priceUSD = getAttributeValue(attributes, "value", "");
					}
					if(localName.equalsIgnoreCase("PriceBTC"))
					{
						currentCoin.priceBTC = getAttributeValue(attributes, "value", "");
					}

					if(localName.equalsIgnoreCase("Volume24hInUSD"))
					{
						currentCoin.volume24hInUSD = getAttributeValue(attributes, "value", "");
					}

					if(localName.equalsIgnoreCase("VolumePercent"))
					{
						currentCoin.totalVolPercent = getAttributeValue(attributes, "value", "");
					}


					if(localName.equalsIgnoreCase("MarketCapUSD"))
					{
						currentCoin.marketCapUSD = getAttributeValue(attributes, "value", "");
					}
					if(localName.equalsIgnoreCase("AvailableSupply"))
					{
						currentCoin.availableSupply = getAttributeValue(attributes, "value", "");
					}
					if(localName.equalsIgnoreCase("TotalSupply"))
					{
						currentCoin.totalSupply = getAttributeValue(attributes, "value", "");
					}
					if(localName.equalsIgnoreCase("PercChange24h"))
					{
						currentCoin.percChange24h = getAttributeValue(attributes, "value", "");
					}
					if(localName.equalsIgnoreCase("PercChange7d"))
					{
						currentCoin.percChange7d = getAttributeValue(attributes, "value", "");
					}
				}


				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException
				{
					if (localName.equalsIgnoreCase("CryptoSymbol"))
					{
						// Coins whose isEmpty() returns true are dropped.
						if(!currentCoin.isEmpty())
							coinsList.add(currentCoin);
					}
				}

			};

			InputStream inputStream =  new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name()));
			parser.parse(inputStream, handler);

			// Ordinals run from 1 across the whole list, including coins that were already in it
			// before this call; a list of three ends up numbered 1, 2, 3.
			int i=0;
			for(Coin coin:coinsList)
				coin.ordinal = ++i;
		}
		catch(Exception e)
		{
			TTLog.e("Exception","CoinsProfileDataFetcher  parseCoinMarketCap   " + e.toString());
		}
	}

	/**
	 * Falls back to the default only when the attribute is absent; an attribute that is present
	 * but empty stays empty.
	 */
	private static String getAttributeValue(final Attributes attributes, final String searchFor, final String defaultValue)
	{
		String value = attributes.getValue(searchFor);

		return (value == null)? defaultValue:value;
	}


}
