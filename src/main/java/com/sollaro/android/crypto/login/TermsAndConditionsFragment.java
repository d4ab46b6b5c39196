/*
 * Shows the terms page in a WebView loaded from a URL string resource. A close icon swaps the
 * create-account screen back in.
 */
package com.sollaro.android.crypto.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.sollaro.android.crypto.R;

public class TermsAndConditionsFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.terms_and_conditions, container, false);

        ImageView closeFragment = (ImageView) view.findViewById(R.id.close_fragment_icon);
        // The cast requires the host to be LoginActivity. Closing shows its stored create-account
        // fragment with a top-to-bottom slide instead of popping the back stack.
        closeFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((LoginActivity) getActivity()).replaceCreateAccountFragmenttWithAnimation();
            }
        });

        WebView webView = (WebView) view.findViewById(R.id.adview);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setBackgroundColor(getActivity().getResources().getColor(R.color.terms_of_use_background_color));
        // The address comes from a string resource, so it can differ per locale without code
        // changes.
        webView.loadUrl(getActivity().getString(R.string.tt_information_urlTerms));
        return view;
    }
}
