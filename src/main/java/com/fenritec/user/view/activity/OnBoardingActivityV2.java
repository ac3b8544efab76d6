/*
 * Runs a three-page intro ViewPager in which each page fragment is built from a pair of strings
 * and an image resource picked by position. The skip and next/start buttons and the dot indicators
 * are refreshed when a scroll settles, and the buttons are also refreshed once in onCreate. Skip
 * or start marks onboarding as done in preferences the first time it is used. The user is then
 * sent to MainActivity if OTP is verified, otherwise to LoginActivityV2 with show_skip set.
 * Analytics records the 1-based page on which the user left.
 */
package com.fenritec.user.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.OnBoardingFragment;

import java.util.ArrayList;

/**
 * Shows three fixed intro pages, and index 2 is the last one. The count of 3 is hard-coded in
 * loadDescriptions, updateNavigation and getCount().
 */
public class OnBoardingActivityV2 extends BaseActivity {

    private ViewPager viewPager;
    private OnBoardingPagerAdapter pagerAdapter;
    private LinearLayout indicatorLayout;
    private TextView skipView;
    private TextView nextView;
    /**
     * descriptions and images are indexed by page position in getItem, so onCreate fills both
     * lists before it sets the adapter.
     */
    ArrayList<Pair<String, String>> descriptions;
    ArrayList<Integer> images;

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int current = viewPager.getCurrentItem();
            // This listener is installed only on pages 0 and 1, so the increment targets page 1 or
            // 2 and never goes past the last page.
            viewPager.setCurrentItem(++current);
        }
    };

    private View.OnClickListener onboardingDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The next screen is started only while the flag is still false. Once onboarding is
            // done, this listener only logs the exit and finishes, going back to whatever screen
            // opened this one.
            if(!preferences.getBoolean("com.fenritec.user.data.user.is_on_boarding_done", false)) {
                preferences.putBoolean("com.fenritec.user.data.user.is_on_boarding_done", true);
                Intent intent;
                if(UserStore.isOtpVerified(preferences)) {
                    intent = new Intent(OnBoardingActivityV2.this, MainActivity.class);
                } else {
                    intent = new Intent(OnBoardingActivityV2.this, LoginActivityV2.class);
                    intent.putExtra("show_skip", true);
                }
                startActivity(intent);
            }
            // Turns the 0-based page index into a page number: skipping on the first page reports
            // 1.
            FenritecApplication.getInstance().getAnalyticsTracker().trackOnBoardingExit(viewPager.getCurrentItem() + 1);
            finish();
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // onPageSelected is empty, so the buttons and dots change only here, after a swipe or
            // a next tap has settled.
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                updateNavigation();
                updateIndicators(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageSelected(int position) {

        }
    };

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.intro_viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.lin_lay_page_indicator);
        skipView = (TextView) findViewById(R.id.tv_skip);
        nextView = (TextView) findViewById(R.id.tv_next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_v2);
        bindViews();
        descriptions = loadDescriptions();
        images = new ArrayList<>();
        images.add(R.drawable.onboarding_join_q);
        images.add(R.drawable.onboarding_live_status);
        images.add(R.drawable.onboarding_online_payment);
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // updateIndicators is not called here, so the dots keep the backgrounds from the layout
        // until the first scroll settles.
        updateNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Onboarding Screen", getClass().getSimpleName());
    }

    public ArrayList<Pair<String, String>> loadDescriptions() {
        ArrayList<Pair<String, String>> descriptions = new ArrayList<>();
        String[] descrArray = getResources().getStringArray(R.array.on_boarding_description_texts);
        String[] subDescrArray = getResources().getStringArray(R.array.on_boarding_description_subtexts);
        // Reads only the first three entries of each array. An array with fewer than three entries
        // throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < 3; i++) {
            descriptions.add(new Pair<>(descrArray[i], subDescrArray[i]));
        }
        return descriptions;
    }

    private void updateNavigation() {
        // On the last page, skip is hidden and the next button turns into start and uses the done
        // listener. On the other pages, skip also uses the done listener and next only moves
        // forward.
        if(viewPager.getCurrentItem() == 2) {
            skipView.setVisibility(View.INVISIBLE);
            nextView.setText(R.string.label_start);
            nextView.setOnClickListener(onboardingDoneListener);
        } else {
            skipView.setVisibility(View.VISIBLE);
            skipView.setOnClickListener(onboardingDoneListener);
            nextView.setVisibility(View.VISIBLE);
            nextView.setText(R.string.label_next);
            nextView.setOnClickListener(nextClickListener);
        }
    }

    private void updateIndicators(int position) {
        // Expects one child per page. Child i turns red when i equals position and grey otherwise,
        // so position 1 with three dots gives grey, red, grey.
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            View view = indicatorLayout.getChildAt(i);
            if(position == i) {
                view.setBackgroundResource(R.drawable.circle_red);
            } else {
                view.setBackgroundResource(R.drawable.circle_grey);
            }
        }
    }

    class OnBoardingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds whichever fragment getItem created last, which is not necessarily the page on
         * screen.
         */
        Fragment currentFragment = null;

        public OnBoardingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only for positions it has no fragment for yet,
            // and each call builds a new fragment from that position's text pair and image.
            currentFragment = OnBoardingFragment.newInstance(descriptions.get(position), images.get(position));
            return currentFragment;
        }

        @Override
        public int getCount() {
            // Must match the three entries in descriptions and images, which getItem(int) indexes by
            // position.
            return 3;
        }
    }
}
