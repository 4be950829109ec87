// Stand-in for the Google Places SDK (com.google.android.libraries.places), which no served
// version provides: only the members this app calls, written from its callers.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

/** A picked place; only its coordinates are kept. */
public final class Place implements Parcelable {

    /** The place fields an autocomplete request can ask for. */
    public enum Field {
        /**
         * Only LAT_LNG exists here; the SDK's Field enum also has ID, NAME, ADDRESS and many more.
         */
        LAT_LNG
    }

    @Nullable
    private final LatLng latLng;

    public Place(@Nullable LatLng latLng) {
        this.latLng = latLng;
    }

    @Nullable
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(latLng, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readParcelable(LatLng.class.getClassLoader()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
