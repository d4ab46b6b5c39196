/*
 * Parses a suggestions response into a list of strings taken from suggestions.namedEntities; any
 * parse error is logged and returns null rather than a partial list.
 */
package com.sollaro.android.crypto.trendingnews.datafetch;

import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionResultsJSONParser {
    public static ArrayList<String> buildResultList(InputStream in) {
        String result = Util.getStringFromStream(in);
        ArrayList<String> contentList = new ArrayList<>();
        JSONObject jsonObject = null;
        JSONArray jsonContent = null;

        try {
            jsonObject = new JSONObject(result);
            JSONObject news = jsonObject.getJSONObject("suggestions");
            jsonContent = news.getJSONArray("namedEntities");

            for (int i = 0; i < jsonContent.length(); i++) {
                // Elements are read by index as strings; an empty array gives an empty list, not
                // null.
                contentList.add(jsonContent.getString(i));
            }
        } catch (Exception e) {
            TTLog.e("Exception", "SuggestionResultsJSONParser.buildNewsList  " + e.toString());
            contentList = null;
        }

        return contentList;
    }
}
