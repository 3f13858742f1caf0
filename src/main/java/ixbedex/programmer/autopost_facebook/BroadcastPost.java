/*
 * Receives a scheduled broadcast carrying a post_id extra and starts PostToFacebook with that id.
 * The new-task flag is needed because a receiver's context is not an activity.
 */
package ixbedex.programmer.autopost_facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BroadcastPost extends BroadcastReceiver {

    public BroadcastPost() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();

        long post_id = extra.getLong("post_id", 0);

        Intent intent_post = new Intent(context, PostToFacebook.class);
        intent_post.putExtra("post_id", post_id);
        intent_post.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent_post);
    }
}
