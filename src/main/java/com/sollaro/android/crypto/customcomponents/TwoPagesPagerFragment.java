package com.sollaro.android.crypto.customcomponents;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;

/**
 * A Fragment Base class for two pages view pagers.
 * the class create a view pager with
 * <pre>
 * [first screen name]    [second screen name]
 * [first fragment       ][second fragment ]
 * [  is here            ][       is here  ]
 * [so is this           ][   so is this   ]
 * [ and this            ][     and this   ]
 * </pre>
 *
 * The layout R.layout.list_pager_fragment is expected to contain the views
 * firstTabName, firstTabSelected, secondTabName, secondTabSelected and containerViewPager.
 */

public abstract class TwoPagesPagerFragment extends TTFragment {


    private ViewPager pager;
    private FragmentPagerAdapter pagerAdapter;
    private TextView firstTabName;
    private TextView secondTabName;
    private View firstTabSelected;
    private View secondTabSelected;
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    /**
     * Creates the view with two button and a ViewPager
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.list_pager_fragment, container, false);
        pager = (ViewPager) v.findViewById(R.id.containerViewPager);
        // The child fragment manager keeps the page fragments tied to this fragment's lifecycle
        // rather than the activity's.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        firstTabName = (TextView) v.findViewById(R.id.firstTabName);
        firstTabName.setText(getFirstTabName());
        firstTabName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indices 0 and 1 must match the positions handled in PagerAdapter.getItem.
                pager.setCurrentItem(0);
            }
        });

        secondTabName = (TextView) v.findViewById(R.id.secondTabName);
        secondTabName.setText(getSecondTabName());
        secondTabName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        firstTabSelected = v.findViewById(R.id.firstTabSelected);
        secondTabSelected = v.findViewById(R.id.secondTabSelected);

        // The listener is added only after all four tab views are assigned, because onPageSelected
        // colours them.
        pager.addOnPageChangeListener(onPageChangeListener);
        return v;
    }

    /**
     * Page pagerAdapter inner class makes the num of fragments and pager screens names
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Positions 0 and 1 are the only ones the pager asks for, so the null default branches
         * below are not reached through the pager.
         */
        static final int NUM_ITEMS = 2;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position is already
            // held by the fragment manager, so the getters should return a fresh instance each
            // time.
            switch (position) {
                case 0:
                    return getFirstFragment();
                case 1:
                    return getSecondFragment();

                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles should match the text set on the two tab TextViews in onCreateView.
            switch (position) {
                case 0:
                    return getFirstTabName();
                case 1:
                    return getSecondTabName();


                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }


    /**
     * Private method for setting the tab names upon value
     *
     * @param position of the tab
     */
    private void setTabNamesAndSelectedMark(int position) {

        // The two cases mirror each other, with the tab views swapped. Any other position leaves
        // the colours unchanged. getActivity() must be non-null here, which holds while the
        // pager's callbacks run.
        switch (position) {
            case 0:
                firstTabName.setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selected_text));
                firstTabSelected.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selection_selected));
                secondTabName.setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selection_selected));
                secondTabSelected.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selection_unselected));
                break;
            case 1:
                firstTabName.setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selection_selected));
                firstTabSelected.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selection_unselected));
                secondTabName.setTextColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selected_text));
                secondTabSelected.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pager_tab_selection_selected));
                break;

            default:
                break;


        }


    }

    /**
     * Change tab colors when a page is selected
     */
    protected final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // Record the page before recolouring, so currentPage is already updated when the tabs
            // change.
            currentPage = position;
            setTabNamesAndSelectedMark(position);

        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * get first fragment to set in the first Pager screen
     *
     * @return a fragment
     */
    protected abstract Fragment getFirstFragment();

    /**
     * get second fragment to set in the second Pager screen
     *
     * @return a fragment
     */
    protected abstract Fragment getSecondFragment();

    /**
     * get first tab name in a string
     */
    protected abstract String getFirstTabName();

    /**
     * get second tab name in a string
     */
    protected abstract String getSecondTabName();


}
