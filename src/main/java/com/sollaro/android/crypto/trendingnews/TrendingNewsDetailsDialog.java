/*
 * Shows one trending article, or one of its similar-news entries, full screen in a web view, and
 * lets the user step up and down through the article list it was created with. newInstance packs
 * the list and two indexes into the arguments, and onCreate unpacks them and picks the current
 * article. onCreateView wires the web view, the arrow buttons and the share menu, then loads the
 * URL that createUrlToShow builds from a string template. The arrows move selectedNewsIndex
 * through setSelectedNews, reset similarNewsIndex to -1 and reload through onNewsChanged. The
 * progress bar is hidden by TrendingNewsWebView once enough content renders, or by a 7-second
 * timer.
 */
package com.sollaro.android.crypto.trendingnews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.customcomponents.ArrayAdapterWithIcon;
import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.socialsharing.SocialSharing;
import com.sollaro.android.crypto.trendingnews.datafetch.TrendingHttpDataServer;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.TTLog;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TrendingNewsDetailsDialog extends DialogFragment {


    private TrendingArticle selectedTrendingArticle;
    /**
     * selectedNewsIndex indexes trendingArticleArrayList. similarNewsIndex indexes the selected
     * article's similarNewsVector, and -1 means the main article itself is shown.
     */
    private int selectedNewsIndex, similarNewsIndex;
    private ArrayList<TrendingArticle> trendingArticleArrayList;

    protected View mainFragmentLayout;
    private TrendingNewsWebView mWebView;
    private ImageView buttonUp, buttonDown;
    private View socialNetworkShareButton;


    /**
     * The argument keys must match the ones read in onCreate. Pass -1 as similarNewsIndex to open
     * the main article rather than a similar-news entry.
     */
    public static TrendingNewsDetailsDialog newInstance(ArrayList<TrendingArticle> trendingNewsArticleArrayList, int newsIndex, int similarNewsIndex) {
        TrendingNewsDetailsDialog f = new TrendingNewsDetailsDialog();
        Bundle args = new Bundle(0);
        args.putInt("selectedNewsIndex", newsIndex);
        args.putInt("similarNewsIndex", similarNewsIndex);
        args.putParcelableArrayList("trendingArticleArrayList", trendingNewsArticleArrayList);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedNewsIndex = getArguments().getInt("selectedNewsIndex");
        this.similarNewsIndex = getArguments().getInt("similarNewsIndex");
        this.trendingArticleArrayList = getArguments().getParcelableArrayList("trendingArticleArrayList");

        // Nothing clamps the index here, unlike setSelectedNews, so an index outside the list
        // throws.
        this.selectedTrendingArticle = trendingArticleArrayList.get(selectedNewsIndex);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mWebView is assigned in onCreateView, so these calls rely on the view having been
        // created first.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainFragmentLayout = inflater.inflate(R.layout.trending_news_details, container, true);
        mWebView = mainFragmentLayout.findViewById(R.id.web_view);
        mWebView.setDialogParent(this);

        // Black while loading; the delayed task below or TrendingNewsWebView.invalidate switches
        // it to white.
        mWebView.setBackgroundColor(Color.parseColor("#000000"));

        // Because a WebViewClient is set, links the page opens load inside this web view instead
        // of being handed to another app. The overrides only call super.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view,
                                      String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view,
                                       String url) {
                super.onPageFinished(view, url);
            }
        });
        buttonUp = mainFragmentLayout.findViewById(R.id.tt_buttonUp);
        buttonDown = mainFragmentLayout.findViewById(R.id.tt_buttonDown);
        socialNetworkShareButton = mainFragmentLayout.findViewById(R.id.share);

        // The buttons must be looked up before this call, because setListeners skips any that are
        // null.
        setListeners();


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        createUrlToShow();

        // The map from TrendingHttpDataServer.getBasicAuthenticationMap is sent as extra request
        // headers with the built URL.
        mWebView.loadUrl(createUrlToShow(), TrendingHttpDataServer.getBasicAuthenticationMap());


        //Now setup headline bar and set its title
        TextView mHeadlineTextView = mainFragmentLayout.findViewById(R.id.headlineText);
        mHeadlineTextView.setText(getString(R.string.trending_page_name));
        mHeadlineTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        //Setup the backbutton
        ImageButton mBackButton = mainFragmentLayout.findViewById(R.id.buttonBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // Sets the arrows' starting icons and clickability from the opening index.
        checkNavigationButtons();


        // This fallback runs after 7000 ms whatever the load state is. A page whose content never
        // passes the height check in TrendingNewsWebView still leaves the black loading screen.
        final Handler h = new Handler();
        final int delay = 7000; //milliseconds

        h.postDelayed(new Runnable() {
            public void run() {

                mWebView.setBackgroundColor(Color.parseColor("#ffffff"));
                removeProgressBar();
            }
        }, delay);
        return mainFragmentLayout;
    }


    /**
     * The template is the concatenation of two string resources, and each placeholder is filled in
     * turn. When similarNewsIndex is above -1, the similar entry's location and id are used
     * instead of the main article's. The location is URL-encoded so it can stand as a query value.
     * If encoding throws, the error is logged and the raw location is used.
     */
    private String createUrlToShow() {
        String trendingUrl = getActivity().getString(R.string.trending_leading_server_url) + getActivity().getString(R.string.trending_external_links);

        String url = this.selectedTrendingArticle.location;
        String id = this.selectedTrendingArticle.id;

        if (similarNewsIndex > -1) {
            url = this.selectedTrendingArticle.similarNewsVector.elementAt(this.similarNewsIndex).location;
            id = this.selectedTrendingArticle.similarNewsVector.elementAt(this.similarNewsIndex).id;
        }

        // This is string concatenation, not addition: index 3 gives "31", and index 12 gives
        // "121".
        String order = this.selectedNewsIndex + "1";
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception ex) {
            TTLog.e("Exception", getClass().getSimpleName() + " showOriginalNews " + url + " " + ex.toString());
        }

        String urlToShow = trendingUrl.replace("__SRC_HOLDER__", "news_page").
                replace("__ARTICLE_ORDER_HOLDER__", order).
                replace("__ARTICLE_ID_HOLDER__", id).
                replace("__NEWS_URL_HOLDER__", url).
                replace("__AID_HOLDER__", "TT-NAPP1").
                replace("__CID_HOLDER__", AppConstants.getDeviceUID(getActivity()));

        return urlToShow;
    }


    /**
     * Called by the delayed task and by TrendingNewsWebView, possibly many times; hiding an
     * already hidden bar changes nothing.
     */
    public void removeProgressBar() {
        mainFragmentLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void setListeners() {

        if (buttonUp != null) {
            buttonUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Resetting similarNewsIndex before onNewsChanged makes createUrlToShow use
                    // the new main article, not a similar entry of the old one.
                    setSelectedNews(-1);
                    similarNewsIndex = -1;
                    onNewsChanged();
                }
            });
        }

        if (buttonDown != null) {
            buttonDown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setSelectedNews(1);
                    similarNewsIndex = -1;
                    onNewsChanged();
                }
            });
        }


        if (socialNetworkShareButton != null) {
            socialNetworkShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SocialSharing receives a one-element array holding whichever item is
                    // currently shown. That is the similar-news entry when one is selected.
                    Object[] data = new Object[1];
                    data[0] = selectedTrendingArticle;

                    if (similarNewsIndex > -1) {
                        data[0] = (TrendingArticle) selectedTrendingArticle.similarNewsVector.elementAt(similarNewsIndex);
                    }
                    final SocialSharing share = new SocialSharing(getActivity(), data, SocialSharing.TRENDING_SHARING_TYPE);
                    final String[] items = share.getItems();
                    final Integer[] icons = share.getIcons();
                    ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getActivity(), items, icons);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The clicked row index is passed with the items array, so adapter
                            // rows must follow the order of getItems and getIcons.
                            share.shareWith(item, items);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                }
            });
        }
    }

    /**
     * Adds direction, then clamps the result to the range 0 to size-1. For example, index 0 with
     * -1 stays 0. In a five-item list, index 4 with +1 stays 4.
     */
    private void setSelectedNews(int direction) {
        this.selectedNewsIndex = this.selectedNewsIndex + direction;
        this.selectedNewsIndex = selectedNewsIndex < 0 ? 0 : selectedNewsIndex;
        this.selectedNewsIndex = selectedNewsIndex >= trendingArticleArrayList.size() ? trendingArticleArrayList.size() - 1 : selectedNewsIndex;

        if (buttonUp != null && buttonDown != null) {
            checkNavigationButtons();
        }
    }


    private void onNewsChanged() {
        this.selectedTrendingArticle = trendingArticleArrayList.get(selectedNewsIndex);
        // Marks the newly shown article as read in the shared table; only the key's presence is
        // stored.
        TrendingUtil.readTrendingNewsHashtable.put(selectedTrendingArticle.getKey(), "");

        /*Now setup webview*/
        createUrlToShow();

        mWebView.loadUrl(createUrlToShow(), TrendingHttpDataServer.getBasicAuthenticationMap());

    }


    /**
     * At the first index the up arrow is disabled, and at the last index the down arrow is. With a
     * single article both are disabled. Clickability is set here, after setListeners attached the
     * click listeners, so the disabled state holds.
     */
    private void checkNavigationButtons() {
        if (buttonUp != null && buttonDown != null) {
            if (selectedNewsIndex == 0) {
                buttonUp.setImageResource(R.drawable.action_prev_disabled);
                buttonUp.setClickable(false);
            } else {
                buttonUp.setImageResource(R.drawable.action_prev);
                buttonUp.setClickable(true);
            }

            if (selectedNewsIndex == trendingArticleArrayList.size() - 1) {
                buttonDown.setImageResource(R.drawable.action_next_disabled);
                buttonDown.setClickable(false);
            } else {
                buttonDown.setImageResource(R.drawable.action_next);
                buttonDown.setClickable(true);
            }
        }
    }

}
