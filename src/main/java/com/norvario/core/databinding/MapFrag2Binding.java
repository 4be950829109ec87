/*
 * Inflates or wraps the map_frag2 layout and exposes typed references to twelve views beneath a
 * RelativeLayout root: a project SpecialMapView, a SeekBar, MaterialIconView controls, and the
 * buttons, indicator and container for manual pin dropping. Both inflate overloads delegate to
 * bind, which callers may also use on an existing view. bind resolves each ID in a fixed sequence
 * and constructs the binding only when all twelve are present; otherwise it throws
 * NullPointerException naming the ID that failed. All fields are final and set once in the private
 * constructor.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;
import com.norvario.core.components.SpecialMapView;

import net.steamcrafted.materialiconlib.MaterialIconView;

public final class MapFrag2Binding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonbar;

  @NonNull
  public final MaterialIconView droppin;

  @NonNull
  public final MaterialIconView layerbutton;

  @NonNull
  public final MaterialIconView legendbutton;

  @NonNull
  public final ImageView manualDropIndicator;

  @NonNull
  public final Button manualDropPinButton;

  @NonNull
  public final Button manualDropPinCancel;

  @NonNull
  public final LinearLayout manualPinDropContainer;

  /**
   * Typed as the project's SpecialMapView, so the view under map_view_small must be that class or
   * a subclass for bind to succeed.
   */
  @NonNull
  public final SpecialMapView mapViewSmall;

  @NonNull
  public final MaterialIconView nearMe;

  @NonNull
  public final MaterialIconView searchbutton;

  @NonNull
  public final SeekBar weatherTransparencyBar;

  /**
   * Private, so a binding can only come from bind once every lookup has produced a view.
   */
  private MapFrag2Binding(@NonNull RelativeLayout rootView, @NonNull LinearLayout buttonbar,
      @NonNull MaterialIconView droppin, @NonNull MaterialIconView layerbutton,
      @NonNull MaterialIconView legendbutton, @NonNull ImageView manualDropIndicator,
      @NonNull Button manualDropPinButton, @NonNull Button manualDropPinCancel,
      @NonNull LinearLayout manualPinDropContainer, @NonNull SpecialMapView mapViewSmall,
      @NonNull MaterialIconView nearMe, @NonNull MaterialIconView searchbutton,
      @NonNull SeekBar weatherTransparencyBar) {
    this.rootView = rootView;
    this.buttonbar = buttonbar;
    this.droppin = droppin;
    this.layerbutton = layerbutton;
    this.legendbutton = legendbutton;
    this.manualDropIndicator = manualDropIndicator;
    this.manualDropPinButton = manualDropPinButton;
    this.manualDropPinCancel = manualDropPinCancel;
    this.manualPinDropContainer = manualPinDropContainer;
    this.mapViewSmall = mapViewSmall;
    this.nearMe = nearMe;
    this.searchbutton = searchbutton;
    this.weatherTransparencyBar = weatherTransparencyBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapFrag2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: with a null parent the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapFrag2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent, when present, only lends layout params, and
    // the addView below attaches if asked.
    View root = inflater.inflate(R.layout.map_frag2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapFrag2Binding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing ID is reported.
    int id;
    // A failed lookup breaks to the throw below with id left on the failing ID; falling through to
    // the return means every view was found.
    missingId: {
      id = R.id.buttonbar;
      // If rootView is not a ViewGroup, findChildViewById finds nothing, so this first check fails
      // and buttonbar is the ID reported.
      LinearLayout buttonbar = ViewBindings.findChildViewById(rootView, id);
      if (buttonbar == null) {
        break missingId;
      }

      id = R.id.droppin;
      MaterialIconView droppin = ViewBindings.findChildViewById(rootView, id);
      if (droppin == null) {
        break missingId;
      }

      id = R.id.layerbutton;
      MaterialIconView layerbutton = ViewBindings.findChildViewById(rootView, id);
      if (layerbutton == null) {
        break missingId;
      }

      id = R.id.legendbutton;
      MaterialIconView legendbutton = ViewBindings.findChildViewById(rootView, id);
      if (legendbutton == null) {
        break missingId;
      }

      // For example, if manual_drop_indicator and near_me were both absent, the message would name
      // manual_drop_indicator, since it is checked first and the break skips every later lookup.
      id = R.id.manual_drop_indicator;
      ImageView manualDropIndicator = ViewBindings.findChildViewById(rootView, id);
      if (manualDropIndicator == null) {
        break missingId;
      }

      id = R.id.manual_drop_pin_button;
      Button manualDropPinButton = ViewBindings.findChildViewById(rootView, id);
      if (manualDropPinButton == null) {
        break missingId;
      }

      id = R.id.manual_drop_pin_cancel;
      Button manualDropPinCancel = ViewBindings.findChildViewById(rootView, id);
      if (manualDropPinCancel == null) {
        break missingId;
      }

      id = R.id.manual_pin_drop_container;
      LinearLayout manualPinDropContainer = ViewBindings.findChildViewById(rootView, id);
      if (manualPinDropContainer == null) {
        break missingId;
      }

      id = R.id.map_view_small;
      // The generic lookup casts at assignment, so a view of another class under map_view_small
      // throws ClassCastException here rather than returning null.
      SpecialMapView mapViewSmall = ViewBindings.findChildViewById(rootView, id);
      if (mapViewSmall == null) {
        break missingId;
      }

      id = R.id.near_me;
      MaterialIconView nearMe = ViewBindings.findChildViewById(rootView, id);
      if (nearMe == null) {
        break missingId;
      }

      id = R.id.searchbutton;
      MaterialIconView searchbutton = ViewBindings.findChildViewById(rootView, id);
      if (searchbutton == null) {
        break missingId;
      }

      id = R.id.weather_transparency_bar;
      SeekBar weatherTransparencyBar = ViewBindings.findChildViewById(rootView, id);
      if (weatherTransparencyBar == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, or this cast throws ClassCastException after all
      // lookups have passed.
      return new MapFrag2Binding((RelativeLayout) rootView, buttonbar, droppin, layerbutton,
          legendbutton, manualDropIndicator, manualDropPinButton, manualDropPinCancel,
          manualPinDropContainer, mapViewSmall, nearMe, searchbutton, weatherTransparencyBar);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
