/*
 * Robolectric tests for the Connect activity's sign-in. The login button should launch the
 * Facebook SDK's login activity for a result, and that result should come back to a callback that
 * logs under the tag "Connect". Setting or clearing the SDK's current profile should show or hide
 * the user's name and the Next button. Next should open Posts and finish Connect.
 */
package ixbedex.programmer.autopost_facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Sign-in: Connect with the Facebook SDK's login and profile. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * ADA is shared with PostFlowTest and PostsTest, and its full name "Ada Lovelace" is the text
     * those screens are expected to show.
     */
    static final Profile ADA = new Profile("42", "Ada", null, "Lovelace", "Ada Lovelace", null);

    @After
    public void signOut() {
        // The current profile is global SDK state, so clearing it after each test keeps one test's
        // sign-in from reaching the next.
        Profile.setCurrentProfile(null);
    }

    @Test
    public void loginButtonStartsFacebookLoginWhoseResultReachesTheCallback() {
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();

        connect.findViewById(R.id.connect_bt_login).performClick();

        // The click must start the login screen for a result, and getNextStartedActivityForResult
        // takes that started request off the shadow's queue.
        ShadowActivity.IntentForResult login = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Returning RESULT_CANCELED with no data should reach the cancel branch, which is expected
        // to write "Cancel" as the first log entry for the tag.
        shadowOf(connect).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancel", ShadowLog.getLogsForTag("Connect").get(0).msg);
    }

    @Test
    public void aProfileShowsItsNameAndNextUntilSignOut() {
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        TextView name = connect.findViewById(R.id.connect_name);
        View next = connect.findViewById(R.id.connect_bt_next);

        Profile.setCurrentProfile(ADA);
        // Profile changes reach the screen through posted main-thread work, so the looper is
        // drained before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ada Lovelace", name.getText().toString());
        assertEquals(View.VISIBLE, next.getVisibility());

        Profile.setCurrentProfile(null);
        shadowOf(Looper.getMainLooper()).idle();
        // After sign-out the Next button is expected to be INVISIBLE rather than GONE.
        assertEquals("", name.getText().toString());
        assertEquals(View.INVISIBLE, next.getVisibility());
    }

    @Test
    public void nextOpensPostsAndClosesConnect() {
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class).create();
        // The profile is set after create but before start, and Next must be clickable once the
        // activity is visible.
        Profile.setCurrentProfile(ADA);
        Connect connect = controller.start().resume().visible().get();

        connect.findViewById(R.id.connect_bt_next).performClick();

        Intent started = shadowOf(connect).getNextStartedActivity();
        assertEquals(Posts.class.getName(), started.getComponent().getClassName());
        assertTrue(connect.isFinishing());
    }
}
