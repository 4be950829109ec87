/*
 * Gives typed access to the views of the page_frag layout, whose root must be a RelativeLayout.
 * The inflate methods inflate the layout detached and optionally add it to a parent, then pass the
 * root to bind. bind searches the tree for each of 18 required child IDs in a fixed order and
 * throws on the first absent one; if all are present, the private constructor stores them in final
 * fields. Unlike the offender binding, no child is taken from the root itself.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;
import com.norvario.core.components.CarouselView;
import com.norvario.core.components.MultiFab;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Each instance holds one inflated page_frag tree; fields never change after construction.
 */
public final class PageFragBinding implements ViewBinding {
  /**
   * Returned through getRoot; bind fills it by casting the view it was given.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bigA;

  @NonNull
  public final LinearLayout detailButtonList;

  @NonNull
  public final LinearLayout extraButtonLayout;

  @NonNull
  public final SeekBar fontSlider;

  @NonNull
  public final RelativeLayout fontSliderContainer;

  @NonNull
  public final TextView littleA;

  @NonNull
  public final CarouselView pageCarousel;

  @NonNull
  public final TextView pageDate;

  @NonNull
  public final MultiFab pageFab;

  @NonNull
  public final MaterialIconView pageLeft;

  @NonNull
  public final MaterialIconView pageRight;

  @NonNull
  public final ScrollView pageScroll;

  @NonNull
  public final ImageView pageSingleImage;

  @NonNull
  public final TextView pageSubtitle;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final TextView pageTranslation;

  @NonNull
  public final WebView pageWebview;

  @NonNull
  public final Button vineLinkButton;

  /**
   * Private and reached only from bind, after each argument has been checked for null, so it
   * copies values without checks.
   */
  private PageFragBinding(@NonNull RelativeLayout rootView, @NonNull TextView bigA,
      @NonNull LinearLayout detailButtonList, @NonNull LinearLayout extraButtonLayout,
      @NonNull SeekBar fontSlider, @NonNull RelativeLayout fontSliderContainer,
      @NonNull TextView littleA, @NonNull CarouselView pageCarousel, @NonNull TextView pageDate,
      @NonNull MultiFab pageFab, @NonNull MaterialIconView pageLeft,
      @NonNull MaterialIconView pageRight, @NonNull ScrollView pageScroll,
      @NonNull ImageView pageSingleImage, @NonNull TextView pageSubtitle,
      @NonNull TextView pageTitle, @NonNull TextView pageTranslation, @NonNull WebView pageWebview,
      @NonNull Button vineLinkButton) {
    this.rootView = rootView;
    this.bigA = bigA;
    this.detailButtonList = detailButtonList;
    this.extraButtonLayout = extraButtonLayout;
    this.fontSlider = fontSlider;
    this.fontSliderContainer = fontSliderContainer;
    this.littleA = littleA;
    this.pageCarousel = pageCarousel;
    this.pageDate = pageDate;
    this.pageFab = pageFab;
    this.pageLeft = pageLeft;
    this.pageRight = pageRight;
    this.pageScroll = pageScroll;
    this.pageSingleImage = pageSingleImage;
    this.pageSubtitle = pageSubtitle;
    this.pageTitle = pageTitle;
    this.pageTranslation = pageTranslation;
    this.pageWebview = pageWebview;
    this.vineLinkButton = vineLinkButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument inflate with a null parent and false, so the root comes
   * back unattached.
   */
  @NonNull
  public static PageFragBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, or addView throws NullPointerException.
   */
  @NonNull
  public static PageFragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so this call returns the page_frag root itself; attaching it to
    // the parent happens only on the next line.
    View root = inflater.inflate(R.layout.page_frag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout containing all 18 IDs as descendants; otherwise this throws
   * ClassCastException or NullPointerException.
   */
  @NonNull
  public static PageFragBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported below.
    int id;
    // Each failed check breaks here to the throw below, where id names the view that failed; views
    // later in the order are then never searched.
    missingId: {
      id = R.id.big_a;
      // The root is skipped by this search, so a required view must sit below it in the tree.
      TextView bigA = ViewBindings.findChildViewById(rootView, id);
      if (bigA == null) {
        break missingId;
      }

      id = R.id.detail_button_list;
      LinearLayout detailButtonList = ViewBindings.findChildViewById(rootView, id);
      if (detailButtonList == null) {
        break missingId;
      }

      id = R.id.extra_button_layout;
      LinearLayout extraButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (extraButtonLayout == null) {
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

      id = R.id.little_a;
      TextView littleA = ViewBindings.findChildViewById(rootView, id);
      if (littleA == null) {
        break missingId;
      }

      id = R.id.page_carousel;
      CarouselView pageCarousel = ViewBindings.findChildViewById(rootView, id);
      if (pageCarousel == null) {
        break missingId;
      }

      id = R.id.page_date;
      TextView pageDate = ViewBindings.findChildViewById(rootView, id);
      if (pageDate == null) {
        break missingId;
      }

      id = R.id.page_fab;
      MultiFab pageFab = ViewBindings.findChildViewById(rootView, id);
      if (pageFab == null) {
        break missingId;
      }

      id = R.id.page_left;
      MaterialIconView pageLeft = ViewBindings.findChildViewById(rootView, id);
      if (pageLeft == null) {
        break missingId;
      }

      id = R.id.page_right;
      MaterialIconView pageRight = ViewBindings.findChildViewById(rootView, id);
      if (pageRight == null) {
        break missingId;
      }

      id = R.id.page_scroll;
      ScrollView pageScroll = ViewBindings.findChildViewById(rootView, id);
      if (pageScroll == null) {
        break missingId;
      }

      id = R.id.page_single_image;
      ImageView pageSingleImage = ViewBindings.findChildViewById(rootView, id);
      if (pageSingleImage == null) {
        break missingId;
      }

      id = R.id.page_subtitle;
      TextView pageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (pageSubtitle == null) {
        break missingId;
      }

      id = R.id.page_title;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.page_translation;
      TextView pageTranslation = ViewBindings.findChildViewById(rootView, id);
      if (pageTranslation == null) {
        break missingId;
      }

      id = R.id.page_webview;
      WebView pageWebview = ViewBindings.findChildViewById(rootView, id);
      if (pageWebview == null) {
        break missingId;
      }

      id = R.id.vine_link_button;
      Button vineLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (vineLinkButton == null) {
        break missingId;
      }

      // The cast to RelativeLayout runs only after all 18 lookups succeed, so a tree that is
      // missing a view and also has the wrong root type reports the missing view first.
      return new PageFragBinding((RelativeLayout) rootView, bigA, detailButtonList,
          extraButtonLayout, fontSlider, fontSliderContainer, littleA, pageCarousel, pageDate,
          pageFab, pageLeft, pageRight, pageScroll, pageSingleImage, pageSubtitle, pageTitle,
          pageTranslation, pageWebview, vineLinkButton);
    }
    // Builds the error text from the ID that caused the break, giving the full resource name in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
