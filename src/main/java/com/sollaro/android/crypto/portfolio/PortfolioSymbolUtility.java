package com.sollaro.android.crypto.portfolio;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPageSummary;

import java.util.Arrays;
import java.util.List;

/**
 * Stores each portfolio's display position as an int in the app's private shared preferences,
 * keyed by portfolio id.
 */
public class PortfolioSymbolUtility {

    public static void savePortfolioPosition(Context context, String id, int position) {
        SharedPreferences preferences = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id, position);
        // apply() writes to disk in the background; the new value can be read back at once.
        editor.apply();
    }

    public static int getPortfolioPosition(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        // -1 means no position has been saved for this id.
        return preferences.getInt(id, -1);
    }

    public static List<PortfolioPageSummary> getReorderedPortfolio(List<PortfolioPageSummary> portfolioList, Context context) {
        // A fixed-size list over an array of nulls, one slot per portfolio. set() works here, but
        // add or remove would throw. Slots that no saved position claims are filled further down.
        List<PortfolioPageSummary> lastSavedPortfolio = Arrays.asList(new PortfolioPageSummary[portfolioList.size()]);
        if (portfolioList.isEmpty()) {
            return portfolioList;
        }
        // Only the first portfolio is checked. If it has no saved position, the whole list is
        // treated as never reordered and returned as is.
        if (getPortfolioPosition(context, portfolioList.get(0).getId()) == -1) {
            return portfolioList;
        }

        // Place each portfolio at its saved position
        for (int i = 0; i < portfolioList.size(); i++) {
            int position = getPortfolioPosition(context, portfolioList.get(i).getId());

            if (position >= 0) {
                try {
                    // A saved position at or beyond the current size is not used. For example,
                    // position 5 is not used when only 4 portfolios are loaded.
                    if (position < lastSavedPortfolio.size()){
                        lastSavedPortfolio.set(position, portfolioList.get(i));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Portfolios not placed above take the remaining empty slots, in list order
        int slot = 0;
        for (PortfolioPageSummary portfolio : portfolioList) {
            if (!lastSavedPortfolio.contains(portfolio)) {
                while (lastSavedPortfolio.get(slot) != null) {
                    slot++;
                }
                lastSavedPortfolio.set(slot, portfolio);
            }
        }

        return lastSavedPortfolio;
    }

}
