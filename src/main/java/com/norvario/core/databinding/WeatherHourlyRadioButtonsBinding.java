/*
 * Wraps a layout whose root is a RadioGroup holding seven RadioButtons, and exposes each of them
 * as a final field. Callers get an instance from inflate, which builds the view tree and hands its
 * root to bind, or by calling bind on a tree that already exists. bind finds each button by id and
 * stops at the first one it cannot find, so any instance it returns has every field filled.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

public final class WeatherHourlyRadioButtonsBinding implements ViewBinding {
  /**
   * Holds the same object as sectionRadioGroup, because bind fills both from one cast of the root
   * view; getRoot returns it.
   */
  @NonNull
  private final RadioGroup rootView;

  /**
   * Public handle on the root group itself; it is not looked up by id, unlike the seven buttons.
   */
  @NonNull
  public final RadioGroup sectionRadioGroup;

  @NonNull
  public final RadioButton weatherHourlyFeelsLikeRadio;

  @NonNull
  public final RadioButton weatherHourlyHumidityRadio;

  @NonNull
  public final RadioButton weatherHourlyPrecipitationProbabilityRadio;

  @NonNull
  public final RadioButton weatherHourlyPrecipitationRateRadio;

  @NonNull
  public final RadioButton weatherHourlyTemperatureRadio;

  @NonNull
  public final RadioButton weatherHourlyUvIndexRadio;

  @NonNull
  public final RadioButton weatherHourlyWindRadio;

  /**
   * Private, so the only way to create an instance is through bind, which has already checked each
   * button for null.
   */
  private WeatherHourlyRadioButtonsBinding(@NonNull RadioGroup rootView,
      @NonNull RadioGroup sectionRadioGroup, @NonNull RadioButton weatherHourlyFeelsLikeRadio,
      @NonNull RadioButton weatherHourlyHumidityRadio,
      @NonNull RadioButton weatherHourlyPrecipitationProbabilityRadio,
      @NonNull RadioButton weatherHourlyPrecipitationRateRadio,
      @NonNull RadioButton weatherHourlyTemperatureRadio,
      @NonNull RadioButton weatherHourlyUvIndexRadio,
      @NonNull RadioButton weatherHourlyWindRadio) {
    this.rootView = rootView;
    this.sectionRadioGroup = sectionRadioGroup;
    this.weatherHourlyFeelsLikeRadio = weatherHourlyFeelsLikeRadio;
    this.weatherHourlyHumidityRadio = weatherHourlyHumidityRadio;
    this.weatherHourlyPrecipitationProbabilityRadio = weatherHourlyPrecipitationProbabilityRadio;
    this.weatherHourlyPrecipitationRateRadio = weatherHourlyPrecipitationRateRadio;
    this.weatherHourlyTemperatureRadio = weatherHourlyTemperatureRadio;
    this.weatherHourlyUvIndexRadio = weatherHourlyUvIndexRadio;
    this.weatherHourlyWindRadio = weatherHourlyWindRadio;
  }

  @Override
  @NonNull
  public RadioGroup getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params are not resolved against any container
   * and the caller must attach the view itself.
   */
  @NonNull
  public static WeatherHourlyRadioButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeatherHourlyRadioButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and then adding the view by hand still lets parent supply layout params, but
    // the view is attached only when attachToParent is true; in that case parent must be non-null.
    View root = inflater.inflate(R.layout.weather_hourly_radio_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherHourlyRadioButtonsBinding bind(@NonNull View rootView) {
    // Requires the root to be a RadioGroup; any other type throws ClassCastException here, before
    // any child lookup.
    RadioGroup sectionRadioGroup = (RadioGroup) rootView;

    int id;
    // Each step stores its id before the lookup, so a break leaves id holding the first id that
    // was not found; for example, if the humidity button is absent, feels-like succeeds, the next
    // lookup returns null, and id stays weather_hourly_humidity_radio.
    missingId: {
      id = R.id.weather_hourly_feels_like_radio;
      RadioButton weatherHourlyFeelsLikeRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyFeelsLikeRadio == null) {
        break missingId;
      }

      id = R.id.weather_hourly_humidity_radio;
      RadioButton weatherHourlyHumidityRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyHumidityRadio == null) {
        break missingId;
      }

      id = R.id.weather_hourly_precipitation_probability_radio;
      RadioButton weatherHourlyPrecipitationProbabilityRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyPrecipitationProbabilityRadio == null) {
        break missingId;
      }

      id = R.id.weather_hourly_precipitation_rate_radio;
      RadioButton weatherHourlyPrecipitationRateRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyPrecipitationRateRadio == null) {
        break missingId;
      }

      id = R.id.weather_hourly_temperature_radio;
      RadioButton weatherHourlyTemperatureRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyTemperatureRadio == null) {
        break missingId;
      }

      id = R.id.weather_hourly_uv_index_radio;
      RadioButton weatherHourlyUvIndexRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyUvIndexRadio == null) {
        break missingId;
      }

      id = R.id.weather_hourly_wind_radio;
      RadioButton weatherHourlyWindRadio = ViewBindings.findChildViewById(rootView, id);
      if (weatherHourlyWindRadio == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; rootView is cast again for the private root
      // field.
      return new WeatherHourlyRadioButtonsBinding((RadioGroup) rootView, sectionRadioGroup,
          weatherHourlyFeelsLikeRadio, weatherHourlyHumidityRadio,
          weatherHourlyPrecipitationProbabilityRadio, weatherHourlyPrecipitationRateRadio,
          weatherHourlyTemperatureRadio, weatherHourlyUvIndexRadio, weatherHourlyWindRadio);
    }
    // Turns the integer id into its full resource name, so the message names the view instead of a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled instance ever escapes: a missing view ends bind with this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
