/*
 * Robolectric tests of the Posts activity's three tabs: Post, Posted and Setting. A tab click and
 * a pager swipe must move each other, and both must update the title and each tab's selected or
 * unselected icon. The Setting tab must show the current profile's name, or an empty name without
 * one. Its user row must open Connect and finish Posts. startPosts is also used by PostFlowTest.
 */
package ixbedex.programmer.autopost_facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tabs of Posts, and the Setting tab. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    @Before
    public void startApp() {
        Robolectric.buildActivity(Connect.class).create(); // the app's start initializes the SDK
    }

    @After
    public void signOut() {
        Profile.setCurrentProfile(null);
    }

    /**
     * Starts Posts through resume, then drains the main looper so the work the activity posts has
     * run before tests look up views.
     */
    static Posts startPosts() {
        Posts posts = Robolectric.buildActivity(Posts.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return posts;
    }

    /**
     * Checks the title and the drawable resource each tab's icon came from, comparing tabs
     * 0..icons.length-1 in order.
     */
    private static void assertTabs(Posts posts, String title, int... icons) {
        TabLayout tabs = posts.findViewById(R.id.posts_tablayout);
        assertEquals(title, ((TextView) posts.findViewById(R.id.tv_title)).getText().toString());
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void tabsAndPagerMoveTogether() {
        Posts posts = startPosts();
        TabLayout tabs = posts.findViewById(R.id.posts_tablayout);
        ViewPager pager = posts.findViewById(R.id.posts_viewpager);
        // All three pages' views are expected to be found in the activity right after start, not
        // only the visible page's.
        assertEquals(3, tabs.getTabCount());
        assertTabs(posts, "Post", R.drawable.tab_post_select, R.drawable.tab_posted_unselect, R.drawable.tab_setting_unselect);
        assertNotNull(posts.findViewById(R.id.post_list));
        assertNotNull(posts.findViewById(R.id.posted_list));
        assertNotNull(posts.findViewById(R.id.setting_user));

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // Clicking the third tab's view must move the pager to page 2.
        assertEquals(2, pager.getCurrentItem());
        assertTabs(posts, "Setting", R.drawable.tab_post_unselect, R.drawable.tab_posted_unselect, R.drawable.tab_setting_select);

        pager.setCurrentItem(1);
        // Moving the pager in code must select the matching tab and switch the title and icons
        // with it.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTabs(posts, "Posted", R.drawable.tab_post_unselect, R.drawable.tab_posted_select, R.drawable.tab_setting_unselect);
    }

    @Test
    public void settingShowsTheProfileAndItsRowOpensConnect() {
        // The profile is set before Posts starts, so the Setting tab can show it as soon as the
        // activity is up.
        Profile.setCurrentProfile(ConnectTest.ADA);
        Posts posts = startPosts();
        assertEquals("Ada Lovelace", ((TextView) posts.findViewById(R.id.setting_user_name)).getText().toString());

        posts.findViewById(R.id.setting_user).performClick();

        Intent started = shadowOf(posts).getNextStartedActivity();
        assertEquals(Connect.class.getName(), started.getComponent().getClassName());
        // Opening Connect from the user row must also finish Posts.
        assertTrue(posts.isFinishing());
    }

    @Test
    public void settingWithoutAProfileKeepsItsDefaults() {
        Posts posts = startPosts();
        // With no profile, the name is expected to stay empty.
        assertEquals("", ((TextView) posts.findViewById(R.id.setting_user_name)).getText().toString());
    }
}
