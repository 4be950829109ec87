/*
 * Shows the current temperature from an hourly forecast service in a small widget, and fetches
 * again when the device location moves or the local-weather decision changes. During setup,
 * inflate registers the view for location updates, reads any known coordinates and calls
 * refreshData. refreshData starts a background thread that builds latitude and longitude query
 * pairs and issues a GET through the shared API coordinator. The string result is parsed into the
 * Hourly holder, and bindData then writes the first hourly item's temperature on the UI thread in
 * the cached unit. The loading flag and the static thread are shared by the worker, the callbacks
 * and the UI to limit overlapping fetches.
 */
package com.norvario.core.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.util.Pair;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amazonaws.mobileconnectors.pinpoint.internal.core.util.StringUtil;
import com.norvario.core.R;
import com.norvario.core.base.BaseView;
import com.norvario.core.base.coordinators.APICoordinator;
import com.norvario.core.base.coordinators.LocationCoordinator;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.PermissionCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.features.weather.TemperatureUnits;
import com.norvario.core.models.WeatherHourlyFeed;
import com.norvario.core.models.WeatherHourlyItem;
import com.norvario.core.models.WeatherItem;
import com.norvario.core.transactions.LocationUpdateDelegate;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.utility.StringArrayListMoshiAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements LocationUpdateDelegate so the LocationCoordinator can push coordinate changes into
 * onLocationChanged and failures into onLocationNotFound.
 */
public class WeatherWidget extends BaseView implements LocationUpdateDelegate {

    //*** Global Variables *****************************
    static boolean hasPermission = false;

    //*** Local Variables ******************************
    private WeatherItem data;
    /**
     * Guards against overlapping fetches; set on the worker thread and cleared when a result or
     * error arrives or a feed is bound.
     */
    private boolean loading = false;
    /**
     * Result of the last checkIfUsingLocalWeather call; onLocationChanged compares it with a fresh
     * check to notice that the permission or the cached flag has changed.
     */
    private boolean isUsingLocal = false;
    /**
     * Device coordinates; a value of exactly 0.0 counts as unknown in checkIfUsingLocalWeather,
     * which then falls back to the API coordinator's location.
     */
    private double lat = 0.0;
    private double lon = 0.0;
    /**
     * Static, so one worker reference is shared by every WeatherWidget: a refresh in one instance
     * interrupts a still-alive worker started by another.
     */
    static Thread thread;

    //*** Hourly ***************************************
    private final Hourly hourly = new Hourly();

    //*** Controllers **********************************
    private final APICoordinator apiCoordinator = APICoordinator.Companion.getInstance();

    /**
     * Starts at construction time, so a coordinate change within 10 seconds of creating the widget
     * cannot take the distance branch of onLocationChanged.
     */
    long lastCheck = System.currentTimeMillis();

    /**
     * bgHexColor must be a string that Color.parseColor accepts, otherwise the constructor throws
     * IllegalArgumentException.
     */
    public WeatherWidget(@NonNull Context context, String bgHexColor, boolean usesNavBar) {
        super(context, false);
        initView();
        ImageView back = findViewById(R.id.background);
        back.setVisibility(VISIBLE);
        // Dark text (#121212) and a black tint are chosen only when the background is light and,
        // if a nav bar is used, the nav bar is light too; a light background with a dark nav bar
        // takes the white branch.
        if (mAct.isLightColor(Color.parseColor(bgHexColor)) && (!usesNavBar || mAct.isLightColor(mAct.getNavBarColor()))) {
            mAct.overrideTextAndImageColors(this, Color.parseColor("#121212"));
            back.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
        } else {
            mAct.overrideTextAndImageColors(this, Color.parseColor("#FFFFFF"));
            back.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        }
        back.setAlpha(.15f);
    }

    /**
     * True only when the view is shown and its on-screen rectangle overlaps the display bounds; a
     * view scrolled fully off screen returns false.
     */
    public boolean isVisible() {
        if (!isShown()) return false;

        Rect screen = new Rect();
        this.getGlobalVisibleRect(screen);
        Display display = mAct.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Rect.intersect also shrinks screen to the overlap, but only its boolean result is used.
        return screen.intersect(new Rect(0, 0, size.x, size.y));
    }

