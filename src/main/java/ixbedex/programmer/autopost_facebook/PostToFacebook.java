/*
 * Opened with a "post_id" extra, it shows the current profile, looks up that row in the post table
 * and sends its message to the Graph API "/me/feed" endpoint with the current access token. The
 * request runs in the background while onCreate closes its cursor and database, so the completion
 * callback opens its own connection to set posted = 1. A separate thread ends the activity 6
 * seconds after creation, whether or not the request has finished.
 */
package ixbedex.programmer.autopost_facebook;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;

/**
 * Publishes one stored post to the user's feed, marks its row posted = 1 once the feed has taken
 * it, then closes itself after 6 seconds.
 */
public class PostToFacebook extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.post_to_facebook);

        // A missing "post_id" extra becomes 0 and is looked up like any other id.
        long post_id = getIntent().getExtras().getLong("post_id", 0);
        Log.e("post", String.valueOf(post_id));

        Profile profile = Profile.getCurrentProfile();
        if(profile != null){
            ProfilePictureView post_to_facebook_pic = findViewById(R.id.post_to_facebook_pic);
            TextView post_to_facebook_name = findViewById(R.id.post_to_facebook_name);

            post_to_facebook_pic.setProfileId(profile.getId());
            post_to_facebook_name.setText(profile.getName());
        }

        DB post_db =new DB(getApplicationContext());
        SQLiteDatabase db = post_db.getWritableDatabase();

        Cursor cursor_post = db.rawQuery("SELECT * FROM post WHERE id = ?", new String[]{String.valueOf(post_id)});
        // If no row has this id, no request is made and the activity still closes after the delay.
        if(cursor_post.moveToFirst()) {
            // Kept final so the callback can use it to update the same row after onCreate has
            // returned.
            final String id = cursor_post.getString(cursor_post.getColumnIndex("id"));
            String message = cursor_post.getString(cursor_post.getColumnIndex("message"));

            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            Bundle parameter = new Bundle();
            parameter.putString("message", message);

            GraphRequest request = new GraphRequest(accessToken, "/me/feed", parameter, HttpMethod.POST, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.e("response", response.toString());
                    // Only a post that the feed took is marked posted; a failed one stays unposted.
                    if(response.getError() == null) {
                        ContentValues new_value = new ContentValues();
                        new_value.put("posted", 1);

                        // The connection opened in onCreate is already closed by the time this
                        // runs, so a new one is opened and closed here.
                        SQLiteDatabase db = new DB(getApplicationContext()).getWritableDatabase();
                        db.update("post", new_value, "id = ?", new String[]{id});
                        db.close();
                    }
                }
            });
            // The request runs asynchronously; its callback marks the row.
            request.executeAsync();


        }

        cursor_post.close();
        db.close();

        // The 6000 ms sleep runs off the main thread so the screen stays visible meanwhile.
        // finish() is then called without waiting for the Graph callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
