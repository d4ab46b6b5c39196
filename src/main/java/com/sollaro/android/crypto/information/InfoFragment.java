/*
 * Inflates two text rows with the regular font. A tap on either row creates the matching helper,
 * TermsOfUse or DataProtection, with the hosting activity. onResume and onPause pair the hiding
 * and showing of the bottom navigation, so it comes back whenever the page leaves the foreground.
 */
package com.sollaro.android.crypto.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.util.FontUtil;

/**
 * The drawer's information page: one row opens the terms of use, the other the data protection
 * policy. The bottom navigation is hidden while it is shown; ListActivity's back handling shows it
 * again.
 */
public class InfoFragment extends TTFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_info_fragment, container, false);

        TextView termsOfUse = view.findViewById(R.id.screens_info_terms_of_use);
        FontUtil.setRegularFont(termsOfUse, getActivity());
        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The object is not kept; constructing it with the activity and the
                // FROM_INFORMATION origin is all the tap does.
                new TermsOfUse(getActivity(), TermsOfUse.FROM_INFORMATION);
            }
        });

        TextView dataProtection = view.findViewById(R.id.screens_info_data_protection);
        FontUtil.setRegularFont(dataProtection, getActivity());
        dataProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DataProtection(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // listActivity comes from TTFragment. The title is set on every resume because other
        // screens, such as the coins table, set their own.
        listActivity.setTitle(getString(R.string.screens_info_title));
        listActivity.hideBottomNavigation(true);
        toolbarCustomization();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shows the navigation again on any pause, not only when going back.
        listActivity.hideBottomNavigation(false);
    }
}