    @Override
    protected void inflate() {

        // The layout must exist before refreshData binds into it, and the coordinates are read
        // before the fetch so that checkIfUsingLocalWeather can see them.
        inflate(mContext, R.layout.micro_weather, this);
        hasPermission = PermissionCoordinator.Companion.getInstance().requestLocationPermissions();
        LocationCoordinator lC = LocationCoordinator.Companion.getInstance();
        lC.addLocationUpdateDelegate(this);
        lC.askForLocation();
        lC.getLocation();
        // getLatLon can be null before the first fix; lat and lon then stay 0.0, which counts as
        // no location.
        if (lC.getLatLon() != null) {
            lat = lC.getLatLon().first;
            lon = lC.getLatLon().second;
        }

        // Records in the activity preferences that a weather widget has been created.
        mAct.getPreferences().edit().putBoolean("has_weather", true).apply();

        // Seeds the cached local-weather flag with false only when nothing is stored yet, so an
        // earlier saved choice is kept.
        if (TransactionCoordinator.Companion.getInstance().loadForJava("weather_location", "isUsingLocal") == null)
            TransactionCoordinator.Companion.getInstance().cache("weather_location", "isUsingLocal", isUsingLocal);

        refreshData();

    }

    /**
     * True only with permission, a nonzero latitude and longitude, and a cached flag of true; a
     * missing flag counts as false.
     */
    private boolean checkIfUsingLocalWeather() {
        Boolean isUsingLocal = (Boolean) TransactionCoordinator.Companion.getInstance().loadForJava("weather_location", "isUsingLocal");
        return hasPermission && lat != 0.0 && lon != 0.0 && isUsingLocal != null && isUsingLocal;
    }

