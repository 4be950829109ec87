/*
 * Gives typed access to the views of the offender_watch_detail_frag layout, so callers get each
 * widget from a field instead of calling findViewById. Both inflate methods end in bind, and bind
 * can also be called on a view tree inflated elsewhere. bind searches for every required child by
 * ID and fails on the first one it cannot find; if all are found, it hands them to the private
 * constructor, which only stores them. The layout's root must be a ConstraintLayout, and that one
 * root object fills both rootView and offenderRoot.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;
import com.norvario.core.components.CarouselView;
import com.norvario.core.components.SpecialMapView;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Instances are immutable holders: every field is final and is set once by the constructor, which
 * only bind calls.
 */
public final class OffenderWatchDetailFragBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as offenderRoot, because bind passes the cast root
   * for both arguments.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bigA;

  @NonNull
  public final Button cvSubmitTip1;

  @NonNull
  public final LinearLayout detailButtonLinearLayoutOffenderWatch;

  @NonNull
  public final SeekBar fontSlider;

  @NonNull
  public final RelativeLayout fontSliderContainer;

  @NonNull
  public final RelativeLayout lastContainer;

  @NonNull
  public final TextView littleA;

  @NonNull
  public final Button locationBasedAlerts;

  @NonNull
  public final SpecialMapView mapViewSmall;

  @NonNull
  public final RelativeLayout nextContainer;

  @NonNull
  public final MaterialIconView nextOffender;

  @NonNull
  public final TextView offenderAddressTv;

  @NonNull
  public final CarouselView offenderCaro;

  @NonNull
  public final WebView offenderDetailView;

  @NonNull
  public final TextView offenderDistanceTV;

  @NonNull
  public final Button offenderIdAlerts;

  @NonNull
  public final LinearLayout offenderLinLayout;

  @NonNull
  public final TextView offenderNameTv;

  /**
   * Not found by a child search; bind takes it straight from the root view by cast.
   */
  @NonNull
  public final ConstraintLayout offenderRoot;

  @NonNull
  public final ScrollView offenderScrollView;

  @NonNull
  public final TextView offenderStatusTv;

  @NonNull
  public final ImageView offenderWatchDetailButton;

  @NonNull
  public final MaterialIconView previousOffender;

  @NonNull
  public final Button safetyAppButton;

  private OffenderWatchDetailFragBinding(@NonNull ConstraintLayout rootView, @NonNull TextView bigA,
      @NonNull Button cvSubmitTip1, @NonNull LinearLayout detailButtonLinearLayoutOffenderWatch,
      @NonNull SeekBar fontSlider, @NonNull RelativeLayout fontSliderContainer,
      @NonNull RelativeLayout lastContainer, @NonNull TextView littleA,
      @NonNull Button locationBasedAlerts, @NonNull SpecialMapView mapViewSmall,
      @NonNull RelativeLayout nextContainer, @NonNull MaterialIconView nextOffender,
      @NonNull TextView offenderAddressTv, @NonNull CarouselView offenderCaro,
      @NonNull WebView offenderDetailView, @NonNull TextView offenderDistanceTV,
      @NonNull Button offenderIdAlerts, @NonNull LinearLayout offenderLinLayout,
      @NonNull TextView offenderNameTv, @NonNull ConstraintLayout offenderRoot,
      @NonNull ScrollView offenderScrollView, @NonNull TextView offenderStatusTv,
      @NonNull ImageView offenderWatchDetailButton, @NonNull MaterialIconView previousOffender,
      @NonNull Button safetyAppButton) {
    this.rootView = rootView;
    this.bigA = bigA;
    this.cvSubmitTip1 = cvSubmitTip1;
    this.detailButtonLinearLayoutOffenderWatch = detailButtonLinearLayoutOffenderWatch;
    this.fontSlider = fontSlider;
    this.fontSliderContainer = fontSliderContainer;
    this.lastContainer = lastContainer;
    this.littleA = littleA;
    this.locationBasedAlerts = locationBasedAlerts;
    this.mapViewSmall = mapViewSmall;
    this.nextContainer = nextContainer;
    this.nextOffender = nextOffender;
    this.offenderAddressTv = offenderAddressTv;
    this.offenderCaro = offenderCaro;
    this.offenderDetailView = offenderDetailView;
    this.offenderDistanceTV = offenderDistanceTV;
    this.offenderIdAlerts = offenderIdAlerts;
    this.offenderLinLayout = offenderLinLayout;
    this.offenderNameTv = offenderNameTv;
    this.offenderRoot = offenderRoot;
    this.offenderScrollView = offenderScrollView;
    this.offenderStatusTv = offenderStatusTv;
    this.offenderWatchDetailButton = offenderWatchDetailButton;
    this.previousOffender = previousOffender;
    this.safetyAppButton = safetyAppButton;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers can use ConstraintLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the returned root is detached; without a parent, the
   * inflater ignores the root's own layout_* attributes.
   */
  @NonNull
  public static OffenderWatchDetailFragBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is used to build the root's layout params even when attachToParent is false;
   * attachToParent true with a null parent fails with NullPointerException at addView.
   */
  @NonNull
  public static OffenderWatchDetailFragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the call returns the layout's own root rather
    // than the parent, which bind needs; the optional attach is then done by hand.
    View root = inflater.inflate(R.layout.offender_watch_detail_frag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a ConstraintLayout, and NullPointerException if
   * any of the 23 searched views is missing.
   */
  @NonNull
  public static OffenderWatchDetailFragBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported below.
    int id;
    // A break from this labelled block skips the return and lands at the throw with id still
    // holding the ID being checked; if big_a is found but cv_submit_tip1 is not, id is
    // R.id.cv_submit_tip1 there.
    missingId: {
      id = R.id.big_a;
      // ViewBindings.findChildViewById searches only the descendants of rootView, never rootView
      // itself, and returns null when nothing matches.
      TextView bigA = ViewBindings.findChildViewById(rootView, id);
      if (bigA == null) {
        break missingId;
      }

      id = R.id.cv_submit_tip1;
      Button cvSubmitTip1 = ViewBindings.findChildViewById(rootView, id);
      if (cvSubmitTip1 == null) {
        break missingId;
      }

      id = R.id.detail_button_linear_layout_offender_watch;
      LinearLayout detailButtonLinearLayoutOffenderWatch = ViewBindings.findChildViewById(rootView, id);
      if (detailButtonLinearLayoutOffenderWatch == null) {
        break missingId;
      }

      id = R.id.font_slider;
      SeekBar fontSlider = ViewBindings.findChildViewById(rootView, id);
      if (fontSlider == null) {
        break missingId;
      }

      id = R.id.font_slider_container;
      RelativeLayout fontSliderContainer = ViewBindings.findChildViewById(rootView, id);
      if (fontSliderContainer == null) {
        break missingId;
      }

      id = R.id.last_container;
      RelativeLayout lastContainer = ViewBindings.findChildViewById(rootView, id);
      if (lastContainer == null) {
        break missingId;
      }

      id = R.id.little_a;
      TextView littleA = ViewBindings.findChildViewById(rootView, id);
      if (littleA == null) {
        break missingId;
      }

      id = R.id.location_based_alerts;
      Button locationBasedAlerts = ViewBindings.findChildViewById(rootView, id);
      if (locationBasedAlerts == null) {
        break missingId;
      }

      id = R.id.map_view_small;
      SpecialMapView mapViewSmall = ViewBindings.findChildViewById(rootView, id);
      if (mapViewSmall == null) {
        break missingId;
      }

      id = R.id.next_container;
      RelativeLayout nextContainer = ViewBindings.findChildViewById(rootView, id);
      if (nextContainer == null) {
        break missingId;
      }

      id = R.id.next_offender;
      MaterialIconView nextOffender = ViewBindings.findChildViewById(rootView, id);
      if (nextOffender == null) {
        break missingId;
      }

      id = R.id.offender_address_tv;
      TextView offenderAddressTv = ViewBindings.findChildViewById(rootView, id);
      if (offenderAddressTv == null) {
        break missingId;
      }

      id = R.id.offender_caro;
      CarouselView offenderCaro = ViewBindings.findChildViewById(rootView, id);
      if (offenderCaro == null) {
        break missingId;
      }

      id = R.id.offender_detail_view;
      WebView offenderDetailView = ViewBindings.findChildViewById(rootView, id);
      if (offenderDetailView == null) {
        break missingId;
      }

      id = R.id.offender_distance_TV;
      TextView offenderDistanceTV = ViewBindings.findChildViewById(rootView, id);
      if (offenderDistanceTV == null) {
        break missingId;
      }

      id = R.id.offender_id_alerts;
      Button offenderIdAlerts = ViewBindings.findChildViewById(rootView, id);
      if (offenderIdAlerts == null) {
        break missingId;
      }

      id = R.id.offender_linLayout;
      LinearLayout offenderLinLayout = ViewBindings.findChildViewById(rootView, id);
      if (offenderLinLayout == null) {
        break missingId;
      }

      id = R.id.offender_name_tv;
      TextView offenderNameTv = ViewBindings.findChildViewById(rootView, id);
      if (offenderNameTv == null) {
        break missingId;
      }

      // No lookup and no null check: the root is the view stored here, so this step can fail only
      // by ClassCastException.
      ConstraintLayout offenderRoot = (ConstraintLayout) rootView;

      id = R.id.offender_scroll_view;
      ScrollView offenderScrollView = ViewBindings.findChildViewById(rootView, id);
      if (offenderScrollView == null) {
        break missingId;
      }

      id = R.id.offender_status_tv;
      TextView offenderStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (offenderStatusTv == null) {
        break missingId;
      }

      id = R.id.offender_watch_detail_button;
      ImageView offenderWatchDetailButton = ViewBindings.findChildViewById(rootView, id);
      if (offenderWatchDetailButton == null) {
        break missingId;
      }

      id = R.id.previous_offender;
      MaterialIconView previousOffender = ViewBindings.findChildViewById(rootView, id);
      if (previousOffender == null) {
        break missingId;
      }

      id = R.id.safety_app_button;
      Button safetyAppButton = ViewBindings.findChildViewById(rootView, id);
      if (safetyAppButton == null) {
        break missingId;
      }

      // Reached only when all 23 searches succeeded; the root is cast a second time for the
      // rootView argument.
      return new OffenderWatchDetailFragBinding((ConstraintLayout) rootView, bigA, cvSubmitTip1,
          detailButtonLinearLayoutOffenderWatch, fontSlider, fontSliderContainer, lastContainer,
          littleA, locationBasedAlerts, mapViewSmall, nextContainer, nextOffender,
          offenderAddressTv, offenderCaro, offenderDetailView, offenderDistanceTV, offenderIdAlerts,
          offenderLinLayout, offenderNameTv, offenderRoot, offenderScrollView, offenderStatusTv,
          offenderWatchDetailButton, previousOffender, safetyAppButton);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the message
    // names the layout ID rather than an opaque number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching by type must catch that class; the
    // message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
