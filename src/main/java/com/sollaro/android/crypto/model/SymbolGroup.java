/*
 * Keeps a named group of Symbol objects and, through processSymbols, writes the group name onto
 * each symbol, links every non-exchange symbol to its peers and records the one with the largest
 * volume.
 */
package com.sollaro.android.crypto.model;

import java.util.ArrayList;

public class SymbolGroup {
    public boolean priority = false;
    public boolean dataAreFetched = false;
    public String name;
    public String id;
    public ArrayList<Symbol> symbols = new ArrayList<>();
    public Symbol maxVolumeSymbol; // max volume from symbols

    public SymbolGroup (String id, String name){
        this.id = id;
        this.name = name;
    }

    public void processSymbols() {
        for (Symbol symbol: symbols){
            symbol.setName(this.name);
        }

        // Skipping empty lists matters because findSymbolWithMaxVolume reads index 0 and would
        // throw on an empty list.
        if(symbols.size() > 0){
            SymbolsArrayUtil.fillSameSymbolsWithinSymbolGroup(symbols);
            maxVolumeSymbol = SymbolsArrayUtil.findSymbolWithMaxVolume(symbols);
        }
    }

}
