/*
 * Stores the watchlist as one string of ';'-separated symbol ids in the
 * "com.sollaro.android.crypto" preferences, and keeps a separate widget watchlist in
 * "WidgetSharedPreferences". Add, remove, membership and cleanup methods work on that string with
 * StringTokenizer, while the array methods turn it into Symbol objects resolved through
 * SymbolsArrayUtil against the lists held by DataConfiguration, and write such arrays back. Adding
 * and removing also pass an Action, stamped with the current time, to ADS.send. Every read goes
 * through getCurrentWatchlistString, which returns "" on a null context or an exception.
 */
package com.sollaro.android.crypto.list.watchlist;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datamining.ADS;
import com.sollaro.android.crypto.datamining.Action;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 *
 * This class has static methods for working with watchlist symbols.
 * path for variable is
 * com.sollaro.android.crypto SharedPreferences -> current_crypto_watchlist
 *
 */
public class WatchListSymbolsUtility {

    /**
     * Set initial watchlist currency pairs.
     * @param context: where we access application
     */
    public static void addInitialSymbolsToWatchList(Context context) {
        // Each id goes through addToWatchList, so ids already stored are skipped and each new one
        // sends its own action.
        for(String id : AppConstants.INITIAL_WATCHLIST_SYMBOLS_ID) {
            addToWatchList(context, id);
        }
    }


     /**
     * Add symbol to current watchlist
     */
     public static void addToWatchList(Context context, Symbol symbol) {
        // Only the symbol's id is stored; name and exchange are looked up again when the list is
        // read.
        addToWatchList(context, symbol.id);
     }

    /**
     * Add symbol to current watchlist
     */
    public static void addToWatchList(Context context, String id) {
        // The watchlist is stored as ';'-separated ids under current_crypto_watchlist in the
        // "com.sollaro.android.crypto" preferences file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.sollaro.android.crypto", Context.MODE_PRIVATE);

        String currentWatchList = getCurrentWatchlistString(context);

        // if the symbol already exist
        if (containsId(currentWatchList, id)) {
            // A duplicate causes no write and no action.
            return;
        }
        // Appending produces a leading separator; for example, starting from "", adding a then b
        // gives ";a;b". The tokenizer skips empty pieces, so this parses the same as "a;b;".
        currentWatchList = currentWatchList + ";" + id;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_crypto_watchlist", currentWatchList);
        editor.apply();

        /*
            Send data mining messages
         */
        Action action = Action.buildWatchlistAddAction(id);
        action.start = new Date().getTime();
        // Sent only after the new list has been handed to the editor.
        ADS.send(context, action);
    }


     /**
     * Remove symbol from current watchlist
     */
    public static void removeFromWatchList(Context context, Symbol symbol) {
         SharedPreferences sharedPreferences = context.getSharedPreferences(
                 "com.sollaro.android.crypto", Context.MODE_PRIVATE);

         String currentWatchlist = getCurrentWatchlistString(context);
         // keep every stored id that is not exactly the removed id
         StringBuffer stringBuffer = new StringBuffer();
         // Rebuilds the string from the kept tokens with a leading ';'; for example, removing b
         // from ";a;b;c" gives ";a;c". Every stored copy of the id is dropped.
         StringTokenizer st = new StringTokenizer(currentWatchlist, ";");
         while (st.hasMoreTokens()) {
             String token = st.nextToken();
             if (!token.equals(symbol.id)) {
                 stringBuffer.append(";");
                 stringBuffer.append(token);
             }
         }
         currentWatchlist = stringBuffer.toString();

         SharedPreferences.Editor editor = sharedPreferences.edit();
         editor.putString("current_crypto_watchlist", currentWatchlist);
         editor.apply();

         /*
            Send data mining messages
         */
         Action action = Action.buildWatchlistRemoveAction(symbol);
         action.start = new Date().getTime();
         ADS.send(context, action);
    }


    /**
     * Whether the symbols is include in current watchlist, checked on the stored string
     * without parse to ArrayList
     */
    public static boolean whetherTheSymbolExists(Symbol symbol, Context context) {
        String currentWatchlist = getCurrentWatchlistString(context);
        // Matches whole tokens, not substrings, so a stored "BTCUSD" does not count as containing
        // the id "BTC".
        return containsId(currentWatchlist, symbol.id);
    }

