/*
 * Holds typed references to the views of the conference_booth_main layout, so callers need no
 * separate lookups. inflate builds the layout and hands its root to bind. bind looks up each
 * required child by id and either returns a binding with every reference set or throws, naming the
 * first id it could not find. The root must be a ConstraintLayout, and it also serves as the
 * container field.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

/**
 * Instances come only from bind, so every view field of a binding refers to a view that was found.
 */
public final class ConferenceBoothMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView boothRecycler;

  @NonNull
  public final EditText boothSearch;

  @NonNull
  public final LinearLayout boothSearchBar;

  @NonNull
  public final CardView boothSubmitCard;

  @NonNull
  public final TextView boothSubmitText;

  @NonNull
  public final CardView boothToggleCard;

  @NonNull
  public final TextView boothTrackerNoResults;

  @NonNull
  public final ToggleButtonLayout boothTrackerToggle;

  /**
   * The same object as the root view; bind casts the root instead of searching for a child with
   * this id.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView lastSubmission;

  @NonNull
  public final FrameLayout recyclerContainer;

  @NonNull
  public final TextView visitedBoothsCount;

  /**
   * Private, so the lookups and null checks in bind cannot be bypassed.
   */
  private ConferenceBoothMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView boothRecycler, @NonNull EditText boothSearch,
      @NonNull LinearLayout boothSearchBar, @NonNull CardView boothSubmitCard,
      @NonNull TextView boothSubmitText, @NonNull CardView boothToggleCard,
      @NonNull TextView boothTrackerNoResults, @NonNull ToggleButtonLayout boothTrackerToggle,
      @NonNull ConstraintLayout container, @NonNull TextView lastSubmission,
      @NonNull FrameLayout recyclerContainer, @NonNull TextView visitedBoothsCount) {
    this.rootView = rootView;
    this.boothRecycler = boothRecycler;
    this.boothSearch = boothSearch;
    this.boothSearchBar = boothSearchBar;
    this.boothSubmitCard = boothSubmitCard;
    this.boothSubmitText = boothSubmitText;
    this.boothToggleCard = boothToggleCard;
    this.boothTrackerNoResults = boothTrackerNoResults;
    this.boothTrackerToggle = boothTrackerToggle;
    this.container = container;
    this.lastSubmission = lastSubmission;
    this.recyclerContainer = recyclerContainer;
    this.visitedBoothsCount = visitedBoothsCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConferenceBoothMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConferenceBoothMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses attachToRoot false and the view is added by hand. This way the
    // inflater returns the layout's own root rather than the parent, and bind receives that root.
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.conference_booth_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConferenceBoothMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the return and going straight
    // to the error path, with id still holding the id that was not found.
    missingId: {
      id = R.id.booth_recycler;
      // Lookups run in a fixed order, so when several views are absent the error names the
      // earliest one, for example booth_recycler before booth_search.
      RecyclerView boothRecycler = ViewBindings.findChildViewById(rootView, id);
      if (boothRecycler == null) {
        break missingId;
      }

      id = R.id.booth_search;
      EditText boothSearch = ViewBindings.findChildViewById(rootView, id);
      if (boothSearch == null) {
        break missingId;
      }

      id = R.id.booth_search_bar;
      LinearLayout boothSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (boothSearchBar == null) {
        break missingId;
      }

      id = R.id.booth_submit_card;
      CardView boothSubmitCard = ViewBindings.findChildViewById(rootView, id);
      if (boothSubmitCard == null) {
        break missingId;
      }

      id = R.id.booth_submit_text;
      TextView boothSubmitText = ViewBindings.findChildViewById(rootView, id);
      if (boothSubmitText == null) {
        break missingId;
      }

      id = R.id.booth_toggle_card;
      CardView boothToggleCard = ViewBindings.findChildViewById(rootView, id);
      if (boothToggleCard == null) {
        break missingId;
      }

      id = R.id.booth_tracker_no_results;
      TextView boothTrackerNoResults = ViewBindings.findChildViewById(rootView, id);
      if (boothTrackerNoResults == null) {
        break missingId;
      }

      id = R.id.booth_tracker_toggle;
      ToggleButtonLayout boothTrackerToggle = ViewBindings.findChildViewById(rootView, id);
      if (boothTrackerToggle == null) {
        break missingId;
      }

      // No lookup happens here: the root itself is the container, so this step cannot fail and
      // leaves id unchanged.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.last_submission;
      TextView lastSubmission = ViewBindings.findChildViewById(rootView, id);
      if (lastSubmission == null) {
        break missingId;
      }

      id = R.id.recycler_container;
      FrameLayout recyclerContainer = ViewBindings.findChildViewById(rootView, id);
      if (recyclerContainer == null) {
        break missingId;
      }

      id = R.id.visited_booths_count;
      TextView visitedBoothsCount = ViewBindings.findChildViewById(rootView, id);
      if (visitedBoothsCount == null) {
        break missingId;
      }

      // A root of any type other than ConstraintLayout has already thrown ClassCastException at
      // the earlier cast.
      return new ConferenceBoothMainBinding((ConstraintLayout) rootView, boothRecycler, boothSearch,
          boothSearchBar, boothSubmitCard, boothSubmitText, boothToggleCard,
          boothTrackerNoResults, boothTrackerToggle, container, lastSubmission,
          recyclerContainer, visitedBoothsCount);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
