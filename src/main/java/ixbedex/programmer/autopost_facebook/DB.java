/*
 * SQLite helper for the POST queue table, which holds the message, the scheduled post_time in
 * epoch millis and a posted flag that defaults to 0.
 */
package ixbedex.programmer.autopost_facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {

    public DB(Context context) {
        super(context, "POST_DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE POST(id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, post_time INTEGER, posted INTEGER(1) DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, losing every queued post.
        sqLiteDatabase.execSQL("DROP TABLE POST");
        onCreate(sqLiteDatabase);
    }

}
