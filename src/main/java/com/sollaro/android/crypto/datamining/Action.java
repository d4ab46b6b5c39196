package com.sollaro.android.crypto.datamining;

import com.sollaro.android.crypto.model.Symbol;

/**
 * One usage event for the data-mining service: its type, its value (a screen name or a symbol
 * id) and its start time in epoch milliseconds, which the caller sets.
 */
public class Action {

    static final String TYPE_VIEW = "view";
    static final String TYPE_WATCHLIST_ADD = "watchlist_add";
    static final String TYPE_WATCHLIST_REMOVE = "watchlist_remove";

    final String type;
    final String value;
    public long start;

    private Action(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public static Action buildViewAction(String screenName) {
        return new Action(TYPE_VIEW, screenName);
    }

    public static Action buildWatchlistAddAction(String id) {
        return new Action(TYPE_WATCHLIST_ADD, id);
    }

    public static Action buildWatchlistRemoveAction(Symbol symbol) {
        return new Action(TYPE_WATCHLIST_REMOVE, symbol.id);
    }
}
