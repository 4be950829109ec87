/*
 * Maps rows of the assets table to AssetTracker objects and back, using the same column names for
 * reading and writing. values builds the column map that insert and update share, and getAll
 * reverses it, so a column added to one must be added to the other. insert writes the
 * table-assigned id back into the object, which update and delete then use to find its row.
 */
package com.norvario.core.features.asset_tracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvario.core.models.AssetTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Reads and writes the assets of an {@link AssetTrackerAppDatabase}. */
public class AssetTrackerDAO {

    private final AssetTrackerAppDatabase database;

    AssetTrackerDAO(AssetTrackerAppDatabase database) {
        this.database = database;
    }

    /** Every asset, in the order they were added. */
    public List<AssetTracker> getAll() {
        List<AssetTracker> assets = new ArrayList<>();
        SQLiteDatabase db = database.getReadableDatabase();
        // Sorting by id gives insertion order because AUTOINCREMENT ids only grow;
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor c = db.query(AssetTrackerAppDatabase.TABLE_ASSETS, null, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                AssetTracker asset = new AssetTracker();
                // Columns are looked up by name, and a missing column throws
                // IllegalArgumentException instead of yielding a wrong value.
                asset.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                asset.setItemName(c.getString(c.getColumnIndexOrThrow("item_name")));
                asset.setItemDescription(c.getString(c.getColumnIndexOrThrow("item_description")));
                asset.setItemAmount(c.getString(c.getColumnIndexOrThrow("item_amount")));
                int dateColumn = c.getColumnIndexOrThrow("date");
                // The null check matters because getLong returns 0 for NULL, which would turn a
                // missing date into the start of the epoch.
                asset.setDate(c.isNull(dateColumn) ? null : new Date(c.getLong(dateColumn)));
                asset.setSerialNumber(c.getString(c.getColumnIndexOrThrow("serial_number")));
                asset.setRoomName(c.getString(c.getColumnIndexOrThrow("room_name")));
                asset.setImageOneFilePath(c.getString(c.getColumnIndexOrThrow("image_one_file_path")));
                asset.setImageTwoFilePath(c.getString(c.getColumnIndexOrThrow("image_two_file_path")));
                asset.setImageThreeFilePath(c.getString(c.getColumnIndexOrThrow("image_three_file_path")));
                assets.add(asset);
            }
        }
        return assets;
    }

    /** Adds {@code asset} and gives it its new id. */
    public void insert(AssetTracker asset) {
        // insert returns -1 on failure, and then the asset keeps whatever id it had.
        long id = database.getWritableDatabase().insert(AssetTrackerAppDatabase.TABLE_ASSETS, null, values(asset));
        if (id != -1) {
            asset.setId((int) id);
        }
    }

    /** Writes the fields of {@code asset} over the stored asset with its id. */
    public void update(AssetTracker asset) {
        // Every column is rewritten, so a null field clears the stored value; an id that matches
        // no row changes nothing.
        database.getWritableDatabase().update(AssetTrackerAppDatabase.TABLE_ASSETS, values(asset),
                "id = ?", new String[]{String.valueOf(asset.getId())});
    }

    /**
     * Only the id is used; the asset's other fields do not matter, and an id with no matching row
     * deletes nothing.
     */
    public void delete(AssetTracker asset) {
        database.getWritableDatabase().delete(AssetTrackerAppDatabase.TABLE_ASSETS,
                "id = ?", new String[]{String.valueOf(asset.getId())});
    }

    /**
     * The id is never put, so insert lets the table assign one and update cannot change it.
     */
    private static ContentValues values(AssetTracker asset) {
        ContentValues values = new ContentValues();
        values.put("item_name", asset.getItemName());
        values.put("item_description", asset.getItemDescription());
        values.put("item_amount", asset.getItemAmount());
        if (asset.getDate() != null) {
            // Stored as milliseconds, the form that getAll turns back into a Date.
            values.put("date", asset.getDate().getTime());
        } else {
            values.putNull("date");
        }
        values.put("serial_number", asset.getSerialNumber());
        values.put("room_name", asset.getRoomName());
        values.put("image_one_file_path", asset.getImageOneFilePath());
        values.put("image_two_file_path", asset.getImageTwoFilePath());
        values.put("image_three_file_path", asset.getImageThreeFilePath());
        return values;
    }
}
