/*
 * End-to-end Robolectric tests of one post's path through the app. A message typed in the Posts
 * composer is stored as a row in the POST table, listed, and scheduled as an RTC_WAKEUP alarm.
 * That alarm's broadcast starts PostToFacebook, which sends the stored message to /me/feed and
 * marks the row as posted when the answer is a success. The Posted tab then lists it. The Graph
 * API is shadowed, so requests are recorded rather than sent, and answer() plays the server's
 * reply into each request's callback. Before each test, signIn resets the recorded requests and
 * sets a token and a profile.
 */
package ixbedex.programmer.autopost_facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** One post from the composer through the alarm to the feed and the Posted tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostFlowTest.ShadowGraphRequest.class, instrumentedPackages = "com.facebook")
public class PostFlowTest {

    /** Facebook's servers can't be reached here: keeps each request that the SDK is handed. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * The list is static and shared by every shadowed request. It fills in the order
         * executeAsync is called, and signIn clears it before each test.
         */
        static final List<GraphRequest> sent = new ArrayList<>();
        /**
         * Robolectric injects the GraphRequest being shadowed, so the recorded object is the one
         * the app built.
         */
        @RealObject GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            sent.add(request);
            // No network call and no task are made. A recorded request's callback runs only when a
            // test passes it to answer().
            return null;
        }
    }

    /** Hands the request's callback the feed's answer: success when error is null. */
    private static void answer(GraphRequest request, FacebookRequestError error) throws Exception {
        // This GraphResponse constructor is not public, so it is reached by reflection and opened
        // with setAccessible before use.
        Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(
                GraphRequest.class, HttpURLConnection.class, FacebookRequestError.class);
        response.setAccessible(true);
        // The callback runs synchronously on the test thread with a null connection, so its
        // effects can be asserted on the next line.
        request.getCallback().onCompleted(response.newInstance(request, null, error));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The token's user id "42" matches ADA's id, and the test later requires that the feed request
     * carries this exact token.
     */
    private final AccessToken token = new AccessToken("token", "app", "42", null, null, null, null, null, null);

    @Before
    public void signIn() {
        ShadowGraphRequest.sent.clear();
        Robolectric.buildActivity(Connect.class).create(); // the app's start initializes the SDK
        // The token and profile are set before any screen starts, so Posts and PostToFacebook find
        // a signed-in user.
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(ConnectTest.ADA);
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the bound view at a position. Scrolling and then idling let the RecyclerView lay out
     * and bind the holder, because findViewHolderForAdapterPosition returns null for positions
     * that are not laid out. In post_list, position 0 is the composer header.
     */
    private static View item(Posts posts, int list, int position) {
        RecyclerView recycler = posts.findViewById(list);
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int sendIcon(View header) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which tells
        // the send icon's two states apart.
        return shadowOf(((ImageView) header.findViewById(R.id.item_post_header_bt)).getDrawable()).getCreatedFromResId();
    }

    private static void send(View header, String message) {
        ((EditText) header.findViewById(R.id.item_post_header_field)).setText(message);
        header.findViewById(R.id.item_post_header_bt).performClick();
        idle();
    }

    /**
     * Each entry is {id, post_time, posted}, ordered by ascending id, so index 0 is the earliest
     * insert. The helper opens and closes its own database.
     */
    private List<long[]> rows() {
        List<long[]> rows = new ArrayList<>();
        SQLiteDatabase db = new DB(app).getReadableDatabase();
        Cursor cursor = db.query("POST", new String[]{"id", "post_time", "posted"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            rows.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
        }
        cursor.close();
        db.close();
        return rows;
    }

    /**
     * Writes a row straight into POST, bypassing the composer, and returns the id from
     * SQLiteDatabase.insert.
     */
    private long insert(String message, long postTime, int posted) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("post_time", postTime);
        values.put("posted", posted);
        SQLiteDatabase db = new DB(app).getWritableDatabase();
        long id = db.insert("POST", null, values);
        db.close();
        return id;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void sendStoresListsAndSchedulesThePost() {
        Posts posts = PostsTest.startPosts();
        View header = item(posts, R.id.post_list, 0);
        EditText field = header.findViewById(R.id.item_post_header_field);

        field.setText("Hello feed");
        // Typing alone switches the button to its selected icon. After a send, the icon is
        // expected to go back to status_send and the field to be empty.
        assertEquals(R.drawable.status_send_select, sendIcon(header));
        header.findViewById(R.id.item_post_header_bt).performClick();
        idle();

        long[] row = rows().get(0);
        // A newly sent post is stored with posted = 0 until the feed accepts it.
        assertEquals(0, row[2]);
        // Position 1 is the first post, because the header takes position 0.
        View listed = item(posts, R.id.post_list, 1);
        assertEquals("Hello feed", text(listed, R.id.item_post_message));
        assertEquals("Ada Lovelace", text(listed, R.id.item_post_name));
        assertFalse(text(listed, R.id.item_post_left).isEmpty());
        assertEquals("", field.getText().toString());
        assertEquals(R.drawable.status_send, sendIcon(header));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm must fire at exactly the row's stored post_time.
        assertEquals(row[1], alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(BroadcastPost.class.getName(), fired.getComponent().getClassName());
        // The broadcast carries the row id as the "post_id" extra, which is how the receiver finds
        // the message later.
        assertEquals(row[0], fired.getLongExtra("post_id", -1));
    }

    @Test
    public void sendWithAnEmptyFieldStoresAndSchedulesNothing() {
        // An empty message must leave the table empty and schedule no alarm.
        send(item(PostsTest.startPosts(), R.id.post_list, 0), "");
        assertTrue(rows().isEmpty());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void scheduleDialogSetsTheDateAndTimeOfTheNextPost() {
        Posts posts = PostsTest.startPosts();
        View header = item(posts, R.id.post_list, 0);
        header.findViewById(R.id.item_post_header_time).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        assertTrue(schedule.isShowing());
        // A date in the next year keeps the chosen time in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

        schedule.findViewById(R.id.d_post_time_date).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.d_post_time_date_select)).updateDate(year, Calendar.MARCH, 5);
        date.findViewById(R.id.d_post_time_date_ok).performClick();
        assertFalse(date.isShowing());
        // Confirming writes the date as day, month name and year, with no leading zero on the day.
        assertEquals("5 March " + year, text(schedule.getWindow().getDecorView(), R.id.d_post_time_date_text));

        schedule.findViewById(R.id.d_post_time_date).performClick();
        date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.d_post_time_date_select)).updateDate(year, Calendar.JUNE, 9);
        date.findViewById(R.id.d_post_time_date_cancel).performClick();
        // Cancel must leave the date confirmed earlier in place.
        assertEquals("5 March " + year, text(schedule.getWindow().getDecorView(), R.id.d_post_time_date_text));

        schedule.findViewById(R.id.d_post_time_clock).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        TimePicker picker = clock.findViewById(R.id.d_post_time_clock_select);
        picker.setHour(14);
        picker.setMinute(7);
        clock.findViewById(R.id.d_post_time_clock_ok).performClick();
        // 14:07 is shown in 12-hour form with an unpadded minute, so it reads "2:7 PM".
        assertEquals("2:7 PM", text(schedule.getWindow().getDecorView(), R.id.d_post_time_clock_text));
        // The time left is expected to begin with a whole number of days followed by " d ".
        assertTrue(text(schedule.getWindow().getDecorView(), R.id.d_post_time_left).matches("\\d+ d .*"));

        schedule.findViewById(R.id.d_post_time_close).performClick();
        assertFalse(schedule.isShowing());
        send(header, "Later");
        Calendar chosen = Calendar.getInstance();
        chosen.set(year, Calendar.MARCH, 5, 14, 7, 0);
        // Calendar.set leaves the current milliseconds in place, so both values are cut to whole
        // seconds before comparing.
        assertEquals(chosen.getTimeInMillis() / 1000, rows().get(0)[1] / 1000);
        // The list item joins the date and the time with two spaces.
        assertEquals("5 March " + year + "  2:7 PM", text(item(posts, R.id.post_list, 1), R.id.item_post_time));
    }

    @Test
    public void postsListNewestFirstAndAgainWhenReopened() {
        Posts posts = PostsTest.startPosts();
        View header = item(posts, R.id.post_list, 0);
        send(header, "First");
        send(header, "Second");

        // The same order must hold in the running screen and in a freshly started one, so the
        // order comes from the stored rows. The newer post sits at position 1, just below the
        // header.
        for (Posts shown : new Posts[]{posts, PostsTest.startPosts()}) {
            assertEquals("Second", text(item(shown, R.id.post_list, 1), R.id.item_post_message));
            assertEquals("First", text(item(shown, R.id.post_list, 2), R.id.item_post_message));
        }
    }

    @Test
    public void alarmStartsPostToFacebookWithThePost() {
        send(item(PostsTest.startPosts(), R.id.post_list, 0), "Wake");

        // Firing the alarm delivers its broadcast, and idling lets the receiver run.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();

        // The activity is started from the application context rather than from an activity, which
        // is why FLAG_ACTIVITY_NEW_TASK is required.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PostToFacebook.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(rows().get(0)[0], started.getLongExtra("post_id", -1));
    }

    private PostToFacebook publish(long id) {
        Intent intent = new Intent(app, PostToFacebook.class).putExtra("post_id", id);
        // setup runs the activity through create, start and resume, so its request is sent before
        // publish returns.
        return Robolectric.buildActivity(PostToFacebook.class, intent).setup().get();
    }

    @Test
    public void publishSendsTheStoredMessageMarksItsRowAndCloses() throws Exception {
        // Inserting another row first puts the target at index 1 and checks that only the target
        // changes.
        long other = insert("Other", 0, 0);
        long id = insert("Publish me", 0, 0);

        PostToFacebook activity = publish(id);

        assertEquals("Ada Lovelace", text(activity.getWindow().getDecorView(), R.id.post_to_facebook_name));
        assertEquals(1, ShadowGraphRequest.sent.size());
        GraphRequest request = ShadowGraphRequest.sent.get(0);
        assertEquals("/me/feed", request.getGraphPath());
        assertEquals(HttpMethod.POST, request.getHttpMethod());
        assertEquals("Publish me", request.getParameters().getString("message"));
        assertEquals(token, request.getAccessToken());
        // The row stays unposted until the feed's answer arrives.
        assertEquals(0, rows().get(1)[2]);
        answer(request, null);
        assertEquals(other, rows().get(0)[0]);
        assertEquals(0, rows().get(0)[2]);
        assertEquals(1, rows().get(1)[2]);

        // The activity must not close as soon as the answer arrives. The loop waits up to 80 × 100
        // ms = 8 s of wall-clock time for it to finish, without idling the looper.
        assertFalse(activity.isFinishing());
        for (int i = 0; i < 80 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void publishThatTheFeedRefusesLeavesThePostUnposted() throws Exception {
        long id = insert("Expired token", 0, 0);
        publish(id);
        // A refused request, here error code 190 of type OAuthException, must leave posted at 0.
        answer(ShadowGraphRequest.sent.get(0), new FacebookRequestError(190, "OAuthException", "Session has expired"));
        assertEquals(0, rows().get(0)[2]);
    }

    @Test
    public void publishOfAnIdWithNoRowSendsAndChangesNothing() {
        long id = insert("Stay", 0, 0);
        // No row has id + 1, so no request may be sent.
        publish(id + 1);
        assertTrue(ShadowGraphRequest.sent.isEmpty());
        assertEquals(0, rows().get(0)[2]);
    }

    @Test
    public void postedTabListsPublishedPostsNewestFirst() throws Exception {
        // A fixed date in the past gives a stable text for the item time and an "ago" value for
        // the time left.
        long march = new java.util.GregorianCalendar(2025, Calendar.MARCH, 5, 14, 7).getTimeInMillis();
        insert("Old", march, 1);
        long id = insert("Published now", march, 0);
        // One hour ahead (3,600,000 ms) and never published, so this row must stay on the Post
        // tab.
        insert("Waiting", System.currentTimeMillis() + 3600000, 0);
        publish(id);
        answer(ShadowGraphRequest.sent.get(0), null);

        Posts posts = PostsTest.startPosts();
        // Exactly two items are expected, with no header row, so posted_list starts its posts at
        // position 0.
        assertEquals(2, ((RecyclerView) posts.findViewById(R.id.posted_list)).getAdapter().getItemCount());
        View first = item(posts, R.id.posted_list, 0);
        assertEquals("Published now", text(first, R.id.item_post_message));
        assertEquals("5 March 2025  2:7 PM", text(first, R.id.item_post_time));
        assertTrue(text(first, R.id.item_post_left).matches("\\d+ d .* ago"));
        // Both published rows share the same post_time, so their expected order cannot come from
        // post_time alone.
        assertEquals("Old", text(item(posts, R.id.posted_list, 1), R.id.item_post_message));
        // Two items are expected on the Post tab: the header and the one waiting post.
        assertEquals(2, ((RecyclerView) posts.findViewById(R.id.post_list)).getAdapter().getItemCount());
        assertEquals("Waiting", text(item(posts, R.id.post_list, 1), R.id.item_post_message));
    }
}
