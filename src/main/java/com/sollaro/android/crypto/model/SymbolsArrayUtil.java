/*
 * Static helpers over lists of Symbol objects. They link symbols to peers through each symbol's
 * sameSymbolsOnDifferentCryptoExchange list, look symbols up by id, filter and copy lists, and
 * merge freshly loaded quotes into a list already shown. Many of them skip entries flagged
 * isCryptoExchange. No helper creates Symbol objects, so any list they return holds the very
 * objects passed in, and changes made through one list show through the others.
 */
package com.sollaro.android.crypto.model;

import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class SymbolsArrayUtil {
    /**
     * Appends the identification of each non-exchange symbol followed by "+", so a trailing plus
     * always remains: symbols A and B give "A+B+", and an empty list or a list of exchange entries
     * alone gives "".
     */
    public static String getSymbolsDecorativeNames(ArrayList<Symbol> stringsArray) {
        StringBuffer result = new StringBuffer(1024);
        for (Symbol text : stringsArray) {
            if (!text.isCryptoExchange) {
                result.append(text.identification);
                result.append("+");
            }
        }
        return result.toString();
    }
    
    /**
     * The first pass clears peer lists only for symbols without a coin, so symbols that have a
     * coin keep whatever peers they had. The second pass links each coinless non-exchange symbol
     * to every other non-exchange symbol with the same short name, and those peers may have a
     * coin. The cost is quadratic in the list size.
     */
    public static void fillSameSymbolsOnDifferentExchangeList(ArrayList<Symbol> symbolGroupsList) {
        for (int i=0; i<symbolGroupsList.size(); i++){
            if(symbolGroupsList.get(i).coin == null){
                symbolGroupsList.get(i).sameSymbolsOnDifferentCryptoExchange.clear();
            }
        }

        for (int i=0; i<symbolGroupsList.size(); i++){
            Symbol symbol0 = symbolGroupsList.get(i);
            // symbols belonging to a coin are skipped
            if(symbol0.coin != null) continue;
            if(symbol0.isCryptoExchange) continue;

            for(int j=0; j<symbolGroupsList.size(); j++){
                Symbol symbol1 = symbolGroupsList.get(j);
                if(symbol1.isCryptoExchange) continue;
                if(symbol0 == symbol1) continue;

                // A symbol with an empty short name gets no peers, so blank names are never
                // grouped together.
                if(!symbol0.getShortName().equals("")) {
                    if(symbol0.getShortName().equals(symbol1.getShortName())) {
                        symbol0.sameSymbolsOnDifferentCryptoExchange.add(symbol1);
                    }
                }
            }
        }
    }

    /**
     * Unlike the cross-exchange version, this clears every entry's list and then links each
     * non-exchange symbol to all other non-exchange symbols, with no name test. Three such symbols
     * each end with two peers, and exchange entries end with empty lists.
     */
    public static void fillSameSymbolsWithinSymbolGroup(ArrayList<Symbol> symbolsList) {
        for (int i = 0; i< symbolsList.size(); i++){
            symbolsList.get(i).sameSymbolsOnDifferentCryptoExchange.clear();
        }

        for (int i=0; i<symbolsList.size(); i++){
            Symbol symbol0 = symbolsList.get(i);
            if(symbol0.isCryptoExchange) continue;

            for(int j=0; j<symbolsList.size(); j++){
                Symbol symbol1 = symbolsList.get(j);
                if(symbol1.isCryptoExchange) continue;
                if(symbol0 == symbol1) continue;

                symbol0.sameSymbolsOnDifferentCryptoExchange.add(symbol1);
            }
        }
    }

    public static Symbol findSymbolById(String searchId, ArrayList<Symbol> primaryArray, ArrayList<Symbol> secondaryArray) {
        return findSymbolById(searchId, primaryArray, secondaryArray, true);
    }
    /**
     * Searches the primary list first and the secondary list second. When look_into_any_array is
     * true and neither list matches, it returns the first non-null element of the secondary list
     * whatever its id. So null comes back only when nothing matches and either the flag is false
     * or the secondary list holds no non-null element.
     */
    public static Symbol findSymbolById(String searchId, ArrayList<Symbol> primaryArray, ArrayList<Symbol> secondaryArray, boolean look_into_any_array) {
        Symbol symbolFromPrimary = SymbolsArrayUtil.findSymbolById(searchId, primaryArray);
        if (symbolFromPrimary != null)
            return symbolFromPrimary;

        Symbol symbolFromSecond = SymbolsArrayUtil.findSymbolById(searchId, secondaryArray);
        if (symbolFromSecond != null)
            return symbolFromSecond;

        // fall back to the first available symbol of the secondary list
        if(look_into_any_array) {
            for (Symbol symbolPrimary : secondaryArray) {
                if (symbolPrimary != null)
                    return symbolPrimary;
            }
        }

        return null;
    }

    /**
     * Linear scan that returns the first element whose id equals searchId. A null searchId simply
     * never matches, but an element with a null id throws a NullPointerException.
     */
    public static Symbol findSymbolById(String searchId, ArrayList<Symbol> symbolsList) {
        for (Symbol symbol : symbolsList) {
            if (symbol.id.equals(searchId))
                return symbol;
        }
        return null;
    }
    /**
     * Behaves exactly like the two-argument findSymbolById: it returns the matching symbol or
     * null, not a boolean.
     */
    public static Symbol whetherSymbolExists(String searchId, ArrayList<Symbol> symbolsList) {
        for (Symbol symbol : symbolsList) {
            if (symbol.id.equals(searchId))
                return symbol;
        }
        return null;
    }

    /**
     * Produces one entry per non-exchange symbol in list order, with Util.removeTTSPrefix applied
     * to its id.
     */
    public static ArrayList<String> getUniqueTTSArrayForPush(ArrayList<Symbol> symbolsList) {
        ArrayList<String> result = new ArrayList<>();

        for (Symbol symbol : symbolsList) {
            if (!symbol.isCryptoExchange) {
                result.add(Util.removeTTSPrefix(symbol.id));
            }
        }
        return result;
    }


    /**
     * Removes, in place, each non-exchange symbol whose data were not fetched, and keeps exchange
     * entries. The i-- makes the loop revisit the slot that the next element shifted into: in [A
     * unfetched, B], removing A sets i to -1, and then i becomes 0, so B is still checked.
     */
    public static void removeEmptySymbols(ArrayList<Symbol> symbolsList) {
        for (int i=0; i<symbolsList.size(); i++) {
            Symbol symbol = symbolsList.get(i);
            if(symbol.isCryptoExchange) continue;

            if(!symbol.dataAreFetched){
                symbolsList.remove(symbol);
                i--;
            }
        }
    }

    /**
     * Returns the index of the first element with the given id, or -1 when there is none. A null
     * searchId throws here, unlike findSymbolById.
     */
    public static int findSymbolIndexInList(String searchId, ArrayList<Symbol> ttsLinksResult) {
        for (int i=0; i<ttsLinksResult.size(); i++) {
            if(searchId.equals(ttsLinksResult.get(i).id))
                return i;
        }
        return -1;
    }

    /**
     * The list must not be empty, because get(0) throws. The current best is replaced only when
     * Util.isBigger reports the candidate's quote volume as bigger than the best's, and every
     * element needs a non-null quote.
     */
    public static Symbol findSymbolWithMaxVolume(ArrayList<Symbol> symbols){
        if(symbols.size() == 1) return symbols.get(0);

        Symbol bestSymbol = symbols.get(0);
        for(int i=1; i<symbols.size(); i++){
            Symbol symbol = symbols.get(i);
            if(Util.isBigger(symbol.quote.getVolume(), bestSymbol.quote.getVolume())){
                bestSymbol = symbol;
            }
        }
        return bestSymbol;
    }

    /**
     * Collects each coin's maxVolumeSymbol in coin order and skips coins where it is still null.
     */
    public static ArrayList<Symbol> extractMaxVolumeSymbolsList(ArrayList<Coin> coinsList) {
        ArrayList<Symbol> result = new ArrayList<>();
        for(Coin coin: coinsList){
            if(coin.maxVolumeSymbol != null)
                result.add(coin.maxVolumeSymbol);
        }
        return result;
    }

    /**
     * Copies the list without exchange entries. If an exception occurs, it is logged and the
     * partial copy built so far is returned.
     */
    public static ArrayList<Symbol> makeCommonListWithoutSeparators(ArrayList<Symbol> symbols) {
        ArrayList<Symbol> resultSymbols = new ArrayList<>();
        try {
            for (int i=0; i<symbols.size(); i++){
                Symbol symbol_temp = symbols.get(i);
                if(symbol_temp.isCryptoExchange) continue;
                resultSymbols.add(symbol_temp);
            }
        } catch (Exception e) {
            TTLog.e("Exception", "SymbolsArayUtil  fillCommonSymbolsList -  not refresh" + e.toString());
        }
        return resultSymbols;
    }

    /**
     * When isRefresh is false, every net symbol is appended, so calling this twice duplicates
     * entries. When it is true, no symbols are added or removed. Instead, each filled symbol takes
     * last, volume and change from every net symbol with the same non-empty id, so with duplicate
     * net ids the later one wins. An exception is logged and stops the pass, and any updates made
     * before it stay applied.
     */
    public static void fillCommonSymbolsList(ArrayList<Symbol> filledSymbolsList, ArrayList<Symbol> netSymbolsList, boolean isRefresh) {
        if(!isRefresh){
            try {
                for (int i=0; i<netSymbolsList.size(); i++){
                    filledSymbolsList.add(netSymbolsList.get(i));
                }
            } catch (Exception e) {
                TTLog.e("Exception", "SymbolsArayUtil  fillCommonSymbolsList -  not refresh" + e.toString());
            }

        }else {
            try {
                for (int i=0; i<filledSymbolsList.size(); i++){
                    Symbol oSymbolMain = filledSymbolsList.get(i);
                    for (int j=0; j<netSymbolsList.size(); j++){
                        Symbol oSymbolNet = netSymbolsList.get(j);

                        // oSymbolMain.id is dereferenced first, so a null id there throws and ends
                        // the refresh through the catch below.
                        if (oSymbolMain.id.equals(oSymbolNet.id) && !oSymbolNet.id.isEmpty()) {
                            oSymbolMain.quote.setLast(oSymbolNet.quote.getLast());
                            oSymbolMain.quote.setVolume(oSymbolNet.quote.getVolume());
                            oSymbolMain.quote.setChange(oSymbolNet.quote.getChange());
                        }
                    }
                }
            } catch (Exception e) {
                TTLog.e("Exception", "SymbolsArayUtil  fillCommonSymbolsList - do refresh" + e.toString());
            }
        }
    }


}
