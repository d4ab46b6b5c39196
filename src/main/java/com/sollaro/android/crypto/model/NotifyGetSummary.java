/*
 * Pairs a Limit with a Symbol in one holder; the constructor sets both, setters can replace them,
 * and nothing else is done.
 */
package com.sollaro.android.crypto.model;

public class NotifyGetSummary
{
    private Limit limit;
    private Symbol symbol;

    public NotifyGetSummary(Limit limit, Symbol symbol){
        this.limit = limit;
        this.symbol = symbol;
    }

    public Limit getLimit() { return limit; }

    public void setLimit(Limit limit) { this.limit = limit; }

    public Symbol getSymbol() { return symbol;}

    public void setSymbol(Symbol symbol) { this.symbol = symbol; }
}