    private static boolean containsId(String watchlist, String id) {
        StringTokenizer st = new StringTokenizer(watchlist, ";");
        while (st.hasMoreTokens()) {
            if (st.nextToken().equals(id)) {
                return true;
            }
        }
        return false;
    }


     /**
     * Removes symbols from the stored watchlist that are not found
     * in the loaded symbol lists.
     */
     public static void checkWatchlistSymbolsExists(Context context) {
        StringBuffer stringBuffer = new StringBuffer();
        String currentWatchlist = getCurrentWatchlistString(context);
        String token;

        // An empty stored list returns without writing anything.
        if (currentWatchlist.isEmpty()) {
            return;
        }
        StringTokenizer st = new StringTokenizer(currentWatchlist, ";");
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.isEmpty()) {
                continue;
            }
           // Resolution depends on the coinsSymbols and commonSymbolsList held by
           // DataConfiguration at call time. Ids that do not resolve are dropped, and the order of
           // the rest is kept.
           Symbol s = SymbolsArrayUtil.findSymbolById(
                   token,
                   DataConfiguration.getInstance().coinsSymbols,
                   DataConfiguration.getInstance().commonSymbolsList);

           if (s != null) {
               stringBuffer.append(token);
               stringBuffer.append(";");
           }
        }

         SharedPreferences sharedPreferences = context.getSharedPreferences(
                 "com.sollaro.android.crypto", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sharedPreferences.edit();
         // Rewrites the list in trailing-separator form, for example "a;c;".
         editor.putString("current_crypto_watchlist", stringBuffer.toString());
         editor.apply();
    }


     /**
     * Return the string representation that contain SYMBOLS ID that belongs to current watchlist
     * @param context is current state of application
     */
     public static String getCurrentWatchlistString(Context context) {
         // A null context, a missing key or a thrown exception all give "", which callers treat as
         // an empty watchlist.
         if (context == null) {
             return "";
         }

         try {
             SharedPreferences sharedPreferences;
               sharedPreferences = context.getSharedPreferences(
                       "com.sollaro.android.crypto", Context.MODE_PRIVATE);
             String result = sharedPreferences.getString(
                     "current_crypto_watchlist", "");
             return result;
            } catch (Exception e) {
                return "";
            }
        }

    /**
     * Same read as getCurrentWatchlistString, but from the widget's own preferences file and key.
     */
    public static String getCurrentWidgetWatchlistString(Context context) {
        if (context == null) {
            return "";
        }

        try {
            SharedPreferences sharedPreferences;
            sharedPreferences = context.getSharedPreferences(
                    "WidgetSharedPreferences", Context.MODE_PRIVATE);
            String result = sharedPreferences.getString(
                    "WIDGET_CURRENT_WATCHLIST", "");
            return result;
        } catch (Exception e) {
            return "";
        }
    }


    public static ArrayList<Symbol> getCurrentWatchlistSymbolsArray(Context context) {
        // Defaults to resolving names, so unresolved ids are left out.
        return getCurrentWatchlistSymbolsArray(context, true);
    }

         /*
        Get all symbols for all symbols from current watchlist, taken from SharedPreferences.
        For ID matching findSymbolById() is used
     */

     public static ArrayList<Symbol> getCurrentWatchlistSymbolsArray(Context context, boolean lookForNameAndExch) {
        ArrayList<Symbol> watchlistSymbolsArray = new ArrayList<>();
        watchlistSymbolsArray.clear();
        String currentWatchlist = getCurrentWatchlistString(context);
        int counterOnCurrentWatchlist = 0;
        Symbol s;
        Symbol s2;

         StringTokenizer st = new StringTokenizer(currentWatchlist, ";");
         while (st.hasMoreTokens()) {
             String token = st.nextToken();

             if (token.isEmpty()) {
                 continue;
             }

             // The counter increases for every non-empty token, including ones dropped later, so
             // the values passed follow each id's stored position (0, 1, 2, and so on).
             s = new Symbol(token, Util.toThreeDigitString(counterOnCurrentWatchlist++), true, false, "");
             s.id = token;

             // When resolving, name and exchange are copied from the matched symbol and ids with
             // no match are skipped. Otherwise every id is kept with only its id set.
             if (lookForNameAndExch) {
                 s2 = SymbolsArrayUtil.findSymbolById(s.id, DataConfiguration.getInstance().coinsSymbols,
                            DataConfiguration.getInstance().commonSymbolsList);

                 if (s2 != null) {
                     s.setName(s2.getName());
                     s.stockExchangeName = s2.stockExchangeName;
                     watchlistSymbolsArray.add(s);
                 }
             } else {
                 watchlistSymbolsArray.add(s);
             }
         }
         return watchlistSymbolsArray;
     }

    /**
     * Same parsing and resolution as getCurrentWatchlistSymbolsArray, applied to the widget list
     * string.
     */
    public static ArrayList<Symbol> getCurrentWidgetWatchlistSymbolsArray(Context context, boolean lookForNameAndExch) {
        ArrayList<Symbol> watchlistSymbolsArray = new ArrayList<>();
        watchlistSymbolsArray.clear();
        String currentWatchlist = getCurrentWidgetWatchlistString(context);
        int counterOnCurrentWatchlist = 0;
        Symbol s;
        Symbol s2;

        StringTokenizer st = new StringTokenizer(currentWatchlist, ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (token.isEmpty()) {
                continue;
            }

            s = new Symbol(token, Util.toThreeDigitString(counterOnCurrentWatchlist++), true, false, "");
            s.id = token;

            if (lookForNameAndExch) {
                s2 = SymbolsArrayUtil.findSymbolById(s.id, DataConfiguration.getInstance().coinsSymbols,
                        DataConfiguration.getInstance().commonSymbolsList);

                if (s2 != null) {
                    s.setName(s2.getName());
                    s.stockExchangeName = s2.stockExchangeName;
                    watchlistSymbolsArray.add(s);
                }
            } else {
                watchlistSymbolsArray.add(s);
            }
        }
        return watchlistSymbolsArray;
    }

     /** Export array to SharedPreferences
     * @param watchlistSymbolsArray: the array that will be exported to context
     * @param context: current application context
     */
     public static void saveWatchlistSymbolsArray(ArrayList<Symbol> watchlistSymbolsArray, Context context) {
        // Replaces the whole stored list, so the array's order becomes the watchlist order; an
        // empty array stores "".
        StringBuffer stringBuffer = new StringBuffer();

        // Build String representation of current watchlist
        for (int i = 0; i < watchlistSymbolsArray.size(); i++) {
            stringBuffer.append(watchlistSymbolsArray.get(i).id);
            stringBuffer.append(";");
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_crypto_watchlist", stringBuffer.toString());
        editor.apply();
     }

    public static void saveWidgetWatchlistSymbolsArray(ArrayList<Symbol> watchlistSymbolsArray, Context context) {
        StringBuffer stringBuffer = new StringBuffer();

        // Build String representation of current watchlist
        for (int i = 0; i < watchlistSymbolsArray.size(); i++) {
            stringBuffer.append(watchlistSymbolsArray.get(i).id);
            stringBuffer.append(";");
        }

        // Writes to the widget's preferences file and key, leaving the main watchlist untouched.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "WidgetSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("WIDGET_CURRENT_WATCHLIST", stringBuffer.toString());
        editor.apply();
    }


    /*
        Dialog logic for unique starting
     */

    public static void startWatchlistVersionCodeDialog(Context context, boolean isStarted) {
         // Stores a single boolean flag that areDialogVersionAlreadyStarted reads back.
         SharedPreferences sharedPref = context.getSharedPreferences(
                 "com.sollaro.android.crypto", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sharedPref.edit();
         editor.putBoolean("WATCHLIST_VERSION_DIALOG_KEY", isStarted);
         editor.apply();
     }

     public static boolean areDialogVersionAlreadyStarted(Context context) {
         SharedPreferences sharedPref = context.getSharedPreferences(
                 "com.sollaro.android.crypto", Context.MODE_PRIVATE);
         // Reads false until startWatchlistVersionCodeDialog has stored a value.
         boolean isStarted = sharedPref.getBoolean("WATCHLIST_VERSION_DIALOG_KEY", false);
         return isStarted;
     }
 }
