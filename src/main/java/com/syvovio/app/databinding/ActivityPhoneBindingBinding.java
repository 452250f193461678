/*
 * Holds typed references to the seven required children of the activity_phone_binding layout under
 * its LinearLayout root: two text inputs, two text views, a checkbox, a nested LinearLayout and a
 * button. Both inflate overloads create the tree and end in bind, which looks up each child by id
 * and then either builds the holder, whose final fields give callers direct access to those views,
 * or throws naming the first id it could not find.
 */
package com.syvovio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvovio.app.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityPhoneBindingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBind;

  @NonNull
  public final CheckBox cbAgreement;

  @NonNull
  public final TextInputEditText etPhoneNumber;

  @NonNull
  public final TextInputEditText etVerificationCode;

  @NonNull
  public final LinearLayout llAgreement;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvSendCode;

  private ActivityPhoneBindingBinding(@NonNull LinearLayout rootView, @NonNull Button btnBind,
      @NonNull CheckBox cbAgreement, @NonNull TextInputEditText etPhoneNumber,
      @NonNull TextInputEditText etVerificationCode, @NonNull LinearLayout llAgreement,
      @NonNull TextView tvAgreement, @NonNull TextView tvSendCode) {
    this.rootView = rootView;
    this.btnBind = btnBind;
    this.cbAgreement = cbAgreement;
    this.etPhoneNumber = etPhoneNumber;
    this.etVerificationCode = etVerificationCode;
    this.llAgreement = llAgreement;
    this.tvAgreement = tvAgreement;
    this.tvSendCode = tvSendCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneBindingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneBindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is not passed to the inflater: parent only lends layout params and addView does the
    // attaching, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_phone_binding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneBindingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in order; the first missing one ends in the error below.
    int id;
    // A failed lookup breaks out of this labeled block and skips the constructor call, leaving id
    // set to the view that was not found.
    missingId: {
      id = R.id.btnBind;
      Button btnBind = ViewBindings.findChildViewById(rootView, id);
      if (btnBind == null) {
        break missingId;
      }

      id = R.id.cbAgreement;
      CheckBox cbAgreement = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreement == null) {
        break missingId;
      }

      id = R.id.etPhoneNumber;
      TextInputEditText etPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneNumber == null) {
        break missingId;
      }

      id = R.id.etVerificationCode;
      TextInputEditText etVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerificationCode == null) {
        break missingId;
      }

      id = R.id.llAgreement;
      LinearLayout llAgreement = ViewBindings.findChildViewById(rootView, id);
      if (llAgreement == null) {
        break missingId;
      }

      id = R.id.tvAgreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tvSendCode;
      TextView tvSendCode = ViewBindings.findChildViewById(rootView, id);
      if (tvSendCode == null) {
        break missingId;
      }

      // The root is cast, so binding a view that is not a LinearLayout throws ClassCastException
      // even when every child is present.
      return new ActivityPhoneBindingBinding((LinearLayout) rootView, btnBind, cbAgreement,
          etPhoneNumber, etVerificationCode, llAgreement, tvAgreement, tvSendCode);
    }
    // Turns the numeric id into its package:type/name resource name. If cbAgreement were absent,
    // btnBind would be found, the second lookup would break out, and the message would end in the
    // name for cbAgreement.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
