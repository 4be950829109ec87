/*
 * Binds a ConstraintLayout tree to seventeen public fields: sixteen views found by id, plus the
 * root itself, exposed as pinProtectionConstraint. inflate builds the tree and passes its root to
 * bind. bind looks the views up one at a time in a fixed order, then either returns an instance
 * with every field set or throws an exception naming the first view it could not find. getRoot and
 * pinProtectionConstraint return the same object.
 */
package com.norvario.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvario.core.R;

public final class WholeAppPinProtectionBinding implements ViewBinding {
  /**
   * Same object as pinProtectionConstraint; both come from casting the view passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Spinner authtypeDropdown;

  @NonNull
  public final Switch biometricSwitch;

  @NonNull
  public final CardView buttonLoginCard;

  /**
   * A ConstraintLayout found by id inside the tree; it is a separate field from the root, which is
   * held in pinProtectionConstraint.
   */
  @NonNull
  public final ConstraintLayout buttonLoginColor;

  @NonNull
  public final ProgressBar buttonLoginSpinner;

  @NonNull
  public final TextView buttonLoginText;

  @NonNull
  public final CardView buttonRegisterCard;

  @NonNull
  public final TextView buttonRegisterText;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final EditText editUsername;

  @NonNull
  public final LinearLayout footerButtons;

  @NonNull
  public final ImageView footerImage;

  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final TextView loginText;

  @NonNull
  public final ImageView pinLogo;

  /**
   * Not looked up by id; bind fills it by casting rootView, so it always matches getRoot.
   */
  @NonNull
  public final ConstraintLayout pinProtectionConstraint;

  @NonNull
  public final ImageView qrButton;

  /**
   * Private, so instances come only from bind, after it has checked every looked-up view for null.
   */
  private WholeAppPinProtectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Spinner authtypeDropdown, @NonNull Switch biometricSwitch,
      @NonNull CardView buttonLoginCard, @NonNull ConstraintLayout buttonLoginColor,
      @NonNull ProgressBar buttonLoginSpinner, @NonNull TextView buttonLoginText,
      @NonNull CardView buttonRegisterCard, @NonNull TextView buttonRegisterText,
      @NonNull EditText editPassword, @NonNull EditText editUsername,
      @NonNull LinearLayout footerButtons, @NonNull ImageView footerImage,
      @NonNull TextView forgotPassword, @NonNull TextView loginText, @NonNull ImageView pinLogo,
      @NonNull ConstraintLayout pinProtectionConstraint, @NonNull ImageView qrButton) {
    this.rootView = rootView;
    this.authtypeDropdown = authtypeDropdown;
    this.biometricSwitch = biometricSwitch;
    this.buttonLoginCard = buttonLoginCard;
    this.buttonLoginColor = buttonLoginColor;
    this.buttonLoginSpinner = buttonLoginSpinner;
    this.buttonLoginText = buttonLoginText;
    this.buttonRegisterCard = buttonRegisterCard;
    this.buttonRegisterText = buttonRegisterText;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.footerButtons = footerButtons;
    this.footerImage = footerImage;
    this.forgotPassword = forgotPassword;
    this.loginText = loginText;
    this.pinLogo = pinLogo;
    this.pinProtectionConstraint = pinProtectionConstraint;
    this.qrButton = qrButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the caller must attach the returned root and the root's layout
   * params are not tied to any container.
   */
  @NonNull
  public static WholeAppPinProtectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WholeAppPinProtectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; parent only supplies layout params. The view is added
    // by hand when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.whole_app_pin_protection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of the whole_app_pin_protection layout, or any tree holding the same ids,
   * with a ConstraintLayout at its root.
   */
  @NonNull
  public static WholeAppPinProtectionBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id before the lookup, so a break leaves id holding the id that failed;
    // for example, if edit_password is absent, the eight lookups before it succeed, the ninth
    // returns null, and the message names edit_password.
    missingId: {
      // findChildViewById returns its generic type, so the assignment casts the found view; if the
      // view with this id in the layout is not a Spinner or a subclass, it throws
      // ClassCastException rather than taking the missing-id path.
      id = R.id.authtype_dropdown;
      Spinner authtypeDropdown = ViewBindings.findChildViewById(rootView, id);
      if (authtypeDropdown == null) {
        break missingId;
      }

      id = R.id.biometric_switch;
      Switch biometricSwitch = ViewBindings.findChildViewById(rootView, id);
      if (biometricSwitch == null) {
        break missingId;
      }

      id = R.id.button_login_card;
      CardView buttonLoginCard = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginCard == null) {
        break missingId;
      }

      id = R.id.button_login_color;
      ConstraintLayout buttonLoginColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginColor == null) {
        break missingId;
      }

      id = R.id.button_login_spinner;
      ProgressBar buttonLoginSpinner = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginSpinner == null) {
        break missingId;
      }

      id = R.id.button_login_text;
      TextView buttonLoginText = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoginText == null) {
        break missingId;
      }

      id = R.id.button_register_card;
      CardView buttonRegisterCard = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegisterCard == null) {
        break missingId;
      }

      id = R.id.button_register_text;
      TextView buttonRegisterText = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegisterText == null) {
        break missingId;
      }

      id = R.id.edit_password;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.edit_username;
      EditText editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      id = R.id.footer_buttons;
      LinearLayout footerButtons = ViewBindings.findChildViewById(rootView, id);
      if (footerButtons == null) {
        break missingId;
      }

      id = R.id.footer_image;
      ImageView footerImage = ViewBindings.findChildViewById(rootView, id);
      if (footerImage == null) {
        break missingId;
      }

      id = R.id.forgot_password;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
        break missingId;
      }

      id = R.id.login_text;
      TextView loginText = ViewBindings.findChildViewById(rootView, id);
      if (loginText == null) {
        break missingId;
      }

      id = R.id.pin_logo;
      ImageView pinLogo = ViewBindings.findChildViewById(rootView, id);
      if (pinLogo == null) {
        break missingId;
      }

      // The root is cast only after the fifteen lookups above succeed; if the root is not a
      // ConstraintLayout, this throws ClassCastException, while a missing qr_button is still
      // reported through the id path below.
      ConstraintLayout pinProtectionConstraint = (ConstraintLayout) rootView;

      id = R.id.qr_button;
      ImageView qrButton = ViewBindings.findChildViewById(rootView, id);
      if (qrButton == null) {
        break missingId;
      }

      // Only reached when all sixteen lookups return views; the root is passed twice, as the
      // private root and as pinProtectionConstraint.
      return new WholeAppPinProtectionBinding((ConstraintLayout) rootView, authtypeDropdown,
          biometricSwitch, buttonLoginCard, buttonLoginColor, buttonLoginSpinner, buttonLoginText,
          buttonRegisterCard, buttonRegisterText, editPassword, editUsername, footerButtons,
          footerImage, forgotPassword, loginText, pinLogo, pinProtectionConstraint, qrButton);
    }
    // Converts the recorded id into its full resource name, so the message names the missing view
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails the whole bind: the caller never receives an instance with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
