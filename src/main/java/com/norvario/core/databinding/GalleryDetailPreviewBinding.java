package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

/**
 * Binding for gallery_detail_preview, the small image-and-title slot that gallery_detail_frag
 * includes three times (left, center and right previews).
 */
public final class GalleryDetailPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView galleryImage;

  @NonNull
  public final AppCompatTextView galleryTitle;

  private GalleryDetailPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView galleryImage, @NonNull AppCompatTextView galleryTitle) {
    this.rootView = rootView;
    this.galleryImage = galleryImage;
    this.galleryTitle = galleryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryDetailPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryDetailPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.gallery_detail_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryDetailPreviewBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.gallery_image;
      AppCompatImageView galleryImage = ViewBindings.findChildViewById(rootView, id);
      if (galleryImage == null) {
        break missingId;
      }

      id = R.id.gallery_title;
      AppCompatTextView galleryTitle = ViewBindings.findChildViewById(rootView, id);
      if (galleryTitle == null) {
        break missingId;
      }

      // The included root must be a LinearLayout, or the cast throws ClassCastException.
      return new GalleryDetailPreviewBinding((LinearLayout) rootView, galleryImage, galleryTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
