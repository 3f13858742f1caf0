/*
 * Signs the user in through the Facebook login button, shows the signed-in profile's picture and
 * name, and shows a button that moves on to Posts only while a profile is present. onCreate
 * initializes the SDK, binds the views, then creates the callback manager and the profile tracker.
 * Login results reach fb_callback by way of onActivityResult, and profile changes reach
 * setConnectDetail through the tracker. onResume refreshes the same display from the current
 * profile, and onDestroy stops the tracker.
 */
package ixbedex.programmer.autopost_facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;

public class Connect extends Activity {

    private CallbackManager fb_callbackManager;
    private ProfileTracker fb_profileTracker;

    private ProfilePictureView connect_picture;
    private TextView connect_name;
    private LoginButton connect_bt_login;
    private Button connect_bt_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before setContentView because the layout holds the SDK's login
        // button and profile picture view.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.connect);

        matchingView();
        // settingFacebook must run after matchingView, since it configures connect_bt_login, which
        // matchingView looks up.
        settingFacebook();
    }

    private FacebookCallback<LoginResult> fb_callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.i("Connect", "Success");
        }

        @Override
        public void onCancel() {
            Log.i("Connect", "Cancel");
        }

        @Override
        public void onError(FacebookException error) {
            Log.i("Connect", "Error " + error.toString());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the callback manager registered on the login button never
        // receives the login result and fb_callback is never called.
        fb_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //getting connect detail
        setConnectDetail(Profile.getCurrentProfile());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker created in settingFacebook so that it no longer calls setConnectDetail
        // on this finished activity.
        fb_profileTracker.stopTracking();
    }

    private void matchingView() {
        connect_picture = findViewById(R.id.connect_picture);
        connect_name = findViewById(R.id.connect_name);
        connect_bt_login = findViewById(R.id.connect_bt_login);
        connect_bt_next = findViewById(R.id.connect_bt_next);

        //connect_bt_next onClick
        connect_bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Connect.this.finish();
                startActivity(new Intent(Connect.this, Posts.class));
            }
        });
    }

    private void settingFacebook() {
        //callbackManager for Listening Result of Facebook Login
        fb_callbackManager = CallbackManager.Factory.create();
        // The permissions are passed as one comma-separated string exactly as written here.
        connect_bt_login.setReadPermissions("user_birthday, public_profile, publish_actions, user_friends, email, user_photos, user_status");
        connect_bt_login.registerCallback(fb_callbackManager, fb_callback);

        //fb_profileTracker changing between Connect/Not-Connect State
        fb_profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Runs on every sign-in and sign-out, so the screen follows the login state
                // without waiting for onResume.
                setConnectDetail(currentProfile);
            }
        };
    }

    /**
     * A null profile means no one is signed in, so the name is cleared and the next button is
     * hidden. Any non-null profile shows its picture and name and reveals the button.
     */
    private void setConnectDetail(Profile currentProfile) {
        if (currentProfile != null) {
            //Connected State
            connect_picture.setProfileId(currentProfile.getId());
            connect_name.setText(currentProfile.getName());
            connect_bt_next.setVisibility(View.VISIBLE);

        } else {
            //Not-Connect State
            connect_picture.setProfileId("0");
            connect_name.setText("");
            connect_bt_next.setVisibility(View.INVISIBLE);

        }
    }

}
