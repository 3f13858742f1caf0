/*
 * Lists posts whose database row is marked posted, newest id first, in a scrolling list.
 * onCreateView finds the list view and loads every such row from the POST table into PostDetail
 * objects. It then hands that list to PostedListAdapter, which binds each item to the current
 * Facebook profile's picture and name, a formatted post date and an elapsed-time label from
 * getTimeLeftBefore. The list is read only when the view is created, so rows marked posted later
 * appear only after the view is built again. PostedListItemDecoration spaces the items apart.
 */
package ixbedex.programmer.autopost_facebook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class F_Posted extends Fragment {
    private View view;
    private RecyclerView posted_list;
    /**
     * Filled by setPostList and shared by reference with the adapter.
     */
    private List<PostDetail> postedDetailList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the SDK is set up before the adapter reads
        // Profile.getCurrentProfile().
        FacebookSdk.sdkInitialize(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_posted, container, false);

        // matchingView must run first so posted_list is set, and setPostList must fill
        // postedDetailList before the adapter below is built around it.
        matchingView();
        setPostList();

        posted_list.setHasFixedSize(true);
        posted_list.setItemAnimator(new DefaultItemAnimator());
        posted_list.addItemDecoration(new PostedListItemDecoration());
        posted_list.setLayoutManager(new LinearLayoutManager(getContext()));
        posted_list.setAdapter(new PostedListAdapter(getContext(), postedDetailList));

        return view;
    }

    private void matchingView(){
        posted_list = view.findViewById(R.id.posted_list);
    }

    /**
     * Builds a fresh list from rows with posted = 1, ordered by id descending so higher ids come
     * first. The cursor moves to the first row once and then steps getCount() times. An empty
     * result skips the loop and leaves the list empty, giving an empty screen. Only id, message
     * and post_time are read, and the cursor and connection are closed before returning.
     */
    private void setPostList(){
        postedDetailList = new ArrayList<>();

        DB post_db = new DB(getContext());
        SQLiteDatabase db = post_db.getReadableDatabase();
        Cursor cursor_post = db.rawQuery("SELECT * FROM POST WHERE posted = 1 ORDER BY id DESC", null);
        if(cursor_post.moveToFirst()){
            for(int i = 0 ; i < cursor_post.getCount() ; i++){
                PostDetail postDetail = new PostDetail();
                postDetail.setId(cursor_post.getLong(cursor_post.getColumnIndex("id")));
                postDetail.setMessage(cursor_post.getString(cursor_post.getColumnIndex("message")));
                postDetail.setPostTime(cursor_post.getLong(cursor_post.getColumnIndex("post_time")));

                postedDetailList.add(postDetail);
                cursor_post.moveToNext();
            }
        }
        cursor_post.close();
        db.close();
    }

    /**
     * Gives the time elapsed since calendar_post as days, hours and minutes, each part shown only
     * when above zero, with seconds dropped. A post time equal to or after now returns "Invalid
     * Date or Time". Example: 90,060,000 ms elapsed gives day 1, hour 25 % 24 = 1 and minute 1501
     * % 60 = 1, so "1 d 1 h 1 m  ago" with two spaces before "ago". Under one minute every part is
     * zero and the result is just " ago".
     */
    private String getTimeLeftBefore(Calendar calendar_post){
        Calendar calendar_now = Calendar.getInstance();
        String time_left = "Invalid Date or Time";
        if(calendar_post.before(calendar_now)){
            long time_count = calendar_now.getTimeInMillis() - calendar_post.getTimeInMillis();
            int minute = (int) (time_count / (1000 * 60) % 60);
            int hour   = (int) (time_count / (1000 * 60 * 60) % 24);
            // A count of whole days fits in int, though the milliseconds may not.
            int day = (int) (time_count / (1000 * 60 * 60 * 24));

            String s_day = "";
            String s_hour = "";
            String s_minute = "";

            if(day > 0){
                s_day = String.valueOf(day) + " d ";
            }

            if(hour > 0){
                s_hour = String.valueOf(hour) + " h ";
            }

            if(minute > 0){
                s_minute = String.valueOf(minute) + " m ";
            }

            time_left = s_day + s_hour +  s_minute + " ago";
        }
        return time_left;
    }

    /**
     * Holds the same list object the fragment built, so that list's size sets the item count.
     */
    class PostedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<PostDetail> postedDetailList;

        public PostedListAdapter(Context context, List<PostDetail> postDetailList){
            this.context = context;
            this.postedDetailList = postDetailList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
            return new PostHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // When no Facebook profile is loaded, this item's picture and name views are not set.
            Profile profile = Profile.getCurrentProfile();
            if(profile != null){
                ((PostHolder) holder).item_post_pic.setProfileId(profile.getId());
                ((PostHolder) holder).item_post_name.setText(profile.getName());
            }

            // Calendar.MONTH is 0 to 11, so R.array.month needs 12 entries, January first. The
            // hour is shown 1 to 12, AM/PM comes from HOUR_OF_DAY, and minutes are not padded:
            // 14:05 shows as "2:5 PM".
            Calendar calendar_post = Calendar.getInstance();
            // post_time is read as epoch milliseconds and shown in the device's default time zone,
            // and getResources() here is the enclosing fragment's. For the hour, HOUR 0 at noon or
            // midnight gives (0 + 11) % 12 + 1 = 12, and HOUR 3 gives 3. The same calendar also
            // feeds getTimeLeftBefore below.
            calendar_post.setTimeInMillis(postedDetailList.get(position).getPostTime());
            ((PostHolder) holder).item_post_time.setText(
                    calendar_post.get(Calendar.DATE)+" "
                            +getResources().getStringArray(R.array.month)[calendar_post.get(Calendar.MONTH)]+" "
                            +calendar_post.get(Calendar.YEAR)+"  "
                            +((calendar_post.get(Calendar.HOUR) + 11) % 12 + 1)+":"
                            +calendar_post.get(Calendar.MINUTE)+" "
                            +(calendar_post.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM")
            );

            ((PostHolder) holder).item_post_left.setText(getTimeLeftBefore(calendar_post));

            ((PostHolder) holder).item_post_message.setText(postedDetailList.get(position).getMessage());
        }

        @Override
        public int getItemCount() {
            return postedDetailList.size();
        }

        /**
         * Looks up each item view once when the row is inflated, so binding does not search the
         * view tree again.
         */
        class PostHolder extends RecyclerView.ViewHolder{
            ProfilePictureView item_post_pic;
            TextView item_post_name;
            TextView item_post_time;
            TextView item_post_left;
            LinearLayout item_post_option;
            TextView item_post_message;

            public PostHolder(View view){
                super(view);
                item_post_pic = view.findViewById(R.id.item_post_pic);
                item_post_name = view.findViewById(R.id.item_post_name);
                item_post_time = view.findViewById(R.id.item_post_time);
                item_post_left = view.findViewById(R.id.item_post_left);
                item_post_option = view.findViewById(R.id.item_post_option);
                item_post_message = view.findViewById(R.id.item_post_message);
            }
        }
    }

    /**
     * Adds 10 px above and below every item and none at the sides, so neighbouring items end up 20
     * px apart.
     */
    class PostedListItemDecoration extends RecyclerView.ItemDecoration {

        public PostedListItemDecoration(){

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = 10;
            outRect.bottom = 10;
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
