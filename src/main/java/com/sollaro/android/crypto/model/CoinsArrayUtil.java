/*
 * Static lookups over a vector of coins, plus a joiner for their group ids.
 */
package com.sollaro.android.crypto.model;

import java.util.Vector;

public class CoinsArrayUtil
{
    /**
     * Linear scan that returns the first coin whose name matches exactly; it returns null for a
     * null or empty vector, or when nothing matches.
     */
    public static Coin getCoinByName(String name, Vector<Coin> coins)
    {
        if(coins == null || coins.size() == 0) return null;

        for(Coin coin : coins)
        {
            if (coin.name.equals(name))
            {
                return coin;
            }
        }

        return null;
    }

    public static Coin getCoinByGroupId(String sgid, Vector<Coin> coins)
    {
        if (coins == null || coins.size() == 0) return null;

        for (Coin coin : coins)
        {
            if (coin.symbolGroupId.equals(sgid))
            {
                return coin;
            }
        }

        return null;
    }

    /**
     * Joins group ids with "+", e.g. "a" and "b" give "a+b"; an empty vector gives an empty
     * string.
     */
    public static String getCoinsGroupId(Vector<Coin> coins)
    {
        StringBuffer sb = new StringBuffer();
        int size = coins.size();
        for (int i=0; i<size; i++)
        {
            if(i > 0) sb.append("+");
            sb.append(coins.get(i).symbolGroupId);
        }
        return sb.toString();
    }
}
