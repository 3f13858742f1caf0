/*
 * Looks up the launcher activity from the package's launch intent instead of naming a class,
 * starts it with that same intent, and checks that it comes up signed out. The signed-out state is
 * an empty connect_name and an invisible Next button, so this test also fails if the manifest
 * launches an activity without those views. The println only reports what was started.
 */
package ixbedex.programmer.autopost_facebook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the manifest's launcher activity, started from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherComesUpSignedOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named in the launch intent must be an Activity; asSubclass throws otherwise.
        Class<? extends Activity> start =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

        TextView name = activity.findViewById(R.id.connect_name);
        System.out.println("Started " + start.getSimpleName() + " from the launcher: name '"
                + name.getText() + "', Next visible: "
                + (activity.findViewById(R.id.connect_bt_next).getVisibility() == View.VISIBLE));
        // No profile has been set, so the name is empty and Next stays invisible.
        assertEquals("", name.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connect_bt_next).getVisibility());
    }
}
