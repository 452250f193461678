/*
 * Binds the item_perk layout to typed fields: inflate builds the view tree without attaching it
 * and hands it to bind, which looks up each required child by ID and either returns a binding
 * holding them or fails naming the first ID it could not find.
 */
package com.syvovio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvovio.app.R;

/**
 * Holds the views of item_perk: a LinearLayout root with the TextViews perkTitle and perkDesc.
 */
public final class ItemPerkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView perkDesc;

  @NonNull
  public final TextView perkTitle;

  private ItemPerkBinding(@NonNull LinearLayout rootView, @NonNull TextView perkDesc,
      @NonNull TextView perkTitle) {
    this.rootView = rootView;
    this.perkDesc = perkDesc;
    this.perkTitle = perkTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPerkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPerkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attaching false still lets it supply layout parameters, and
    // attachment is then done here only when asked for.
    View root = inflater.inflate(R.layout.item_perk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPerkBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup break out with id still holding the ID that was
    // missing, so a single throw below reports it.
    missingId: {
      id = R.id.perkDesc;
      TextView perkDesc = ViewBindings.findChildViewById(rootView, id);
      if (perkDesc == null) {
        break missingId;
      }

      id = R.id.perkTitle;
      TextView perkTitle = ViewBindings.findChildViewById(rootView, id);
      if (perkTitle == null) {
        break missingId;
      }

      return new ItemPerkBinding((LinearLayout) rootView, perkDesc, perkTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
