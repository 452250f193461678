/*
 * Holds typed references to the sixteen required children of the activity_points_paywall layout
 * under a FrameLayout root: a background ImageView, a close ImageButton, a RecyclerView, buy and
 * retry buttons, several LinearLayout containers and a set of text views. Both inflate overloads
 * create the tree and end in bind, which finds each child by id in the order the fields are
 * declared. It then either builds the holder with every field filled or throws naming the first id
 * it could not find, so no partly filled binding is ever returned.
 */
package com.syvovio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvovio.app.R;

public final class ActivityPointsPaywallBinding implements ViewBinding {
  /**
   * Private, so callers reach the root through getRoot, which returns it typed as FrameLayout
   * rather than as a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout agreementLinksLayout;

  @NonNull
  public final ImageView bgImage;

  @NonNull
  public final LinearLayout bottomSheet;

  /**
   * Typed as LinearLayout despite the btn prefix, so only LinearLayout and View methods are
   * available on it without a cast; the same holds for btnWechatPay.
   */
  @NonNull
  public final LinearLayout btnAlipayPay;

  @NonNull
  public final AppCompatButton btnBuy;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final TextView btnMembershipService;

  @NonNull
  public final TextView btnPrivacyPolicy;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final TextView btnUserAgreement;

  @NonNull
  public final LinearLayout btnWechatPay;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final LinearLayout paymentMethodsLayout;

  /**
   * Only found and stored: this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView pointsGrid;

  /**
   * Reached only from bind after all sixteen lookups have succeeded, so none of these fields is
   * ever null.
   */
  private ActivityPointsPaywallBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout agreementLinksLayout, @NonNull ImageView bgImage,
      @NonNull LinearLayout bottomSheet, @NonNull LinearLayout btnAlipayPay,
      @NonNull AppCompatButton btnBuy, @NonNull ImageButton btnClose,
      @NonNull TextView btnMembershipService, @NonNull TextView btnPrivacyPolicy,
      @NonNull Button btnRetry, @NonNull TextView btnUserAgreement,
      @NonNull LinearLayout btnWechatPay, @NonNull LinearLayout errorLayout,
      @NonNull TextView errorText, @NonNull LinearLayout loadingLayout,
      @NonNull LinearLayout paymentMethodsLayout, @NonNull RecyclerView pointsGrid) {
    this.rootView = rootView;
    this.agreementLinksLayout = agreementLinksLayout;
    this.bgImage = bgImage;
    this.bottomSheet = bottomSheet;
    this.btnAlipayPay = btnAlipayPay;
    this.btnBuy = btnBuy;
    this.btnClose = btnClose;
    this.btnMembershipService = btnMembershipService;
    this.btnPrivacyPolicy = btnPrivacyPolicy;
    this.btnRetry = btnRetry;
    this.btnUserAgreement = btnUserAgreement;
    this.btnWechatPay = btnWechatPay;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.loadingLayout = loadingLayout;
    this.paymentMethodsLayout = paymentMethodsLayout;
    this.pointsGrid = pointsGrid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPointsPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPointsPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is not passed to the inflater: parent only lends layout params and addView attaches
    // the root afterwards, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_points_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPointsPaywallBinding bind(@NonNull View rootView) {
    // Each required child is looked up in order; the first missing one ends in the error below.
    int id;
    // Any failed lookup breaks out of this labeled block past the return, with id still holding
    // the id that failed.
    missingId: {
      id = R.id.agreementLinksLayout;
      LinearLayout agreementLinksLayout = ViewBindings.findChildViewById(rootView, id);
      if (agreementLinksLayout == null) {
        break missingId;
      }

      id = R.id.bgImage;
      ImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      LinearLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.btnAlipayPay;
      LinearLayout btnAlipayPay = ViewBindings.findChildViewById(rootView, id);
      if (btnAlipayPay == null) {
        break missingId;
      }

      id = R.id.btnBuy;
      AppCompatButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMembershipService;
      TextView btnMembershipService = ViewBindings.findChildViewById(rootView, id);
      if (btnMembershipService == null) {
        break missingId;
      }

      id = R.id.btnPrivacyPolicy;
      TextView btnPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnUserAgreement;
      TextView btnUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (btnUserAgreement == null) {
        break missingId;
      }

      id = R.id.btnWechatPay;
      LinearLayout btnWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (btnWechatPay == null) {
        break missingId;
      }

      id = R.id.errorLayout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.paymentMethodsLayout;
      LinearLayout paymentMethodsLayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodsLayout == null) {
        break missingId;
      }

      // This is the last lookup. If only pointsGrid were absent, the fifteen earlier views would
      // be found and then discarded, id would hold R.id.pointsGrid, and the message would name it.
      id = R.id.pointsGrid;
      RecyclerView pointsGrid = ViewBindings.findChildViewById(rootView, id);
      if (pointsGrid == null) {
        break missingId;
      }

      // The root is cast, so a view that is not a FrameLayout throws ClassCastException here even
      // when all sixteen children were found.
      return new ActivityPointsPaywallBinding((FrameLayout) rootView, agreementLinksLayout, bgImage,
          bottomSheet, btnAlipayPay, btnBuy, btnClose, btnMembershipService, btnPrivacyPolicy,
          btnRetry, btnUserAgreement, btnWechatPay, errorLayout, errorText, loadingLayout,
          paymentMethodsLayout, pointsGrid);
    }
    // Converts the failing int id into its package:type/name resource name, so the exception text
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
