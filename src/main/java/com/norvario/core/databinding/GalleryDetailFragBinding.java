/*
 * Inflates or wraps the gallery_detail_frag layout and exposes typed references to nine views
 * under its ConstraintLayout root, three of which are wrapped in nested
 * GalleryDetailPreviewBinding objects. Both inflate overloads end in bind, as does a caller
 * wrapping an existing view; bind looks up each ID in a fixed order and builds an instance only
 * when every lookup succeeds. All fields are final and set once in the private constructor, so a
 * binding never changes after creation.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

public final class GalleryDetailFragBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView galleryDetailImage;

  @NonNull
  public final MaterialIconView galleryDetailLeft;

  @NonNull
  public final MaterialIconView galleryDetailRight;

  @NonNull
  public final TextView galleryDetailTitle;

  /**
   * Holds a nested binding rather than a raw view; each preview field is built by
   * GalleryDetailPreviewBinding.bind from the view found under its preview ID.
   */
  @NonNull
  public final GalleryDetailPreviewBinding galleryPreviewCenter;

  @NonNull
  public final GalleryDetailPreviewBinding galleryPreviewLeft;

  @NonNull
  public final GalleryDetailPreviewBinding galleryPreviewRight;

  /**
   * Typed only as View, so callers get no widget-specific methods through it.
   */
  @NonNull
  public final View notesBottomSpacer;

  @NonNull
  public final EditText notesEditText;

  private GalleryDetailFragBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView galleryDetailImage, @NonNull MaterialIconView galleryDetailLeft,
      @NonNull MaterialIconView galleryDetailRight, @NonNull TextView galleryDetailTitle,
      @NonNull GalleryDetailPreviewBinding galleryPreviewCenter,
      @NonNull GalleryDetailPreviewBinding galleryPreviewLeft,
      @NonNull GalleryDetailPreviewBinding galleryPreviewRight, @NonNull View notesBottomSpacer,
      @NonNull EditText notesEditText) {
    this.rootView = rootView;
    this.galleryDetailImage = galleryDetailImage;
    this.galleryDetailLeft = galleryDetailLeft;
    this.galleryDetailRight = galleryDetailRight;
    this.galleryDetailTitle = galleryDetailTitle;
    this.galleryPreviewCenter = galleryPreviewCenter;
    this.galleryPreviewLeft = galleryPreviewLeft;
    this.galleryPreviewRight = galleryPreviewRight;
    this.notesBottomSpacer = notesBottomSpacer;
    this.notesEditText = notesEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryDetailFragBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached hierarchy: with no parent, the root receives no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryDetailFragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent, when given, only shapes the root's layout params,
    // and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.gallery_detail_frag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryDetailFragBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing ID is reported.
    int id;
    // Any failed lookup breaks straight to the throw below with id left on the failing ID;
    // reaching the return means all nine views were found.
    missingId: {
      id = R.id.gallery_detail_image;
      // findChildViewById is generic, so a view of another class under this ID throws
      // ClassCastException at this assignment rather than returning null.
      AppCompatImageView galleryDetailImage = ViewBindings.findChildViewById(rootView, id);
      if (galleryDetailImage == null) {
        break missingId;
      }

      id = R.id.gallery_detail_left;
      MaterialIconView galleryDetailLeft = ViewBindings.findChildViewById(rootView, id);
      if (galleryDetailLeft == null) {
        break missingId;
      }

      id = R.id.gallery_detail_right;
      MaterialIconView galleryDetailRight = ViewBindings.findChildViewById(rootView, id);
      if (galleryDetailRight == null) {
        break missingId;
      }

      id = R.id.gallery_detail_title;
      TextView galleryDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (galleryDetailTitle == null) {
        break missingId;
      }

      id = R.id.gallery_preview_center;
      // Found as a plain View, then handed to the nested binding's bind; any exception thrown
      // there propagates out of this method unchanged.
      View galleryPreviewCenter = ViewBindings.findChildViewById(rootView, id);
      if (galleryPreviewCenter == null) {
        break missingId;
      }
      GalleryDetailPreviewBinding binding_galleryPreviewCenter = GalleryDetailPreviewBinding.bind(galleryPreviewCenter);

      id = R.id.gallery_preview_left;
      View galleryPreviewLeft = ViewBindings.findChildViewById(rootView, id);
      if (galleryPreviewLeft == null) {
        break missingId;
      }
      GalleryDetailPreviewBinding binding_galleryPreviewLeft = GalleryDetailPreviewBinding.bind(galleryPreviewLeft);

      id = R.id.gallery_preview_right;
      View galleryPreviewRight = ViewBindings.findChildViewById(rootView, id);
      if (galleryPreviewRight == null) {
        break missingId;
      }
      GalleryDetailPreviewBinding binding_galleryPreviewRight = GalleryDetailPreviewBinding.bind(galleryPreviewRight);

      // If notes_bottom_spacer and notes_edit_text were both missing, the message would name
      // notes_bottom_spacer, because it is checked first and the break skips every later lookup.
      id = R.id.notes_bottom_spacer;
      View notesBottomSpacer = ViewBindings.findChildViewById(rootView, id);
      if (notesBottomSpacer == null) {
        break missingId;
      }

      id = R.id.notes_edit_text;
      EditText notesEditText = ViewBindings.findChildViewById(rootView, id);
      if (notesEditText == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new GalleryDetailFragBinding((ConstraintLayout) rootView, galleryDetailImage,
          galleryDetailLeft, galleryDetailRight, galleryDetailTitle, binding_galleryPreviewCenter,
          binding_galleryPreviewLeft, binding_galleryPreviewRight, notesBottomSpacer,
          notesEditText);
    }
    // getResourceName yields the full package:type/entry form, so the message pinpoints the
    // missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
