/*
 * Gives typed access to the fourteen child views of the digest_detail_frag layout under a
 * LinearLayout root: title and date labels, a WebView description, a carousel, previous and next
 * icons, two option buttons and the font-size slider controls. inflate builds the layout and
 * passes its root to bind. bind resolves each child by id in a fixed order and either returns a
 * binding with every reference set or throws, naming the first id it cannot find.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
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

/**
 * Instances come only from bind, so each field is guaranteed to be a view found in the layout.
 */
public final class DigestDetailFragBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bigA;

  @NonNull
  public final RelativeLayout bottomBarDigest;

  /**
   * A component of this project, found by id like the platform views.
   */
  @NonNull
  public final CarouselView digestCarousel;

  @NonNull
  public final TextView digestDate;

  /**
   * The description is held as a WebView, not a TextView, so callers load its content through the
   * WebView.
   */
  @NonNull
  public final WebView digestDescription;

  @NonNull
  public final MaterialIconView digestNext;

  @NonNull
  public final Button digestOption1;

  @NonNull
  public final Button digestOption2;

  @NonNull
  public final MaterialIconView digestPrev;

  @NonNull
  public final TextView digestTitle;

  @NonNull
  public final TextView fontSizePopup;

  @NonNull
  public final SeekBar fontSlider;

  @NonNull
  public final RelativeLayout fontSliderContainer;

  @NonNull
  public final TextView littleA;

  /**
   * Private, so a binding cannot exist without every lookup in bind having succeeded.
   */
  private DigestDetailFragBinding(@NonNull LinearLayout rootView, @NonNull TextView bigA,
      @NonNull RelativeLayout bottomBarDigest, @NonNull CarouselView digestCarousel,
      @NonNull TextView digestDate, @NonNull WebView digestDescription,
      @NonNull MaterialIconView digestNext, @NonNull Button digestOption1,
      @NonNull Button digestOption2, @NonNull MaterialIconView digestPrev,
      @NonNull TextView digestTitle, @NonNull TextView fontSizePopup, @NonNull SeekBar fontSlider,
      @NonNull RelativeLayout fontSliderContainer, @NonNull TextView littleA) {
    this.rootView = rootView;
    this.bigA = bigA;
    this.bottomBarDigest = bottomBarDigest;
    this.digestCarousel = digestCarousel;
    this.digestDate = digestDate;
    this.digestDescription = digestDescription;
    this.digestNext = digestNext;
    this.digestOption1 = digestOption1;
    this.digestOption2 = digestOption2;
    this.digestPrev = digestPrev;
    this.digestTitle = digestTitle;
    this.fontSizePopup = fontSizePopup;
    this.fontSlider = fontSlider;
    this.fontSliderContainer = fontSliderContainer;
    this.littleA = littleA;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DigestDetailFragBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DigestDetailFragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses attachToRoot false and the view is added by hand, so bind gets the
    // layout's own root instead of the parent. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.digest_detail_frag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DigestDetailFragBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any lookup that returns null breaks out of this block, skipping the return, while id still
    // holds the id being searched.
    missingId: {
      // Order matters only for the error: when several views are absent, the message names the
      // earliest one in this sequence, for example big_a before digest_title.
      id = R.id.big_a;
      TextView bigA = ViewBindings.findChildViewById(rootView, id);
      if (bigA == null) {
        break missingId;
      }

      id = R.id.bottom_bar_digest;
      RelativeLayout bottomBarDigest = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarDigest == null) {
        break missingId;
      }

      id = R.id.digest_carousel;
      CarouselView digestCarousel = ViewBindings.findChildViewById(rootView, id);
      if (digestCarousel == null) {
        break missingId;
      }

      id = R.id.digest_date;
      TextView digestDate = ViewBindings.findChildViewById(rootView, id);
      if (digestDate == null) {
        break missingId;
      }

      id = R.id.digest_description;
      WebView digestDescription = ViewBindings.findChildViewById(rootView, id);
      if (digestDescription == null) {
        break missingId;
      }

      id = R.id.digest_next;
      MaterialIconView digestNext = ViewBindings.findChildViewById(rootView, id);
      if (digestNext == null) {
        break missingId;
      }

      id = R.id.digest_option_1;
      Button digestOption1 = ViewBindings.findChildViewById(rootView, id);
      if (digestOption1 == null) {
        break missingId;
      }

      id = R.id.digest_option_2;
      Button digestOption2 = ViewBindings.findChildViewById(rootView, id);
      if (digestOption2 == null) {
        break missingId;
      }

      id = R.id.digest_prev;
      MaterialIconView digestPrev = ViewBindings.findChildViewById(rootView, id);
      if (digestPrev == null) {
        break missingId;
      }

      id = R.id.digest_title;
      TextView digestTitle = ViewBindings.findChildViewById(rootView, id);
      if (digestTitle == null) {
        break missingId;
      }

      id = R.id.font_size_popup;
      TextView fontSizePopup = ViewBindings.findChildViewById(rootView, id);
      if (fontSizePopup == null) {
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

      // The root is cast to LinearLayout; a root of another type throws ClassCastException.
      return new DigestDetailFragBinding((LinearLayout) rootView, bigA, bottomBarDigest,
          digestCarousel, digestDate, digestDescription, digestNext, digestOption1, digestOption2,
          digestPrev, digestTitle, fontSizePopup, fontSlider, fontSliderContainer, littleA);
    }
    // Reached only through a break; the numeric id becomes its package:type/name resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException with the resource name tells the caller which required view the
    // layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
