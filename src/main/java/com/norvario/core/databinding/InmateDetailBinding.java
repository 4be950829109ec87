/*
 * Inflates or wraps the inmate_detail layout and exposes typed references to nineteen views
 * beneath a RelativeLayout root, including a WebView, a SeekBar, two MaterialIconView controls and
 * a project CarouselView. Callers obtain an instance through either inflate overload or by passing
 * an existing view to bind; each path ends in bind. bind checks the IDs in the alphabetical order
 * of their names and builds the binding only when all nineteen are present, otherwise it throws
 * NullPointerException naming the failing ID. All fields are final and assigned once in the
 * private constructor.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;
import com.norvario.core.components.CarouselView;

import net.steamcrafted.materialiconlib.MaterialIconView;

public final class InmateDetailBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it with the narrower RelativeLayout return type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bigA;

  @NonNull
  public final LinearLayout detailButtonList;

  @NonNull
  public final Button extraButton;

  @NonNull
  public final SeekBar fontSlider;

  @NonNull
  public final RelativeLayout fontSliderContainer;

  /**
   * Typed as the project's own CarouselView, so the view under inmate_carousel must be that class
   * or a subclass for bind to succeed.
   */
  @NonNull
  public final CarouselView inmateCarousel;

  @NonNull
  public final TextView inmateDate;

  @NonNull
  public final TextView inmateDateSec;

  @NonNull
  public final WebView inmateDetail;

  @NonNull
  public final TextView inmateName;

  /**
   * A LinearLayout found beneath rootView, distinct from the RelativeLayout that getRoot returns.
   */
  @NonNull
  public final LinearLayout inmateRoot;

  @NonNull
  public final RelativeLayout lastContainer;

  @NonNull
  public final TextView littleA;

  @NonNull
  public final RelativeLayout nextContainer;

  @NonNull
  public final MaterialIconView nextInmate;

  @NonNull
  public final RelativeLayout poweredBy;

  @NonNull
  public final ImageView poweredByLogo;

  @NonNull
  public final MaterialIconView previousInmate;

  @NonNull
  public final Button vineLinkButton;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; argument order
   * must match the field list it assigns.
   */
  private InmateDetailBinding(@NonNull RelativeLayout rootView, @NonNull TextView bigA,
      @NonNull LinearLayout detailButtonList, @NonNull Button extraButton,
      @NonNull SeekBar fontSlider, @NonNull RelativeLayout fontSliderContainer,
      @NonNull CarouselView inmateCarousel, @NonNull TextView inmateDate,
      @NonNull TextView inmateDateSec, @NonNull WebView inmateDetail, @NonNull TextView inmateName,
      @NonNull LinearLayout inmateRoot, @NonNull RelativeLayout lastContainer,
      @NonNull TextView littleA, @NonNull RelativeLayout nextContainer,
      @NonNull MaterialIconView nextInmate, @NonNull RelativeLayout poweredBy,
      @NonNull ImageView poweredByLogo, @NonNull MaterialIconView previousInmate,
      @NonNull Button vineLinkButton) {
    this.rootView = rootView;
    this.bigA = bigA;
    this.detailButtonList = detailButtonList;
    this.extraButton = extraButton;
    this.fontSlider = fontSlider;
    this.fontSliderContainer = fontSliderContainer;
    this.inmateCarousel = inmateCarousel;
    this.inmateDate = inmateDate;
    this.inmateDateSec = inmateDateSec;
    this.inmateDetail = inmateDetail;
    this.inmateName = inmateName;
    this.inmateRoot = inmateRoot;
    this.lastContainer = lastContainer;
    this.littleA = littleA;
    this.nextContainer = nextContainer;
    this.nextInmate = nextInmate;
    this.poweredBy = poweredBy;
    this.poweredByLogo = poweredByLogo;
    this.previousInmate = previousInmate;
    this.vineLinkButton = vineLinkButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InmateDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached hierarchy with no parent, so the root's layout params come only from the
    // layout file.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InmateDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching; the parent, if any, only supplies layout params,
    // and the addView below attaches when asked.
    View root = inflater.inflate(R.layout.inmate_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InmateDetailBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing ID is reported.
    int id;
    // A failed lookup breaks to the throw below with id still set to the failing ID; falling
    // through to the return means all nineteen views were found.
    missingId: {
      id = R.id.big_a;
      // If rootView is not a ViewGroup, findChildViewById finds nothing, so this first check fails
      // and big_a is the ID reported.
      TextView bigA = ViewBindings.findChildViewById(rootView, id);
      if (bigA == null) {
        break missingId;
      }

      id = R.id.detail_button_list;
      LinearLayout detailButtonList = ViewBindings.findChildViewById(rootView, id);
      if (detailButtonList == null) {
        break missingId;
      }

      id = R.id.extra_button;
      Button extraButton = ViewBindings.findChildViewById(rootView, id);
      if (extraButton == null) {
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

      id = R.id.inmate_carousel;
      // The generic lookup casts at assignment, so a view of another class under inmate_carousel
      // throws ClassCastException here instead of returning null.
      CarouselView inmateCarousel = ViewBindings.findChildViewById(rootView, id);
      if (inmateCarousel == null) {
        break missingId;
      }

      id = R.id.inmate_date;
      TextView inmateDate = ViewBindings.findChildViewById(rootView, id);
      if (inmateDate == null) {
        break missingId;
      }

      id = R.id.inmate_date_sec;
      TextView inmateDateSec = ViewBindings.findChildViewById(rootView, id);
      if (inmateDateSec == null) {
        break missingId;
      }

      id = R.id.inmate_detail;
      // Lookups continue in name order; for example, if inmate_detail and vine_link_button were
      // both absent, the message would name inmate_detail, since it is checked earlier and the
      // break stops the rest.
      WebView inmateDetail = ViewBindings.findChildViewById(rootView, id);
      if (inmateDetail == null) {
        break missingId;
      }

      id = R.id.inmate_name;
      TextView inmateName = ViewBindings.findChildViewById(rootView, id);
      if (inmateName == null) {
        break missingId;
      }

      id = R.id.inmate_root;
      LinearLayout inmateRoot = ViewBindings.findChildViewById(rootView, id);
      if (inmateRoot == null) {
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

      id = R.id.next_container;
      RelativeLayout nextContainer = ViewBindings.findChildViewById(rootView, id);
      if (nextContainer == null) {
        break missingId;
      }

      id = R.id.next_inmate;
      MaterialIconView nextInmate = ViewBindings.findChildViewById(rootView, id);
      if (nextInmate == null) {
        break missingId;
      }

      id = R.id.powered_by;
      RelativeLayout poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      id = R.id.powered_by_logo;
      ImageView poweredByLogo = ViewBindings.findChildViewById(rootView, id);
      if (poweredByLogo == null) {
        break missingId;
      }

      id = R.id.previous_inmate;
      MaterialIconView previousInmate = ViewBindings.findChildViewById(rootView, id);
      if (previousInmate == null) {
        break missingId;
      }

      id = R.id.vine_link_button;
      Button vineLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (vineLinkButton == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, or this cast throws ClassCastException after all
      // lookups have succeeded.
      return new InmateDetailBinding((RelativeLayout) rootView, bigA, detailButtonList, extraButton,
          fontSlider, fontSliderContainer, inmateCarousel, inmateDate, inmateDateSec, inmateDetail,
          inmateName, inmateRoot, lastContainer, littleA, nextContainer, nextInmate, poweredBy,
          poweredByLogo, previousInmate, vineLinkButton);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
