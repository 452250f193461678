/*
 * Holds typed references to the five required children of the activity_splash layout under its
 * FrameLayout root: a logo ImageView, a LinearLayout container, a ProgressBar and two text views.
 * Both inflate overloads create the tree and end in bind, which finds each child by id and then
 * either wraps them all in a holder or throws naming the first id it could not find.
 */
package com.syvovio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvovio.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvLoadingTip;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivLogo,
      @NonNull LinearLayout loadingContainer, @NonNull ProgressBar loadingProgress,
      @NonNull TextView tvAppName, @NonNull TextView tvLoadingTip) {
    this.rootView = rootView;
    this.ivLogo = ivLogo;
    this.loadingContainer = loadingContainer;
    this.loadingProgress = loadingProgress;
    this.tvAppName = tvAppName;
    this.tvLoadingTip = tvLoadingTip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView rather than the inflater, so parent only supplies layout params
    // here and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each required child is looked up in order; the first missing one ends in the error below.
    int id;
    // A missing child breaks out of this labeled block past the constructor call, and id still
    // holds the id that failed.
    missingId: {
      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.loadingContainer;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvLoadingTip;
      TextView tvLoadingTip = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingTip == null) {
        break missingId;
      }

      // The root is cast, so a view that is not a FrameLayout throws ClassCastException here.
      return new ActivitySplashBinding((FrameLayout) rootView, ivLogo, loadingContainer,
          loadingProgress, tvAppName, tvLoadingTip);
    }
    // If loadingProgress were absent, ivLogo and loadingContainer would be found, the third lookup
    // would break out, and the message would give the resource name for loadingProgress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
