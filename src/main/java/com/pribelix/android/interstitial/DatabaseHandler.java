/*
 * Keeps downloaded interstitials in a SQLite table with one row per placement, user and app key,
 * holding the reply JSON. addInterstitialToLocalDB writes a row, and getInterstitial reads it back
 * and rebuilds it with Interstitial's JSON constructor. The table is made on first open and
 * dropped and made again when the schema version changes.
 */
package com.pribelix.android.interstitial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local database of downloaded interstitials, one for each placement, user and app key.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    static final String TABLE = "interstitials";

    public DatabaseHandler(Context context) {
        super(context, "ol_interstitials.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (placement TEXT NOT NULL, userid TEXT NOT NULL, appkey TEXT NOT NULL, "
                + "json TEXT NOT NULL, PRIMARY KEY (placement, userid, appkey))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored interstitial is lost on a version change; there is no migration.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Stores the interstitial, replacing the one for the same placement, user and app key.
     */
    public void addInterstitialToLocalDB(Interstitial interstitial) {
        ContentValues values = new ContentValues();
        values.put("placement", interstitial.placement);
        values.put("userid", interstitial.userId);
        values.put("appkey", interstitial.getAppKey());
        values.put("json", interstitial.json);
        // The composite primary key makes REPLACE delete the old row with the same three values,
        // so storing twice for one placement, user and key leaves only the latest JSON.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored interstitial for the placement, user and app key, or null.
     */
    public Interstitial getInterstitial(String placement, String userId, String appKey) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"json"}, "placement = ? AND userid = ? AND appkey = ?",
                new String[] {placement, userId, appKey}, null, null, null);
        try {
            return cursor.moveToFirst() ? new Interstitial(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException e) {
            Log.e(OLAndroidInterstitialLibrary.TAG, "Stored interstitial not readable: " + e);
            return null;
        } finally {
            // Closed in finally, so the cursor is released on a hit, a miss and an unreadable row
            // alike.
            cursor.close();
        }
    }
}