    public void refreshData() {

        // The whole refresh is skipped while a fetch from this instance is pending. The flag is
        // checked again inside the thread because the worker may start after another refresh has
        // set it.
        if (!loading) {

            // Sends an interrupt to a still-alive worker before the shared reference is replaced.
            if (thread != null && thread.isAlive()) thread.interrupt();

            thread = new Thread(() -> {
                // Lowers the worker's priority so the fetch competes less with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                if (!loading) {

                    loading = true;

                    ArrayList<Pair<String, String>> locationPairs = new ArrayList<>();
                    // Uses the device coordinates when local weather applies, otherwise the API
                    // coordinator's lat and lon; both are sent as decimal strings made by
                    // String.valueOf.
                    isUsingLocal = checkIfUsingLocalWeather();
                    if (isUsingLocal) {
                        locationPairs.add(new Pair<>("latitude", String.valueOf(lat)));
                        locationPairs.add(new Pair<>("longitude", String.valueOf(lon)));
                    } else {
                        locationPairs.add(new Pair<>("latitude", String.valueOf(apiCoordinator.getLat())));
                        locationPairs.add(new Pair<>("longitude", String.valueOf(apiCoordinator.getLon())));
                    }

                    // Sends the coordinate pairs and an API key header taken from string
                    // resources; the result or the failure comes back through the delegate below.
                    apiCoordinator.GET(
                            "https://weather.api.example/prod/forecastHourly", new ReturnDelegate<String>() {
                                @Override
                                public void receive(String result) {
                                    // Any result, even a null one, clears loading so later
                                    // refreshes from this instance can run.
                                    loading = false;
                                    // A null result leaves the previous feed and the display
                                    // unchanged.
                                    if (result != null) {

                                        try {
                                            hourly.fullJSON = getHourlyFeed(result);
                                        } catch (IOException e) {
                                            // This calls the delegate's own error method, which
                                            // clears loading and shows the toast; fullJSON keeps
                                            // its earlier value, so setFeed below reuses the
                                            // previous response.
                                            error("There was an error loading the weather. Try again later");
                                        }

                                        // The return value is ignored; when the response carries a
                                        // message, feed keeps its old list and bindData redraws
                                        // that.
                                        hourly.setFeed();

                                        mAct.runOnUiThread(() -> {
                                            bindData();
                                        });
                                    }
                                }

                                @Override
                                public void error(String message) {
                                    // Clears loading before showing the cache message and toast on
                                    // the UI thread; exceptions thrown by those calls are
                                    // swallowed.
                                    loading = false;
                                    mAct.runOnUiThread(() -> {
                                        try {
                                            mAct.showCacheMessage();
                                            mAct.displayToast("There was an error loading the weather. Try again later");
                                        } catch (Exception e) { }
                                    });
                                }
                            },
                            new Pair<>("x-api-key", mAct.getResources().getString(R.string.aws_api_key)),
                            locationPairs,
                            ""
                    );

                }

            });

            thread.start();
            // Registers the worker with the network coordinator after it has started.
            NetworkCoordinator.Companion.getInstance().addThread(thread);

        }

    }

    //*** Uses Moshi to parse Hourly Temperatures ***
    private WeatherHourlyFeed getHourlyFeed(String json) throws IOException {
        // Builds a new Moshi on each call, adding the string-list adapter before the Kotlin
        // reflection factory so it is tried first for the types it handles.
        Moshi moshi = new Moshi.Builder().add(new StringArrayListMoshiAdapter()).add(new KotlinJsonAdapterFactory()).build();
        // fromJson throws IOException for malformed input, which the caller turns into the error
        // path.
        return moshi.adapter(WeatherHourlyFeed.class).fromJson(json);
    }

    //*** Update UI ***
    private void bindData() {

        mAct.runOnUiThread(() -> {

            // Nothing is drawn until a feed has been parsed, so a restore before the first fetch
            // leaves the view as it is.
            if (hourly.feed != null) {

                loading = false;
                DecimalFormat df = new DecimalFormat("#");

                TextView temp = findViewById(R.id.weather_widget_current_temp);
                double temperature;
                String format;

                // A missing unit setting defaults to Fahrenheit; only a stored value other than
                // FAHRENHEIT switches to Celsius.
                if (TransactionCoordinator.Companion.getInstance().loadForJava("Weather", "Temperature") == null || (TemperatureUnits) TransactionCoordinator.Companion.getInstance().loadForJava("Weather", "Temperature") == TemperatureUnits.FAHRENHEIT) {
                    temperature = hourly.feed.get(0).getTempF();
                    format = "F";
                } else {
                    temperature = hourly.feed.get(0).getTempC();
                    format = "C";
                }

                // The "#" pattern prints a whole number, rounding half to even: 71.6 becomes
                // "72°F" and 72.5 becomes "72°F".
                String currentTempText = df.format(temperature) + "°" + format;

                temp.setText(currentTempText);

                if (StringUtil.isNullOrEmpty(currentTempText)) showError();

            }

        });
    }

    //*** Clears the temperature text ***
    private void showError() {
        ((TextView) findViewById(R.id.weather_widget_current_temp)).setText("");
    }

    @Override
    public void onLocationChanged(double lat, double lon) {
        // Fetches for the new point only when it moved more than 0.01 degrees in latitude or
        // longitude and more than 10 seconds have passed since the last such fetch. For example,
        // moving from 40.000 to 40.015 after 12 s fetches, but the same move after 5 s does not.
        if ((Math.abs(this.lat - lat) > .01 || Math.abs(this.lon - lon) > .01) && System.currentTimeMillis() - lastCheck > 10000) {
            this.lat = lat;
            this.lon = lon;
            refreshData();
            lastCheck = System.currentTimeMillis();
        } else if (isUsingLocal != checkIfUsingLocalWeather()) {
            isUsingLocal = checkIfUsingLocalWeather();
            refreshData();
        }
    }

    @Override
    public void onLocationNotFound() {
        // Only a toast is shown; the current coordinates and the displayed temperature stay as
        // they were.
        mAct.displayToast("There was an error loading your location. Try again later");
    }

    //*** Handles Lifecycle Saving and Loading ***
    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent's state under "superState" next to data, so that onRestoreInstanceState
        // can unwrap both.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putSerializable("data", data);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Only a Bundle is unwrapped; any other state goes to the parent unchanged.
        if (state instanceof Bundle) {

            Bundle bundle = (Bundle) state;
            data = (WeatherItem) bundle.getSerializable("data");
            bindData();
            // The parent must receive its own saved state, not the wrapper Bundle.
            state = bundle.getParcelable("superState");

        }

        super.onRestoreInstanceState(state);

    }

    //*** Hourly Class to Receive from Moshi ***
    class Hourly {

        /**
         * Last parsed response; it stays null until a fetch parses successfully.
         */
        WeatherHourlyFeed fullJSON = null;
        List<WeatherHourlyItem> feed = null;

        /**
         * Copies the data list into feed and returns true only when a response is present and
         * carries no message; otherwise feed keeps its earlier value and the method returns false.
         */
        public boolean setFeed() {
            if (fullJSON != null) {
                if (fullJSON.getMessage() == null) {
                    feed = fullJSON.getData();
                    return true;
                }
            }

            return false;
        }
    }

}
