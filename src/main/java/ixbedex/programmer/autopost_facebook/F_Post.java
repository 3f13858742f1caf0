/*
 * Shows the scheduled, not yet posted messages from the POST table under a composer row, and
 * schedules each new message with AlarmManager. setPostList reads the rows once, newest first,
 * into postDetailList when the view is built. The adapter shares that list, puts the composer at
 * position 0 and maps every later position p to list entry p - 1. In the composer, one Calendar
 * starts ten minutes ahead and is edited through a summary dialog with its own date and clock
 * sub-dialogs; the send button reads it when pressed. Sending inserts a row, adds it to the front
 * of the shared list and sets a wake-up alarm that broadcasts the new row id to BroadcastPost at
 * the chosen time.
 */
package ixbedex.programmer.autopost_facebook;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class F_Post extends Fragment {

    /**
     * Root view inflated in onCreateView. matchingView looks up post_list inside it, so it must be
     * set first.
     */
    private View view;
    private RecyclerView post_list;
    /**
     * setPostList fills this list and hands it to the adapter as the same object, so the send
     * button's insert at index 0 is what the adapter then displays.
     */
    private List<PostDetail> postDetailList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before any view is created because the list rows contain SDK
        // profile picture views.
        FacebookSdk.sdkInitialize(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_post, container, false);

        matchingView();

        // The list is loaded before the adapter is built, because the adapter keeps this exact
        // list reference.
        setPostList();
        post_list.setHasFixedSize(true);
        post_list.setItemAnimator(new DefaultItemAnimator());
        post_list.addItemDecoration(new PostListItemDecoration());
        post_list.setLayoutManager(new LinearLayoutManager(getContext()));
        post_list.setAdapter(new PostListAdapter(getContext(), postDetailList));

        return view;
    }

    private void matchingView() {
        post_list = view.findViewById(R.id.post_list);
    }

    private void setPostList() {
        postDetailList = new ArrayList<>();

        SQLiteDatabase db = new DB(getContext()).getReadableDatabase();
        // Only rows with posted = 0 are loaded, highest id first, so newer entries appear at the
        // top. This matches where the send button inserts new items.
        Cursor cursor_post = db.rawQuery("SELECT * FROM POST WHERE posted = 0 ORDER BY id DESC", null);

        // On an empty result moveToFirst returns false and the list stays empty. The adapter then
        // shows only the composer row.
        if (cursor_post.moveToFirst()) {
            // The loop runs getCount times and advances with moveToNext after each row, reading
            // id, message and post_time by column name.
            for (int i = 0; i < cursor_post.getCount(); i++) {
                PostDetail postDetail = new PostDetail();
                postDetail.setId(cursor_post.getLong(cursor_post.getColumnIndex("id")));
                postDetail.setMessage(cursor_post.getString(cursor_post.getColumnIndex("message")));
                postDetail.setPostTime(cursor_post.getLong(cursor_post.getColumnIndex("post_time")));

                postDetailList.add(postDetail);
                cursor_post.moveToNext();
            }
        }

        // The cursor and the database are both closed here, since the data now lives in
        // postDetailList.
        cursor_post.close();
        db.close();
    }

    /**
     * Adds 10 px above and below every row, so adjacent rows end up 20 px apart; left and right
     * stay at 0.
     */
    class PostListItemDecoration extends RecyclerView.ItemDecoration {

        public PostListItemDecoration() {

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = 10;
            outRect.bottom = 10;

            outRect.left = 0;
            outRect.right = 0;
        }
    }

    /**
     * Shows the composer header at position 0, followed by one row per PostDetail from the list it
     * shares with the fragment.
     */
    class PostListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private List<PostDetail> postDetailList;

        public PostListAdapter(Context context, List<PostDetail> postDetailList) {
            this.context = context;
            this.postDetailList = postDetailList;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the composer header (type 0), and every other position is a post row
            // (type 1). onCreateViewHolder picks the layout by this type.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_header, parent, false);
                holder = new PostHeaderHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
                holder = new PostHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PostHeaderHolder) {
                // The composer shows the signed-in user's picture. With no profile, the picture
                // view is left unchanged.
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    ((PostHeaderHolder) holder).item_post_header_pic.setProfileId(profile.getId());
                }

                ((PostHeaderHolder) holder).item_post_header_field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    // The send icon switches to its selected image whenever the field holds at
                    // least one character, and back when the field is emptied, including when the
                    // send button clears it.
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editable.length() > 0) {
                            ((PostHeaderHolder) holder).item_post_header_bt.setImageResource(R.drawable.status_send_select);
                        } else {
                            ((PostHeaderHolder) holder).item_post_header_bt.setImageResource(R.drawable.status_send);
                        }
                    }
                });

                // Default posting time is now with the seconds zeroed, plus ten minutes; for
                // example, 14:23:45 becomes 14:33:00. Every dialog listener below and the send
                // button capture this one Calendar, so date and clock choices build up on it until
                // a post is sent.
                final Calendar calendar_post = Calendar.getInstance();
                calendar_post.set(Calendar.SECOND, 0);
                calendar_post.add(Calendar.MINUTE, 10);

                // The summary dialog is built here but shown only when the time row is tapped. Its
                // date and clock rows open their own sub-dialogs, which write into calendar_post.
                final Dialog dialog_time = new Dialog(getContext());
                dialog_time.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_time.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_time.setContentView(R.layout.d_post_time);
                dialog_time.setCancelable(true);

                final LinearLayout d_post_time_date = dialog_time.findViewById(R.id.d_post_time_date);
                final TextView d_post_time_date_text = dialog_time.findViewById(R.id.d_post_time_date_text);

                final LinearLayout d_post_time_clock = dialog_time.findViewById(R.id.d_post_time_clock);
                final TextView d_post_time_clock_text = dialog_time.findViewById(R.id.d_post_time_clock_text);

                final TextView d_post_time_left = dialog_time.findViewById(R.id.d_post_time_left);
                Button d_post_time_close = dialog_time.findViewById(R.id.d_post_time_close);

                //Set dialog_time_date Layout Event
                d_post_time_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new date dialog is built on each tap of the date row.
                        final Dialog dialog_time_date = new Dialog(getContext());
                        dialog_time_date.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog_time_date.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog_time_date.setContentView(R.layout.d_post_time_date);
                        dialog_time_date.setCancelable(true);

                        final DatePicker d_post_time_date_select = dialog_time_date.findViewById(R.id.d_post_time_date_select);
                        Button d_post_time_date_ok = dialog_time_date.findViewById(R.id.d_post_time_date_ok);
                        Button d_post_time_date_cancel = dialog_time_date.findViewById(R.id.d_post_time_date_cancel);

                        d_post_time_date_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only year, month and day change, so the hour and minute chosen
                                // earlier are kept.
                                calendar_post.set(Calendar.YEAR, d_post_time_date_select.getYear());
                                calendar_post.set(Calendar.MONTH, d_post_time_date_select.getMonth());
                                calendar_post.set(Calendar.DAY_OF_MONTH, d_post_time_date_select.getDayOfMonth());

                                // Calendar.MONTH is zero-based and indexes R.array.month directly,
                                // so that array must list the twelve months in calendar order.
                                d_post_time_date_text.setText(calendar_post.get(Calendar.DAY_OF_MONTH) + " " +
                                        getResources().getStringArray(R.array.month)[calendar_post.get(Calendar.MONTH)] + " " +
                                        calendar_post.get(Calendar.YEAR));

                                // The remaining time is recomputed against the current moment
                                // after each change.
                                d_post_time_left.setText(getTimeLeftAfter(calendar_post));
                                dialog_time_date.dismiss();
                            }
                        });

                        d_post_time_date_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel leaves calendar_post unchanged.
                                dialog_time_date.dismiss();

                            }
                        });

                        // The picker opens at the currently chosen date. No change listener is
                        // set, because the values are read only when OK is pressed.
                        d_post_time_date_select.init(
                                calendar_post.get(Calendar.YEAR),
                                calendar_post.get(Calendar.MONTH),
                                calendar_post.get(Calendar.DAY_OF_MONTH),
                                null
                        );

                        dialog_time_date.show();
                    }
                });

                //Set dialog_time_clock Layout Event
                d_post_time_clock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Dialog dialog_time_clock = new Dialog(getContext());
                        dialog_time_clock.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog_time_clock.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog_time_clock.setContentView(R.layout.d_post_time_clock);
                        dialog_time_clock.setCancelable(true);

                        final TimePicker d_post_time_clock_select = dialog_time_clock.findViewById(R.id.d_post_time_clock_select);
                        Button d_post_time_clock_ok = dialog_time_clock.findViewById(R.id.d_post_time_clock_ok);
                        Button d_post_time_clock_cancel = dialog_time_clock.findViewById(R.id.d_post_time_clock_cancel);

                        d_post_time_clock_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only hour (0 to 23) and minute change, so the chosen date is
                                // kept.
                                calendar_post.set(Calendar.HOUR_OF_DAY, d_post_time_clock_select.getCurrentHour());
                                calendar_post.set(Calendar.MINUTE, d_post_time_clock_select.getCurrentMinute());

                                // (h + 11) % 12 + 1 turns the 0 to 23 hour into a 12-hour clock: 0
                                // gives 12, 12 gives 12 and 13 gives 1. The suffix is PM from hour
                                // 12 onward.
                                d_post_time_clock_text.setText(((calendar_post.get(Calendar.HOUR_OF_DAY) + 11) % 12 + 1) + ":" + calendar_post.get(Calendar.MINUTE) + " " +
                                        (calendar_post.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM"));

                                d_post_time_left.setText(getTimeLeftAfter(calendar_post));
                                dialog_time_clock.dismiss();
                            }
                        });

                        d_post_time_clock_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog_time_clock.dismiss();
                            }
                        });

                        // The picker is preset to the current choice before the dialog is shown.
                        d_post_time_clock_select.setCurrentHour(calendar_post.get(Calendar.HOUR_OF_DAY));
                        d_post_time_clock_select.setCurrentMinute(calendar_post.get(Calendar.MINUTE));
                        dialog_time_clock.show();

                    }
                });

                //Set dialog_time Layout Event
                d_post_time_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_time.dismiss();
                    }
                });

                //Set Posting TIME
                ((PostHeaderHolder) holder).item_post_header_time.setOnClickListener(new View.OnClickListener() {
                    // The summary texts are refreshed on every opening, because calendar_post may
                    // have changed and the remaining time shrinks as the clock moves on.
                    @Override
                    public void onClick(View view) {
                        //Reset dialog_time texts from calendar_post
                        d_post_time_date_text.setText(calendar_post.get(Calendar.DAY_OF_MONTH) + " " +
                                getResources().getStringArray(R.array.month)[calendar_post.get(Calendar.MONTH)] + " " +
                                calendar_post.get(Calendar.YEAR));

                        d_post_time_clock_text.setText(((calendar_post.get(Calendar.HOUR_OF_DAY) + 11) % 12 + 1) + ":" + calendar_post.get(Calendar.MINUTE) + " " +
                                (calendar_post.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM"));

                        d_post_time_left.setText(getTimeLeftAfter(calendar_post));

                        //Show dialog_time
                        dialog_time.show();
                    }
                });

                ((PostHeaderHolder) holder).item_post_header_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = ((PostHeaderHolder) holder).item_post_header_field.getText().toString();
                        // An empty field does nothing, so no row and no alarm are created.
                        if (message.length() > 0) {
                            //Insert to DataBase
                            SQLiteDatabase db = new DB(getContext()).getWritableDatabase();

                            // The chosen time in epoch milliseconds is stored as post_time and is
                            // also used as the alarm's trigger time.
                            long post_time = calendar_post.getTimeInMillis();
                            ContentValues values = new ContentValues();
                            values.put("message", message);
                            values.put("post_time", post_time);

                            // The new row id returned by insert is reused as the list item's id,
                            // the alarm's request code and the post_id extra.
                            long id = db.insert("POST", null, values);
                            db.close();

                            //Add list to Screen
                            PostDetail postDetailAdd = new PostDetail();
                            postDetailAdd.setId(id);
                            postDetailAdd.setMessage(message);
                            postDetailAdd.setPostTime(post_time);

                            // The new item goes to the front of the shared list. Because the
                            // header occupies adapter position 0, list index 0 is adapter position
                            // 1, hence notifyItemInserted(1).
                            postDetailList.add(0, postDetailAdd);
                            post_list.getAdapter().notifyItemInserted(1);
                            ((PostHeaderHolder) holder).item_post_header_field.setText("");

                            //AlarmManager
                            Intent intent_alarm = new Intent(getContext(), BroadcastPost.class);
                            intent_alarm.putExtra("post_id", id);

                            // Using the row id as the request code gives each post its own
                            // PendingIntent, so a later post does not replace an earlier alarm.
                            // FLAG_UPDATE_CURRENT refreshes the extras if the same code comes up
                            // again.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), (int) id, intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                            // RTC_WAKEUP fires at the wall-clock time even while the device
                            // sleeps. The broadcast reaches BroadcastPost, which opens
                            // PostToFacebook with this id.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar_post.getTimeInMillis(), pendingIntent);
                        }
                    }
                });

            } else if (holder instanceof PostHolder) {
                // Each post row shows the currently signed-in user's picture and name, not data
                // stored with the post.
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    ((PostHolder) holder).item_post_pic.setProfileId(profile.getId());
                    ((PostHolder) holder).item_post_name.setText(profile.getName());
                }

                final Calendar calendar_post = Calendar.getInstance();
                // Adapter position p shows list entry p - 1, because position 0 is the header.
                calendar_post.setTimeInMillis(postDetailList.get(position - 1).getPostTime());

                ((PostHolder) holder).item_post_time.setText(
                        calendar_post.get(Calendar.DAY_OF_MONTH) + " " +
                                getResources().getStringArray(R.array.month)[calendar_post.get(Calendar.MONTH)] + " " +
                                calendar_post.get(Calendar.YEAR) + "  " +
                                ((calendar_post.get(Calendar.HOUR_OF_DAY) + 11) % 12 + 1) + ":" + calendar_post.get(Calendar.MINUTE) + " " +
                                (calendar_post.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM")
                );

                ((PostHolder) holder).item_post_left.setText(getTimeLeftAfter(calendar_post));
                ((PostHolder) holder).item_post_message.setText(postDetailList.get(position - 1).getMessage());

            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the composer header, so an empty list still gives a count of 1.
            return postDetailList.size() + 1;
        }

        class PostHeaderHolder extends RecyclerView.ViewHolder {
            protected ProfilePictureView item_post_header_pic;
            protected EditText item_post_header_field;
            protected ImageView item_post_header_bt;
            protected LinearLayout item_post_header_tag;
            protected LinearLayout item_post_header_photo;
            protected LinearLayout item_post_header_time;
            protected TextView item_post_header_time_text;

            public PostHeaderHolder(View view) {
                super(view);

                item_post_header_pic = view.findViewById(R.id.item_post_header_pic);
                item_post_header_field = view.findViewById(R.id.item_post_header_field);
                item_post_header_bt = view.findViewById(R.id.item_post_header_bt);
                item_post_header_tag = view.findViewById(R.id.item_post_header_tag);
                item_post_header_photo = view.findViewById(R.id.item_post_header_photo);
                item_post_header_time = view.findViewById(R.id.item_post_header_time);
                item_post_header_time_text = view.findViewById(R.id.item_post_header_time_text);

            }
        }

        class PostHolder extends RecyclerView.ViewHolder {

            protected ProfilePictureView item_post_pic;
            protected TextView item_post_name;
            protected TextView item_post_time;
            protected TextView item_post_left;
            protected LinearLayout item_post_option;
            protected TextView item_post_message;

            public PostHolder(View view) {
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
     * Formats the gap between calendar_post and now as days, hours and minutes, leaving out zero
     * parts. A time not strictly after now gives "Invalid Date or Time".
     */
    private String getTimeLeftAfter(Calendar calendar_post) {
        String timeLeft = "";
        Calendar calendar_now = Calendar.getInstance();

        if (calendar_post.after(calendar_now)) {
            long time_count = calendar_post.getTimeInMillis() - calendar_now.getTimeInMillis();

            // Example: a gap of 90,061,000 ms gives 1501 minutes % 60 = 1, 25 hours % 24 = 1 and 1
            // day, shown as "1 d 1 h 1 m ". Seconds are dropped, so a gap under one minute gives
            // an empty string.
            int minute = (int) ((time_count / (1000 * 60)) % 60);
            int hour = (int) ((time_count / (1000 * 60 * 60)) % 24);
            int day = (int) (time_count / (1000 * 60 * 60 * 24));

            timeLeft = ((day > 0) ? day + " d " : "") +
                    ((hour > 0) ? hour + " h " : "") +
                    ((minute > 0) ? minute + " m " : "");
        } else {
            timeLeft = "Invalid Date or Time";
        }

        return timeLeft;
    }
}
