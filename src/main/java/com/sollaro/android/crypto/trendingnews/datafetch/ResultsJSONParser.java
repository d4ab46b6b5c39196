/*
 * Turns JSON response bodies from the trending-news service into lists of TrendingArticle objects.
 * Each method reads the whole stream into a string, walks one expected array and copies string
 * fields into new articles. Parsing is all-or-nothing: any missing key, wrong type or malformed
 * text throws, is logged, and makes the method return null instead of a partial list. This is how
 * callers such as BATMainSearch tell a failure from an empty result.
 */
package com.sollaro.android.crypto.trendingnews.datafetch;

import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsJSONParser {
    /**
     * Expects an object with news.articles, an array of article objects; an empty array yields an
     * empty list, not null.
     */
    public static ArrayList<TrendingArticle> buildNewsList(InputStream in) {
        String result = Util.getStringFromStream(in);
        ArrayList<TrendingArticle> contentList = new ArrayList<>();
        JSONObject jsonObject = null;
        JSONArray jsonContent = null;

        try {
            jsonObject = new JSONObject(result);
            JSONObject news = jsonObject.getJSONObject("news");
            jsonContent = news.getJSONArray("articles");

            for (int i = 0; i < jsonContent.length(); i++) {
                // optJSONObject returns null for an element that is not an object, so the next
                // getString throws a NullPointerException, which the catch below turns into a null
                // result.
                JSONObject jsonChildNode = jsonContent.optJSONObject(i);
                TrendingArticle trendingArticle = new TrendingArticle();
                // getString throws when a key is absent, so all eight fields are mandatory for
                // every article.
                trendingArticle.id = jsonChildNode.getString("id");
                trendingArticle.location = jsonChildNode.getString("location");
                trendingArticle.title = jsonChildNode.getString("title");
                trendingArticle.text = jsonChildNode.getString("text");
                trendingArticle.wordCount = jsonChildNode.getString("wordCount");
                trendingArticle.picture = jsonChildNode.getString("picture");
                trendingArticle.publicationDate = jsonChildNode.getString("publicationDate");
                trendingArticle.source = jsonChildNode.getString("source");
                contentList.add(trendingArticle);
            }
        } catch (Exception e) {
            TTLog.e("Exception", "ResultsJSONParser.buildNewsList  " + e.toString());
            contentList = null;
        }
        return contentList;
    }

    /**
     * Reads a top-level topics array; unlike buildNewsList it skips wordCount and also requires
     * topicId and similarCount.
     */
    public static ArrayList<TrendingArticle> buildTopicsList(InputStream in) {
        String result = Util.getStringFromStream(in);
        ArrayList<TrendingArticle> contentList = new ArrayList<>();
        JSONObject jsonObject = null;
        JSONArray jsonContent = null;

        try {
            jsonObject = new JSONObject(result);
            jsonContent = jsonObject.getJSONArray("topics");

            for (int i = 0; i < jsonContent.length(); i++) {
                JSONObject jsonChildNode = jsonContent.optJSONObject(i);
                TrendingArticle trendingArticleInfo = new TrendingArticle();
                trendingArticleInfo.id = jsonChildNode.getString("id");
                trendingArticleInfo.location = jsonChildNode.getString("location");
                trendingArticleInfo.title = jsonChildNode.getString("title");
                trendingArticleInfo.text = jsonChildNode.getString("text");
                trendingArticleInfo.picture = jsonChildNode.getString("picture");
                trendingArticleInfo.publicationDate = jsonChildNode.getString("publicationDate");
                trendingArticleInfo.source = jsonChildNode.getString("source");
                trendingArticleInfo.topicId = jsonChildNode.getString("topicId");
                trendingArticleInfo.similarCount = jsonChildNode.getString("similarCount");

                // The topic is added before its similar articles are read, but a failure in that
                // nested loop still discards the whole list through the catch.
                contentList.add(trendingArticleInfo);

                // topSimilar is optional; similarNewsVector is created only when the array has at
                // least one entry, so topics without one keep the field's default value.
                if (jsonChildNode.has("topSimilar")) {
                    JSONArray jsonContentSimilar = jsonChildNode.getJSONArray("topSimilar");
                    if (jsonContentSimilar.length() > 0) {
                        trendingArticleInfo.similarNewsVector = new Vector<>();

                        for (int j = 0; j < jsonContentSimilar.length(); j++) {
                            JSONObject jsonChildNodeSimilar = jsonContentSimilar.optJSONObject(j);
                            // Similar entries need seven fields, without wordCount, and are nested
                            // under their topic rather than added to contentList.
                            TrendingArticle trendingArticleSimilarInfo = new TrendingArticle();
                            trendingArticleSimilarInfo.id = jsonChildNodeSimilar.getString("id");
                            trendingArticleSimilarInfo.location = jsonChildNodeSimilar.getString("location");
                            trendingArticleSimilarInfo.title = jsonChildNodeSimilar.getString("title");
                            trendingArticleSimilarInfo.text = jsonChildNodeSimilar.getString("text");
                            trendingArticleSimilarInfo.picture = jsonChildNodeSimilar.getString("picture");
                            trendingArticleSimilarInfo.publicationDate = jsonChildNodeSimilar.getString("publicationDate");
                            trendingArticleSimilarInfo.source = jsonChildNodeSimilar.getString("source");
                            trendingArticleInfo.similarNewsVector.add(trendingArticleSimilarInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            TTLog.e("Exception", "ResultsJSONParser.buildTopicsList  " + e.toString());
            contentList = null;
        }
        return contentList;
    }

    /**
     * Reads a top-level articles array whose entries each hold a mainArticle object and an
     * optional similarStories array.
     */
    public static ArrayList<TrendingArticle> buildSimilarNewsList(InputStream in) {
        String result = Util.getStringFromStream(in);
        ArrayList<TrendingArticle> contentList = new ArrayList<>();
        JSONObject jsonObject = null;
        JSONArray jsonContent = null;

        try {
            jsonObject = new JSONObject(result);
            jsonContent = jsonObject.getJSONArray("articles");

            for (int i = 0; i < jsonContent.length(); i++) {
                JSONObject jsonChildNode = jsonContent.optJSONObject(i);
                // getJSONObject throws if mainArticle is absent and fails the whole parse, whereas
                // similarStories is checked with has first.
                JSONObject jsonChildNodeMainContent = jsonChildNode.getJSONObject("mainArticle");
                TrendingArticle contentInfoMain = new TrendingArticle();
                contentInfoMain.id = jsonChildNodeMainContent.getString("id");
                contentInfoMain.location = jsonChildNodeMainContent.getString("location");
                contentInfoMain.title = jsonChildNodeMainContent.getString("title");
                contentInfoMain.text = jsonChildNodeMainContent.getString("text");
                contentInfoMain.wordCount = jsonChildNodeMainContent.getString("wordCount");
                contentInfoMain.picture = jsonChildNodeMainContent.getString("picture");
                contentInfoMain.publicationDate = jsonChildNodeMainContent.getString("publicationDate");
                contentInfoMain.source = jsonChildNodeMainContent.getString("source");
                // The output is flat: each main article is followed directly by its similar
                // stories, so two entries with three similar stories each give eight items.
                contentList.add(contentInfoMain);

                if (jsonChildNode.has("similarStories")) {
                    JSONArray jsonContentSimilar = jsonChildNode.getJSONArray("similarStories");
                    for (int j = 0; j < jsonContentSimilar.length(); j++) {
                        JSONObject jsonChildNodeSimilar = jsonContentSimilar.optJSONObject(j);
                        TrendingArticle trendingArticleInfoSimilar = new TrendingArticle();
                        trendingArticleInfoSimilar.id = jsonChildNodeSimilar.getString("id");
                        trendingArticleInfoSimilar.location = jsonChildNodeSimilar.getString("location");
                        trendingArticleInfoSimilar.title = jsonChildNodeSimilar.getString("title");
                        trendingArticleInfoSimilar.text = jsonChildNodeSimilar.getString("text");
                        trendingArticleInfoSimilar.wordCount = jsonChildNodeSimilar.getString("wordCount");
                        trendingArticleInfoSimilar.picture = jsonChildNodeSimilar.getString("picture");
                        trendingArticleInfoSimilar.publicationDate = jsonChildNodeSimilar.getString("publicationDate");
                        trendingArticleInfoSimilar.source = jsonChildNodeSimilar.getString("source");
                        contentList.add(trendingArticleInfoSimilar);
                    }
                }
            }
        } catch (Exception e) {
            TTLog.e("Exception", "ResultsJSONParser.buildSimilarNewsList  " + e.toString());
            contentList = null;
        }
        return contentList;
    }
}
