/*
 * Inflates or wraps the fullscreen_video_player layout and holds typed references to its root
 * ConstraintLayout and its single PlayerView; both inflate overloads end in bind, which throws
 * NullPointerException naming the PlayerView's resource if it is absent.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.norvario.core.R;

public final class FullscreenVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PlayerView submenuFullscreenVideo;

  /**
   * Private, so an instance exists only after bind has found the PlayerView.
   */
  private FullscreenVideoPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull PlayerView submenuFullscreenVideo) {
    this.rootView = rootView;
    this.submenuFullscreenVideo = submenuFullscreenVideo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; parent only supplies layout params, and any
    // attaching happens on the next lines.
    View root = inflater.inflate(R.layout.fullscreen_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenVideoPlayerBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.submenu_fullscreen_video;
      PlayerView submenuFullscreenVideo = ViewBindings.findChildViewById(rootView, id);
      if (submenuFullscreenVideo == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FullscreenVideoPlayerBinding((ConstraintLayout) rootView,
          submenuFullscreenVideo);
    }
    // id still holds the ID whose lookup failed, so its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
