/*
 * Wraps the submenu_feature_list_view layout, whose root is a LinearLayout, and exposes no child
 * views, only that root. bind checks for null and casts; the inflate methods inflate detached,
 * attach on request, then call bind.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvario.core.R;

public final class SubmenuFeatureListViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SubmenuFeatureListViewBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubmenuFeatureListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubmenuFeatureListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the LinearLayout root rather than the parent;
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.submenu_feature_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubmenuFeatureListViewBinding bind(@NonNull View rootView) {
    // This explicit check stands in for the lookups that other bindings use, so a null argument
    // fails with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-null root that is not a LinearLayout throws ClassCastException here.
    return new SubmenuFeatureListViewBinding((LinearLayout) rootView);
  }
}
