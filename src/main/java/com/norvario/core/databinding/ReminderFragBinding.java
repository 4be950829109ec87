/*
 * Ties the reminder screen's layout to typed fields. inflate() builds the view tree from
 * R.layout.reminder_frag, optionally adds it to a parent, and hands the root to bind(). bind()
 * finds the add button and the RecyclerView by ID and either wraps them with that root or throws.
 * getRoot() returns the same root that bind() received.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

/**
 * Binds the views of R.layout.reminder_frag (the reminders list and its add button) to typed fields.
 * bind() guarantees that both references are non-null.
 */
public final class ReminderFragBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button reminderAdd;

  @NonNull
  public final RecyclerView reminders;

  private ReminderFragBinding(@NonNull View rootView, @NonNull Button reminderAdd, @NonNull RecyclerView reminders) {
    this.rootView = rootView;
    this.reminderAdd = reminderAdd;
    this.reminders = reminders;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ReminderFragBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no layout params from a parent are applied and the view is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReminderFragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, so the returned view is the layout's
    // own root rather than the parent; it is then added by hand.
    View root = inflater.inflate(R.layout.reminder_frag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReminderFragBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported below.
    int id;
    // The labelled block lets either failed lookup jump past the return while id still holds the
    // ID that was not found.
    missingId: {
      id = R.id.reminder_add;
      Button reminderAdd = ViewBindings.findChildViewById(rootView, id);
      if (reminderAdd == null) {
        break missingId;
      }

      id = R.id.reminders;
      RecyclerView reminders = ViewBindings.findChildViewById(rootView, id);
      if (reminders == null) {
        break missingId;
      }

      return new ReminderFragBinding(rootView, reminderAdd, reminders);
    }
    // Turns the numeric ID into its resource name, so the exception names the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
