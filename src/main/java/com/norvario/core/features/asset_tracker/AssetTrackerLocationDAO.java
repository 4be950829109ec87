/*
 * Maps rows of the locations table to AssetTrackerLocation objects. getAllLocs reads them all,
 * insert adds one and writes back its new id, and delete removes one by that id. It works on the
 * same helper's database as AssetTrackerDAO.
 */
package com.norvario.core.features.asset_tracker;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvario.core.models.AssetTrackerLocation;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the location (title and address) of an {@link AssetTrackerAppDatabase}. */
public class AssetTrackerLocationDAO {

    private final AssetTrackerAppDatabase database;

    AssetTrackerLocationDAO(AssetTrackerAppDatabase database) {
        this.database = database;
    }

    /** Every stored location, in the order they were added. */
    public List<AssetTrackerLocation> getAllLocs() {
        List<AssetTrackerLocation> locations = new ArrayList<>();
        // Sorting by id gives insertion order; try-with-resources closes the cursor even when a
        // read throws.
        try (Cursor c = database.getReadableDatabase().query(AssetTrackerAppDatabase.TABLE_LOCATIONS,
                null, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                AssetTrackerLocation location = new AssetTrackerLocation();
                location.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                location.setLocationTitle(c.getString(c.getColumnIndexOrThrow("location_title")));
                location.setAddress(c.getString(c.getColumnIndexOrThrow("address")));
                locations.add(location);
            }
        }
        return locations;
    }

    /** Adds {@code location} and gives it its new id. */
    public void insert(AssetTrackerLocation location) {
        ContentValues values = new ContentValues();
        values.put("location_title", location.getLocationTitle());
        values.put("address", location.getAddress());
        // The table assigns the id; -1 means the insert failed, and then the location keeps its
        // old id.
        long id = database.getWritableDatabase().insert(AssetTrackerAppDatabase.TABLE_LOCATIONS, null, values);
        if (id != -1) {
            location.setId((int) id);
        }
    }

    public void delete(AssetTrackerLocation location) {
        // Only the id matters, and an id with no matching row deletes nothing.
        database.getWritableDatabase().delete(AssetTrackerAppDatabase.TABLE_LOCATIONS,
                "id = ?", new String[]{String.valueOf(location.getId())});
    }
}
