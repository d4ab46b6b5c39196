/*
 * Renders each trending article as a list row with a cropped thumbnail, title, source, relative
 * date and text, dimmed when the article's key is in TrendingUtil's read table. Each getView call
 * inflates a new row. The article object itself carries the shownMore flag, so the
 * similar-articles section keeps its expanded state when a row is rebuilt. When a news-type list
 * binds its last row past index 5, the fragment is asked for more news. Clicks on the row or on
 * one of up to two similar articles go back to the fragment with the list position and a similar
 * index.
 */
package com.sollaro.android.crypto.trendingnews;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Util;

import java.net.URLEncoder;

public class MainListAdapter extends ArrayAdapter<TrendingArticle> {
    /**
     * This is the only type value that enables paging in getView.
     */
    public static final int NEWS = 0;
    private final Context context;
    private LayoutInflater inflater;

    private int type;
    private TrendingNewsFragment trendingNewsFragment;

    /**
     * Static and overwritten by each constructor, so all adapters share the size computed from the
     * most recent screen width.
     */
    private static String IMAGE_SIZE = "100x100";
    private static String IMAGE_QUALITY = "0.85";
    /**
     * The thumbnail side is the screen width divided by this factor.
     */
    private static int IMAGE_SIZE_FACTOR = 7;

