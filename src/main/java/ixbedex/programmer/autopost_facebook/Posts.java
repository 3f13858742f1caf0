/*
 * Hosts three pages (post, posted and setting) in a ViewPager paired with a TabLayout whose tabs
 * are added by hand. Swiping the pager and tapping a tab both end in changePageTo, which selects
 * the matching tab, swaps each tab icon between its select and unselect drawable and sets the
 * title text. A tab tap also moves the pager, and the resulting page change calls changePageTo
 * again. Its select() call on the already selected tab lands in the empty onTabReselected, so the
 * exchange stops there.
 */
package ixbedex.programmer.autopost_facebook;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class Posts extends AppCompatActivity {
    private TabLayout tablayout;
    private ViewPager viewPager;

    private TabLayout.Tab post;
    private TabLayout.Tab posted;
    private TabLayout.Tab setting;

    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posts);

        matchingView();
        setTab();
    }

    private void matchingView(){
        tablayout = findViewById(R.id.posts_tablayout);
        viewPager = findViewById(R.id.posts_viewpager);

        tv_title = findViewById(R.id.tv_title);
    }

    /**
     * Tabs are added before any listener is attached, so the first added tab becoming selected
     * triggers no callback. That is why the post tab's icon is set to its selected drawable here.
     */
    private void setTab(){
        post = tablayout.newTab();
        post.setIcon(R.drawable.tab_post_select);

        posted = tablayout.newTab();
        posted.setIcon(R.drawable.tab_posted_unselect);

        setting = tablayout.newTab();
        setting.setIcon(R.drawable.tab_setting_unselect);

        tablayout.addTab(post);
        tablayout.addTab(posted);
        tablayout.addTab(setting);

        tablayout.setOnTabSelectedListener(new TabLayoutPostOnChange());
        viewPager.setAdapter(new PagerPostAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new PagerPostOnChange());
        // A limit of 3 covers both other pages, so all three fragments stay alive and their views
        // are not rebuilt on a page change.
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Positions are 0 for post, 1 for posted and 2 for setting, matching both the tab add order
     * and PagerPostAdapter.getItem. Any other position changes nothing.
     */
    private void changePageTo(int position){
        switch (position){
            case 0 : {
                post.select();
                post.setIcon(R.drawable.tab_post_select);
                posted.setIcon(R.drawable.tab_posted_unselect);
                setting.setIcon(R.drawable.tab_setting_unselect);
                tv_title.setText("Post");
            } break;
            case 1 : {
                posted.select();
                post.setIcon(R.drawable.tab_post_unselect);
                posted.setIcon(R.drawable.tab_posted_select);
                setting.setIcon(R.drawable.tab_setting_unselect);
                tv_title.setText("Posted");
            } break;

            case 2 : {
                setting.select();
                post.setIcon(R.drawable.tab_post_unselect);
                posted.setIcon(R.drawable.tab_posted_unselect);
                setting.setIcon(R.drawable.tab_setting_select);
                tv_title.setText("Setting");
            } break;
        }
    }

    class PagerPostAdapter extends FragmentStatePagerAdapter {
        public PagerPostAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * getCount limits the pager to positions 0 to 2, so the empty Fragment default covers only
         * positions outside that range.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:{
                    return new F_Post();
                }
                case 1 : {
                    return new F_Posted();
                }
                case 2 : {
                    return new F_Setting();
                }
                default:{
                    return new Fragment();
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    class PagerPostOnChange implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            changePageTo(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class TabLayoutPostOnChange implements TabLayout.OnTabSelectedListener{

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // When the page actually changes, onPageSelected also calls changePageTo, so one tap
            // sets the icons and title twice.
            viewPager.setCurrentItem(tab.getPosition());
            changePageTo(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
}
