/*
 * Holds typed references to the twenty required children of the activity_subscribe_paywall layout
 * under a FrameLayout root. Sixteen are plain views laid out as in the points paywall binding,
 * with a goodsListLayout container in place of its RecyclerView; the other four are perk slots
 * stored as nested ItemPerkBinding objects. Both inflate overloads end in bind, which finds each
 * child by id in declaration order and wraps each perk view with ItemPerkBinding.bind as soon as
 * it is found. It then either builds the holder or throws naming the first id not found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvovio.app.R;

public final class ActivitySubscribePaywallBinding implements ViewBinding {
  /**
   * Private, so callers reach the root through getRoot, which returns it typed as FrameLayout.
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
   * available on it without a cast; btnWechatPay is the same.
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

  /**
   * Only found and stored as a plain container; this class adds no children to it.
   */
  @NonNull
  public final LinearLayout goodsListLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final LinearLayout paymentMethodsLayout;

  /**
   * Holds the nested binding rather than the view, so the perk's own children are reached through
   * this object; perk2 to perk4 work the same way.
   */
  @NonNull
  public final ItemPerkBinding perk1;

  @NonNull
  public final ItemPerkBinding perk2;

  @NonNull
  public final ItemPerkBinding perk3;

  @NonNull
  public final ItemPerkBinding perk4;

  /**
   * Reached only from bind after all twenty lookups have succeeded, so none of these fields is
   * ever null.
   */
  private ActivitySubscribePaywallBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout agreementLinksLayout, @NonNull ImageView bgImage,
      @NonNull LinearLayout bottomSheet, @NonNull LinearLayout btnAlipayPay,
      @NonNull AppCompatButton btnBuy, @NonNull ImageButton btnClose,
      @NonNull TextView btnMembershipService, @NonNull TextView btnPrivacyPolicy,
      @NonNull Button btnRetry, @NonNull TextView btnUserAgreement,
      @NonNull LinearLayout btnWechatPay, @NonNull LinearLayout errorLayout,
      @NonNull TextView errorText, @NonNull LinearLayout goodsListLayout,
      @NonNull LinearLayout loadingLayout, @NonNull LinearLayout paymentMethodsLayout,
      @NonNull ItemPerkBinding perk1, @NonNull ItemPerkBinding perk2, @NonNull ItemPerkBinding perk3,
      @NonNull ItemPerkBinding perk4) {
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
    this.goodsListLayout = goodsListLayout;
    this.loadingLayout = loadingLayout;
    this.paymentMethodsLayout = paymentMethodsLayout;
    this.perk1 = perk1;
    this.perk2 = perk2;
    this.perk3 = perk3;
    this.perk4 = perk4;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscribePaywallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscribePaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is not passed to the inflater: parent only lends layout params and addView attaches
    // the root afterwards, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_subscribe_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscribePaywallBinding bind(@NonNull View rootView) {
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

      id = R.id.goodsListLayout;
      LinearLayout goodsListLayout = ViewBindings.findChildViewById(rootView, id);
      if (goodsListLayout == null) {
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

      id = R.id.perk1;
      // Looked up as a plain View with no cast, because only the nested binding made from it is
      // kept, not the view itself.
      View perk1 = ViewBindings.findChildViewById(rootView, id);
      if (perk1 == null) {
        break missingId;
      }
      // Called right away, before perk2 is looked up, so any exception from this call propagates
      // out of bind as is rather than through the missing-id message below.
      ItemPerkBinding binding_perk1 = ItemPerkBinding.bind(perk1);

      id = R.id.perk2;
      View perk2 = ViewBindings.findChildViewById(rootView, id);
      if (perk2 == null) {
        break missingId;
      }
      ItemPerkBinding binding_perk2 = ItemPerkBinding.bind(perk2);

      id = R.id.perk3;
      View perk3 = ViewBindings.findChildViewById(rootView, id);
      if (perk3 == null) {
        break missingId;
      }
      ItemPerkBinding binding_perk3 = ItemPerkBinding.bind(perk3);

      id = R.id.perk4;
      View perk4 = ViewBindings.findChildViewById(rootView, id);
      if (perk4 == null) {
        break missingId;
      }
      // The last lookup; once it is wrapped, every required child has been found.
      ItemPerkBinding binding_perk4 = ItemPerkBinding.bind(perk4);

      // The root is cast to FrameLayout, and the four nested bindings are passed in place of the
      // raw perk views.
      return new ActivitySubscribePaywallBinding((FrameLayout) rootView, agreementLinksLayout,
          bgImage, bottomSheet, btnAlipayPay, btnBuy, btnClose, btnMembershipService,
          btnPrivacyPolicy, btnRetry, btnUserAgreement, btnWechatPay, errorLayout, errorText,
          goodsListLayout, loadingLayout, paymentMethodsLayout, binding_perk1, binding_perk2,
          binding_perk3, binding_perk4);
    }
    // If perk3 were absent, perk1 and perk2 would already be found and wrapped, those two bindings
    // would be dropped, id would hold R.id.perk3, and the message would name it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