    public MainListAdapter(Context context, TrendingNewsFragment trendingNewsFragment, int type) {
        super(context, 0);
        this.context = context;
        this.trendingNewsFragment = trendingNewsFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
        int tmp = AppConstants.getDeviceScreenWidth(context);
        // Uses integer division: a screen 1080 pixels wide gives 1080 / 7 = 154, so IMAGE_SIZE
        // becomes 154x154.
        String imgSize = "" + (tmp / IMAGE_SIZE_FACTOR);
        IMAGE_SIZE = imgSize + "x" + imgSize;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // reaching the last row of the news list loads the next page
        if (position > 5 && getCount() == position + 1 && type == NEWS) {
            trendingNewsFragment.fetchMoreNews(context);
        }
        final TrendingArticle trendingArticle = getItem(position);
        // A new row is inflated on every call, so every listener and color below is set on a fresh
        // view.
        View articleRow = inflater.inflate(R.layout.trending_article_item, null);

        articleRow.findViewById(R.id.main_part).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The -1 marks the main article, as opposed to the similar indexes 0 and 1 that
                // findAndFill passes.
                trendingNewsFragment.showTrendingArticle(position, -1);

            }
        });
        TrendingURLImageView imageView = (TrendingURLImageView) articleRow.findViewById(R.id.image);

        TextView titleTV = (TextView) articleRow.findViewById(R.id.title);
        TextView sourceTV = (TextView) articleRow.findViewById(R.id.source);
        TextView dateTV = (TextView) articleRow.findViewById(R.id.date);
        TextView contentTV = (TextView) articleRow.findViewById(R.id.text);

        // A null or empty picture hides the thumbnail instead of loading one.
        if (trendingArticle.picture != null && !trendingArticle.picture.equals("")) {
            imageView.setVisibility(View.VISIBLE);
            String imgUrl = TrendingUtil.correctImageUrl(trendingArticle.picture);
            // The crop template carries placeholders that the replace calls below fill: size,
            // quality, the URL-encoded original image address and a source tag.
            String formattedImageUrl = context.getString(R.string.trending_leading_server_url)
                    + context.getString(R.string.trending_image_crop);
            formattedImageUrl = formattedImageUrl.replace("__IMG_SIZE_HOLDER__", IMAGE_SIZE);
            formattedImageUrl = formattedImageUrl.replace("__IMG_QUALITY_HOLDER__", IMAGE_QUALITY);
            try {
                // If encoding throws, the error is swallowed and the original-URL placeholder
                // stays in the request.
                formattedImageUrl = formattedImageUrl.replace("__ORG_URL_HOLDER__", URLEncoder.encode(imgUrl, "UTF-8"));
            } catch (Exception e) {
            }
            formattedImageUrl = formattedImageUrl.replace("__SRC_HOLDER__", "news_page");
            imageView.setImageUrl(formattedImageUrl, false);
        } else {
            imageView.setVisibility(View.GONE);
        }
        titleTV.setText(Html.fromHtml(trendingArticle.title));
        String textDate = Util.getDateTimeAgoShortRelativeToGMT(trendingArticle.publicationDate, context);
        sourceTV.setText(trendingArticle.source);
        dateTV.setText(textDate);
        contentTV.setText(Html.fromHtml(trendingArticle.text));

        // Both branches set colors, so a row always reflects the current read state of its key.
        if (TrendingUtil.readTrendingNewsHashtable.containsKey(trendingArticle.getKey())) {
            titleTV.setTextColor(ContextCompat.getColor(context, R.color.read_news_gray));
            contentTV.setTextColor(ContextCompat.getColor(context, R.color.read_news_gray));
        } else {
            titleTV.setTextColor(Color.WHITE);
            contentTV.setTextColor(ContextCompat.getColor(context, R.color.news_details_in_list));
        }

        // Without a topic the whole show-more strip is hidden.
        if (trendingArticle.topicId == null) {
            articleRow.findViewById(R.id.show_more_less_strip).setVisibility(View.GONE);
        } else {
            ((TextView) articleRow.findViewById(R.id.similar_count)).setText(trendingArticle.similarCount);
            final TextView showMoreLessButton = (TextView) articleRow.findViewById(R.id.show_more_less);
            showMoreLess(showMoreLessButton, trendingArticle, context);
            showMoreLessButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Visibility is set from the negated flag before the flag flips, so both end
                    // up describing the new state. Swapping these two lines would require passing
                    // the non-negated value.
                    setSimilarVisible(articleRow, !trendingArticle.shownMore);
                    trendingArticle.shownMore = !trendingArticle.shownMore;
                    showMoreLess(showMoreLessButton, trendingArticle, context);
                    articleRow.forceLayout();
                }
            });
            TextView showAllButton = (TextView) articleRow.findViewById(R.id.show_all);
            showAllButton.setText(Html.fromHtml(context.getString(R.string.trending_show_all)));
            showAllButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // Restores the stored expanded or collapsed state on the freshly inflated row.
            setSimilarVisible(articleRow, trendingArticle.shownMore);
            // Only the first two similar articles get slots. Further entries are not shown, and
            // when there is no second entry similar_1 keeps its inflated content.
            if (trendingArticle.similarNewsVector != null) {
                if (trendingArticle.similarNewsVector.size() > 0) {
                    View findView = articleRow.findViewById(R.id.similar_0);
                    findAndFill(trendingArticle.similarNewsVector.elementAt(0), findView, context, trendingNewsFragment, position, 0);
                }
            }
            if (trendingArticle.similarNewsVector != null) {
                if (trendingArticle.similarNewsVector.size() > 1) {
                    View findView = articleRow.findViewById(R.id.similar_1);
                    findAndFill(trendingArticle.similarNewsVector.elementAt(1), findView, context, trendingNewsFragment, position, 1);
                }
            }
        }
        return articleRow;
    }

    /**
     * Fills one similar-article sub-view with the same fields and read coloring as the main row.
     * Its click goes to the fragment with the parent's list position and the slot index 0 or 1.
     */
    private static void findAndFill(final TrendingArticle trendingArticleItem, View findView, final Context context, final TrendingNewsFragment trendingNewsFragment, final int postionInList, final int similarPosition) {
        TextView titleTextView = (TextView) findView.findViewById(R.id.title);
        TextView sourceTV = (TextView) findView.findViewById(R.id.source);
        TextView dateTV = (TextView) findView.findViewById(R.id.date);
        TextView contentTextView = (TextView) findView.findViewById(R.id.text);

        titleTextView.setText(Html.fromHtml(trendingArticleItem.title));
        String textDate = Util.getDateTimeAgoShortRelativeToGMT(trendingArticleItem.publicationDate, context);
        sourceTV.setText(trendingArticleItem.source);
        dateTV.setText(textDate);
        contentTextView.setText(Html.fromHtml(trendingArticleItem.text));

        findView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                trendingNewsFragment.showTrendingArticle(postionInList, similarPosition);
            }
        });

        if (TrendingUtil.readTrendingNewsHashtable.containsKey(trendingArticleItem.getKey())) {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.read_news_gray));
            contentTextView.setTextColor(ContextCompat.getColor(context, R.color.read_news_gray));
        } else {
            titleTextView.setTextColor(Color.WHITE);
            contentTextView.setTextColor(ContextCompat.getColor(context, R.color.news_details_in_list));
        }
    }

    /**
     * Shows or hides both similar slots together; the null checks let it run on a layout that
     * lacks either slot.
     */
    private static void setSimilarVisible(View articleRow, boolean visible) {

        if (visible) {
            if (articleRow.findViewById(R.id.similar_0) != null)
                articleRow.findViewById(R.id.similar_0).setVisibility(View.VISIBLE);
            if (articleRow.findViewById(R.id.similar_1) != null)
                articleRow.findViewById(R.id.similar_1).setVisibility(View.VISIBLE);
        } else {
            if (articleRow.findViewById(R.id.similar_0) != null)
                articleRow.findViewById(R.id.similar_0).setVisibility(View.GONE);
            if (articleRow.findViewById(R.id.similar_1) != null)
                articleRow.findViewById(R.id.similar_1).setVisibility(View.GONE);
        }
    }

    /**
     * When shownMore is true, the button shows the show-less text and icon, otherwise the
     * show-more ones, with the drawable on the right.
     */
    private static void showMoreLess(TextView showMoreLessButton, TrendingArticle trendingArticle, Context context) {
        if (trendingArticle.shownMore) {
            showMoreLessButton.setText(Html.fromHtml(context.getString(R.string.trending_show_less)));
            showMoreLessButton.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.card_show_less), null);
        } else {
            showMoreLessButton.setText(Html.fromHtml(context.getString(R.string.trending_show_more)));
            showMoreLessButton.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.card_show_more), null);

        }
    }
}
