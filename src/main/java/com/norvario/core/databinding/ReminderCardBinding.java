package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Binds the views of R.layout.reminder_card (one reminder) to typed fields. bind() guarantees
 * that all six references are non-null.
 */
public final class ReminderCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View indicator;

  @NonNull
  public final View indicatorH;

  @NonNull
  public final MaterialIconView reminderClose;

  @NonNull
  public final MaterialIconView reminderEdit;

  @NonNull
  public final TextView reminderStartDate;

  @NonNull
  public final TextView reminderTitle;

  private ReminderCardBinding(@NonNull View rootView, @NonNull View indicator, @NonNull View indicatorH, @NonNull MaterialIconView reminderClose, @NonNull MaterialIconView reminderEdit, @NonNull TextView reminderStartDate, @NonNull TextView reminderTitle) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.indicatorH = indicatorH;
    this.reminderClose = reminderClose;
    this.reminderEdit = reminderEdit;
    this.reminderStartDate = reminderStartDate;
    this.reminderTitle = reminderTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ReminderCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reminder_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReminderCardBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported below.
    int id;
    missingId: {
      id = R.id.indicator;
      View indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.indicator_h;
      View indicatorH = ViewBindings.findChildViewById(rootView, id);
      if (indicatorH == null) {
        break missingId;
      }

      id = R.id.reminder_close;
      MaterialIconView reminderClose = ViewBindings.findChildViewById(rootView, id);
      if (reminderClose == null) {
        break missingId;
      }

      id = R.id.reminder_edit;
      MaterialIconView reminderEdit = ViewBindings.findChildViewById(rootView, id);
      if (reminderEdit == null) {
        break missingId;
      }

      id = R.id.reminder_start_date;
      TextView reminderStartDate = ViewBindings.findChildViewById(rootView, id);
      if (reminderStartDate == null) {
        break missingId;
      }

      id = R.id.reminder_title;
      TextView reminderTitle = ViewBindings.findChildViewById(rootView, id);
      if (reminderTitle == null) {
        break missingId;
      }

      return new ReminderCardBinding(rootView, indicator, indicatorH, reminderClose, reminderEdit, reminderStartDate, reminderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
