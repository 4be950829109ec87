/*
 * Keeps one SQLiteOpenHelper for the asset tracker, with two tables and one data-access object for
 * each, both built on the same helper. getAppDatabase creates the helper from the application
 * context on first use, and destroyInstance closes it so the next call builds a new one.
 */
package com.norvario.core.features.asset_tracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The asset tracker's local database: the assets of the inventory and the location (title and
 * address) they belong to. One shared instance, opened by {@link #getAppDatabase(Context)} and
 * closed by {@link #destroyInstance()}. Its methods do disk work: call them off the main thread.
 */
public class AssetTrackerAppDatabase extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper runs onCreate only when no database file with this name exists yet, and
     * raising the version calls onUpgrade on an existing file.
     */
    private static final String DATABASE_NAME = "asset_tracker.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-visible so that both DAOs query the same table names that onCreate creates.
     */
    static final String TABLE_ASSETS = "assets";
    static final String TABLE_LOCATIONS = "asset_locations";

    private static AssetTrackerAppDatabase instance;

    /**
     * Made once per instance and given this helper, so every caller of the accessors shares the
     * same two DAOs.
     */
    private final AssetTrackerDAO assetTrackerDAO = new AssetTrackerDAO(this);
    private final AssetTrackerLocationDAO assetTrackerLocationDAO = new AssetTrackerLocationDAO(this);

    private AssetTrackerAppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized AssetTrackerAppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the shared instance
            // holds no activity alive; synchronized makes concurrent first calls share one
            // instance.
            instance = new AssetTrackerAppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public AssetTrackerDAO assetTrackerDAO() {
        return assetTrackerDAO;
    }

    public AssetTrackerLocationDAO assetTrackerLocationDAO() {
        return assetTrackerLocationDAO;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The date column holds milliseconds as AssetTrackerDAO writes them, and the three image
        // columns hold file paths; ids come from AUTOINCREMENT, so neither DAO supplies one.
        db.execSQL("CREATE TABLE " + TABLE_ASSETS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item_name TEXT, "
                + "item_description TEXT, "
                + "item_amount TEXT, "
                + "date INTEGER, "
                + "serial_number TEXT, "
                + "room_name TEXT, "
                + "image_one_file_path TEXT, "
                + "image_two_file_path TEXT, "
                + "image_three_file_path TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "location_title TEXT, "
                + "address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
