/*
 * Describes one tradable symbol: identifiers, exchange, sector and flag fields, capability
 * strings, a Quote that every constructor creates, and an optional link to its Coin. When a coin
 * is linked, the shown name is the coin's name. Otherwise it is the private name field, which
 * setName, setAlias and setShortName can each overwrite. The has methods turn fields into
 * capability checks, and three toString variants format the symbol for output.
 */
package com.sollaro.android.crypto.model;

import java.util.ArrayList;

public class Symbol{
	public String id = "";
	public String identification;
	public String ordinal;
	public String typeID = "";
	private String name = "";
	public String truncatedName = "";
	private String shortName = "";
	public String decorativeName = "";
	private String alias = "";
	private boolean onScreen; // whether the symbol is shown
	public boolean isCryptoExchange;

	public String isin = "";
	public String symbolGroupID = "";

	public String currency = "";
	public String stockExchangeName = "";
	public String stockExchangeInfo = "";
	public String stockExchangeID = "";
	
	public String tickerSymbol = "";
	public String tradingTimeStart = "";
	public String sectorName = "";
	public String sectorID = "";
    public String group = "";
    public boolean isGroup = false;	
    public String separatorGroup = "";
	public String flagID = "";
	public String secondaryFlagID = "";
	
	public String rootID = "";

	public boolean adedHeader = false;	
	public boolean dataAreFetched = false;
	
    public boolean hasFuturesOptions = false;
    public boolean hasBonds = false;
	
	public String typeName = "";
	public int selectedExpDate = 0;
	public int selectedStrike = -1;
	public String strikePrice;
	public String expirationDate;
	public ArrayList<String> expirationDateList;

	public String hasShareholders = "";
	public String hasInsiderTransactions = "";	

	/**
	 * toSameSymbolsString lists each entry here by its short name and exchange name.
	 */
	public ArrayList<Symbol> sameSymbolsOnDifferentCryptoExchange = new ArrayList<>();
	public ArrayList<String> symbolsDecorativeNamesOnExchange = new ArrayList<>();
	public Coin coin;

	public boolean masterData = false;

	public Quote quote;

	public Symbol(String id, String ord, boolean shown, boolean isCryptoExchange, String exchangeName)
	{
		this.identification = id;
		// The decorative name starts out equal to the identification passed in.
		this.decorativeName = id;
		this.ordinal = ord;
		this.onScreen = shown;
		this.isCryptoExchange = isCryptoExchange;
		this.stockExchangeName = exchangeName;

		quote = new Quote();
	}

	public Symbol()
	{
		this.identification = "";
		this.ordinal = "";
		this.onScreen = false;
		this.isCryptoExchange = false;

		quote = new Quote();
	}



	public String getName()
	{
		// A linked coin takes precedence over the local name, so setName, setAlias and
		// setShortName have no visible effect while coin is set.
		if(coin != null) return coin.name;
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;

		// An empty alias is stored but leaves the name unchanged.
		if(!alias.equals("")){
			this.name  = alias; // changing name
		}
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;

		// The name is replaced only by a short name that is non-empty and does not end in "...",
		// and only on a type "0" symbol with no alias. typeID and alias are read at call time, so
		// they must already be set for this rule to apply.
		if(shortName.equals(""))
		{
			return;
		}
		if(shortName.endsWith("..."))
		{
			return;
		}

		if(typeID.equals("0") && alias.equals("")) // type "0" symbols without alias take the short name as name
		{
			this.name = shortName;
		}
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setOnScreen(boolean onScreen) { this.onScreen = onScreen; }

	public boolean getOnScreen() { return onScreen; }

	public String toString()
	{
		String info = "";
		// Uses the name field directly, not getName, so a linked coin's name does not appear.
		info += "name: " + name;
		info += ", id: " + id;
		info += ", identification: " + identification;
		info += ", ord: " + ordinal;
		info += ", onScreen: " + onScreen;
		info += ", isCryptoExchange: " + isCryptoExchange;

		info += ", ";
		info += (quote != null) ? quote.toString() : "";
		return info;
	}

	public String toConfigurationString()
	{
		String info = "";
		// e.g. a non-exchange symbol with ordinal "3", identification "ABC" and onScreen true
		// gives "3 ABC shown"; exchanges are framed by dashed lines instead.
		if(isCryptoExchange)
		{
			info = "-------------------------\n";
			info += ordinal + " " + identification;
			info += "\n-------------------------";
		}
		else
		{
			info = ordinal + " " + identification + " " + (onScreen ? "shown" : "hidden");
		}
		return info;
	}

	public String toSameSymbolsString()
	{
		String info = "";

		info += shortName;
		info += " " + stockExchangeName;
		info += "    " + sameSymbolsOnDifferentCryptoExchange.size() + " >>>>>>>> ";
		for(int i=0; i<sameSymbolsOnDifferentCryptoExchange.size(); i++)
		{
			Symbol s = sameSymbolsOnDifferentCryptoExchange.get(i);
			info += " " + s.getShortName() + " na " + s.stockExchangeName + "  ";
		}
		return info;
	}

	public boolean hasMarketDepth()
	{
		return quote != null && quote.getMarketDepth() != null;
	}

	public boolean isIndex()
	{
		return !symbolGroupID.equals("");
	}

	public boolean hasArbitrageList()
	{
		return !stockExchangeInfo.equals("");
	}

	public boolean hasEdgarData()
	{
		// Returns true for every symbol, whatever its fields hold.
		return true;
	}

	public boolean hasMasterData()
	{
		return masterData;
	}	
	
	public boolean hasTimesAndSales()
	{
		return typeID.equals("1");
	}
	
	public boolean hasShareHolders()
	{
		return hasShareholders.equals("1");
	}
	
	public boolean hasInsiderTransactions() { return hasInsiderTransactions.equals("1"); }	

	public String getAvailableIdentification()
	{
		// Prefers id and falls back to identification when id is empty.
		if(!id.equals(""))
		{
			return id;
		}

		return identification;
	}

	public boolean isWidgetDataAvailable()
	{
		boolean ready = false;

		// Any exception in the checks, such as a null quote, leaves the result false.
		try
		{
			if (!this.getName().isEmpty()
					&& !stockExchangeName.isEmpty()
					&& !quote.getChangePercent().isEmpty()
					&& !quote.getLast().isEmpty())
			{
				ready = true;
			}
		}
		catch(Exception e) {}

		return ready;
	}
}
