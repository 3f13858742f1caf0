/*
 * Shows the signed-in Facebook user's picture and name, and turns that row into a way back to the
 * Connect screen. onCreateView binds the three views first and only then fills them from the
 * current Profile and attaches the click handler, because both later steps use the fields
 * matchingView sets.
 */
package ixbedex.programmer.autopost_facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;

public class F_Setting extends Fragment {
    private View view;

    private LinearLayout setting_user;
    private ProfilePictureView setting_user_pic;
    private TextView setting_user_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_setting, container, false);

        matchingView();
        setUserDetail();
        setUserClick();

        return view;
    }

    private void matchingView(){
        setting_user = view.findViewById(R.id.setting_user);
        setting_user_pic = view.findViewById(R.id.setting_user_pic);
        setting_user_name = view.findViewById(R.id.setting_user_name);
    }

    private void setUserDetail(){
        Profile profile = Profile.getCurrentProfile();
        // With no current profile, the picture and name keep whatever the f_setting layout
        // defines.
        if(profile != null){
            setting_user_pic.setProfileId(profile.getId());
            setting_user_name.setText(profile.getName());
        }
    }

    private void setUserClick(){
        setting_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the hosting activity before starting Connect, so the tab screen is
                // removed rather than left behind it.
                getActivity().finish();
                startActivity(new Intent(getActivity(), Connect.class));
            }
        });
    }
}
