/*
 * Hosts a two-page settings screen in which a ViewPager, fed by a FragmentStatePagerAdapter, shows
 * a MessageFragment on page 0 and an SMTPFragment on page 1, with a TabLayout bound to the same
 * pager. The page shown first comes from the optional "TabPosition" int extra on the launching
 * intent and falls back to 0. The action bar is replaced by a custom view whose back area finishes
 * the activity. Every touch passes through dispatchTouchEvent, which drops focus and hides the
 * soft keyboard when a tap lands outside the focused EditText.
 */
package com.brirofen.powersentry.pro;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brirofen.powersentry.pro.Fragments.MessageFragment;
import com.brirofen.powersentry.pro.Fragments.SMTPFragment;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

public class Configuration extends AppCompatActivity
{
    AppPreferences pref;
    TabLayout tabsConfiguration;
    ViewPager mViewPager;
    DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    TabItem tabMailSetUp , tabMessage;
    /**
     * Index of the page to open. onCreate must set it before initView, because initView hands it
     * to the pager.
     */
    int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration);
        pref = new AppPreferences(getApplicationContext());
        selectedTab = 0;

        // Without the extra the value stays 0, which is the Message page.
        if(getIntent().hasExtra("TabPosition")){
            selectedTab = getIntent().getIntExtra("TabPosition",0);
        }

        setUpActionBar();
        initView();
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // Inflated without a parent, because ActionBar.setCustomView attaches the view itself.
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_actionbar, null);
        final TextView titleText = (TextView) view.findViewById(R.id.lblActionBarTitle);
        RelativeLayout viewBack = view.findViewById(R.id.viewBack);
        viewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping this area finishes the activity and returns to the caller.
        viewBack.setVisibility(View.VISIBLE);
        titleText.setText("Settings");
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
    }

    private void initView() {

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);

        // The current item is set before the tabs are bound, so setupWithViewPager selects the tab
        // that matches this page.
        mViewPager.setCurrentItem(selectedTab);

        tabsConfiguration = (TabLayout) findViewById(R.id.tabsConfiguration);

        tabMessage = tabsConfiguration.findViewById(R.id.tabMessage);
        tabMailSetUp = tabsConfiguration.findViewById(R.id.tabMailSetUp);

        tabsConfiguration.setupWithViewPager(mViewPager);
        // A limit of 2 with only two pages keeps both fragments alive, so switching tabs does not
        // destroy the other page's views or its unsaved edits.
        mViewPager.setOffscreenPageLimit(2);

        // Moves the pager to the tapped tab's position. Unselect and reselect events do nothing.
        tabsConfiguration.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                mViewPager.setCurrentItem(pos);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * getItem builds a fresh fragment when asked: index 0 gives MessageFragment and any other
     * index gives SMTPFragment. getCount of 2 limits the pager to indices 0 and 1.
     */
    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {

        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                return new MessageFragment();
            } else {
                return new SMTPFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Message";
                case 1:
                    return "MAIL SETUP";


            }
            // Reached only for a position other than 0 or 1, and getCount keeps the pager from
            // asking for one.
            return null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Reacts only to ACTION_DOWN, so each tap is handled once. It compares the tap's raw
        // coordinates with the focused field's global visible rectangle and, on a miss, clears
        // focus and hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches whatever view is under it.
        return super.dispatchTouchEvent(event);
    }
}
