/*
 * Binds the submenu_default_linear_layout tree, whose root is a ScrollView holding a LinearLayout
 * found by ID. bind searches for that one child and throws naming its ID if it is absent; the root
 * fills both rootView and submenuDefaultScroll. The inflate methods inflate detached, attach on
 * request, then call bind.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

public final class SubmenuDefaultLinearLayoutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout submenuDefaultLinear;

  @NonNull
  public final ScrollView submenuDefaultScroll;

  private SubmenuDefaultLinearLayoutBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout submenuDefaultLinear, @NonNull ScrollView submenuDefaultScroll) {
    this.rootView = rootView;
    this.submenuDefaultLinear = submenuDefaultLinear;
    this.submenuDefaultScroll = submenuDefaultScroll;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SubmenuDefaultLinearLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubmenuDefaultLinearLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the ScrollView root; attachToParent true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.submenu_default_linear_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubmenuDefaultLinearLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Only the LinearLayout search can break out of this block, so id at the throw is always
    // R.id.submenu_default_linear.
    missingId: {
      id = R.id.submenu_default_linear;
      LinearLayout submenuDefaultLinear = ViewBindings.findChildViewById(rootView, id);
      if (submenuDefaultLinear == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by a search; a root that is not a ScrollView
      // throws ClassCastException here.
      ScrollView submenuDefaultScroll = (ScrollView) rootView;

      // rootView and submenuDefaultScroll end up as the same object.
      return new SubmenuDefaultLinearLayoutBinding((ScrollView) rootView, submenuDefaultLinear,
          submenuDefaultScroll);
    }
    // Reports the missing LinearLayout by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
