/*
 * Gives typed access to the seven views of the section_item_slider layout, whose root must be a
 * ConstraintLayout. Either inflate method ends in bind, which searches the tree for each required
 * ID in order and throws naming the first one missing. When every view is found, the private
 * constructor stores them. No logic beyond lookup and storage lives here.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

/**
 * The slider, its range texts and selected-value texts are exposed as final public fields, set
 * once in the constructor.
 */
public final class SectionItemSliderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView sectionMax;

  @NonNull
  public final AppCompatTextView sectionMin;

  @NonNull
  public final SeekBar sectionSlider;

  @NonNull
  public final AppCompatTextView sectionText;

  @NonNull
  public final RelativeLayout sliderLayout;

  @NonNull
  public final AppCompatTextView sliderSelectedValue;

  @NonNull
  public final AppCompatTextView sliderSelectedValueHint;

  /**
   * Only bind calls this, and only once every view has been found non-null.
   */
  private SectionItemSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView sectionMax, @NonNull AppCompatTextView sectionMin,
      @NonNull SeekBar sectionSlider, @NonNull AppCompatTextView sectionText,
      @NonNull RelativeLayout sliderLayout, @NonNull AppCompatTextView sliderSelectedValue,
      @NonNull AppCompatTextView sliderSelectedValueHint) {
    this.rootView = rootView;
    this.sectionMax = sectionMax;
    this.sectionMin = sectionMin;
    this.sectionSlider = sectionSlider;
    this.sectionText = sectionText;
    this.sliderLayout = sliderLayout;
    this.sliderSelectedValue = sliderSelectedValue;
    this.sliderSelectedValueHint = sliderSelectedValueHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionItemSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent makes addView throw NullPointerException.
   */
  @NonNull
  public static SectionItemSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout's root; a non-null parent still
    // supplies its layout params.
    View root = inflater.inflate(R.layout.section_item_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException for a missing child ID and ClassCastException if rootView is not a
   * ConstraintLayout.
   */
  @NonNull
  public static SectionItemSliderBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported below.
    int id;
    // A break jumps to the throw below with id set to the failing ID; if section_max and
    // section_min exist but section_slider does not, id is R.id.section_slider there.
    missingId: {
      id = R.id.section_max;
      AppCompatTextView sectionMax = ViewBindings.findChildViewById(rootView, id);
      if (sectionMax == null) {
        break missingId;
      }

      id = R.id.section_min;
      AppCompatTextView sectionMin = ViewBindings.findChildViewById(rootView, id);
      if (sectionMin == null) {
        break missingId;
      }

      id = R.id.section_slider;
      SeekBar sectionSlider = ViewBindings.findChildViewById(rootView, id);
      if (sectionSlider == null) {
        break missingId;
      }

      id = R.id.section_text;
      AppCompatTextView sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.slider_layout;
      RelativeLayout sliderLayout = ViewBindings.findChildViewById(rootView, id);
      if (sliderLayout == null) {
        break missingId;
      }

      id = R.id.slider_selected_value;
      AppCompatTextView sliderSelectedValue = ViewBindings.findChildViewById(rootView, id);
      if (sliderSelectedValue == null) {
        break missingId;
      }

      id = R.id.slider_selected_value_hint;
      AppCompatTextView sliderSelectedValueHint = ViewBindings.findChildViewById(rootView, id);
      if (sliderSelectedValueHint == null) {
        break missingId;
      }

      // Reached only after all seven searches succeed.
      return new SectionItemSliderBinding((ConstraintLayout) rootView, sectionMax, sectionMin,
          sectionSlider, sectionText, sliderLayout, sliderSelectedValue, sliderSelectedValueHint);
    }
    // Converts the failing ID to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
