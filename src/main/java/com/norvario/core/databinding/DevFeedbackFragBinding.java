/*
 * Binds the four views of the dev_feedback_frag layout, two text fields, a submit button and a
 * switch, to typed fields under a LinearLayout root. inflate builds the layout and passes its root
 * to bind, which resolves each id in turn and throws with the resource name of the first one that
 * is missing.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

/**
 * Created only through bind, so every field of an instance refers to a view that was found.
 */
public final class DevFeedbackFragBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText feedbackEmail;

  @NonNull
  public final EditText feedbackInformation;

  @NonNull
  public final Button feedbackSubmit;

  @NonNull
  public final Switch feedbackSwitch;

  private DevFeedbackFragBinding(@NonNull LinearLayout rootView, @NonNull EditText feedbackEmail,
      @NonNull EditText feedbackInformation, @NonNull Button feedbackSubmit,
      @NonNull Switch feedbackSwitch) {
    this.rootView = rootView;
    this.feedbackEmail = feedbackEmail;
    this.feedbackInformation = feedbackInformation;
    this.feedbackSubmit = feedbackSubmit;
    this.feedbackSwitch = feedbackSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DevFeedbackFragBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevFeedbackFragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses attachToRoot false and the view is added by hand, so bind receives the
    // layout's own root. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dev_feedback_frag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevFeedbackFragBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A null lookup breaks out of this block to the error path, with id set to the view that was
    // not found.
    missingId: {
      id = R.id.feedback_email;
      EditText feedbackEmail = ViewBindings.findChildViewById(rootView, id);
      if (feedbackEmail == null) {
        break missingId;
      }

      id = R.id.feedback_information;
      EditText feedbackInformation = ViewBindings.findChildViewById(rootView, id);
      if (feedbackInformation == null) {
        break missingId;
      }

      id = R.id.feedback_submit;
      Button feedbackSubmit = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSubmit == null) {
        break missingId;
      }

      id = R.id.feedback_switch;
      Switch feedbackSwitch = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSwitch == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a root of another type throws ClassCastException.
      return new DevFeedbackFragBinding((LinearLayout) rootView, feedbackEmail,
          feedbackInformation, feedbackSubmit, feedbackSwitch);
    }
    // Resolves the missing id to its resource name so the exception message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
